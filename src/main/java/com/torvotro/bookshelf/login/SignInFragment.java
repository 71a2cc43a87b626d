/*
 * Runs the app's sign-in screen: a login form plus a create-account panel that slides open and
 * shut in place of that form, with its typed fields restored after the fragment is recreated. On
 * resume it either leaves the form up, logs in again in the background with stored credentials, or
 * goes straight on to the next activity. Login and sign-up each run as a static AsyncTask that
 * holds the fragment only weakly, and both report back through fragment fields such as mAuthTask,
 * isLoginTaskInProgress and flagAcc. A successful sign-up sets flagAcc and calls attemptLogin,
 * which then copies the sign-up email and password into the login fields. A finished login either
 * stores the credentials, seeds the per-user files and calls startNextActivity, or picks an error
 * dialog or an offline entry from the connectivity state and the stored credentials.
 */
package com.torvotro.bookshelf.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torvotro.authentication.AuthenticationManager;
import com.torvotro.bookshelf.download.DownloadAllSubscriptionPlansTask;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.server.ServerResponse;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SignInFragment extends Fragment {

    /**
     * Pixels added to the left edge of the right drawable's hit zone in isRightDrawableTouched, so
     * the tappable area starts 120 px to the right of where the drawable itself starts.
     */
    public static final int RIGHT_DRAWABLE_AREA_SHRINK_COEFFICIENT = 120;
    /**
     * Bundle keys used by onSaveInstanceState to store the seven form fields and by onCreateView
     * to read them back; each key must stay paired with the same field in both places.
     */
    private final String LOGIN_EMAIL = "log_email";
    private final String LOGIN_PASSWORD = "log_pass";
    private final String SIGNUP_EMAIL = "signup_email";
    private final String SIGNUP_FNAME = "signup_fname";
    private final String SIGNUP_LNAME = "signup_lname";
    private final String SIGNUP_PASSWORD = "signup_password";
    private final String SIGNUP_REPPASS = "signup_reppass";

    /**
     * When the email and the password both equal one of these codes, ignoring case, attemptLogin
     * switches the selected server and clears the form instead of logging in.
     */
    public static final String PRODUCTION = "@production";
    public static final String STAGING = "@staging";

    /**
     * Non-null from the moment attemptLogin or onResume creates a login task until that task's
     * onPostExecute or onCancelled clears it; attemptLogin returns at once while it is set.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Holds the sign-up task started by createAccount; the task sets it back to null in
     * onPostExecute.
     */
    private UserSignUp signUp = null;
    private EditText mEmailLoginView;
    private EditText mPasswordLoginView;
    private View mProgressView;
    private View mForgotPasswordView;
    private View mainLayoutView;
    private LinearLayout mCreateAccFragment;
    private LinearLayout mAccNameEmail;
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mEmailCreateAccView;
    private EditText mPasswordCreateAccView;
    private EditText mConfirmPasswordView;
    private ImageView mTriangleButton;
    private LinearLayout mLoginLayout;
    private Button mSignInButton;
    private InputMethodManager imm;
    private ImageView mDeseretLogo;
    private LinearLayout mLearnMore;
    private TextView mCreateAccountQuestion;
    private TextView mCreateAccountWord;
    private TextView mTextHint1;
    private Button mSignUpButton;
    private Button mHaveAccountButton;
    private View signUpHaveAccDivider;
    /**
     * The hosting activity, captured in onCreateView; click handlers cast it to LoginActivity and
     * showErrorDialog casts it to Activity, so the fragment must be hosted by a LoginActivity.
     */
    private Context context;

    /**
     * Set by UserSignUp after a successful sign-up; the next attemptLogin resets it and logs in
     * with the sign-up email and password instead of the login fields.
     */
    private boolean flagAcc = false;
    /**
     * Set true by the UserLoginTask constructor and reset in its onPostExecute; onResume and
     * attemptLogin both check it before starting another login task.
     */
    private boolean isLoginTaskInProgress = false;
    /**
     * Taken in onResume from the settings as they stand before loadCredentialsFromAccount runs;
     * the login task's failure branch uses it to choose between an offline entry and the
     * first-login error.
     */
    private boolean hasLoggedBefore;
    /**
     * Each flag is true while its password field shows plain text; the touch listeners pass the
     * old value to onEditTextDrawableTouched and only then flip it.
     */
    public boolean shouldShowPasswordLoginFieldAsText = false;
    public boolean shouldShowPasswordChooseFieldAsText = false;
    public boolean shouldShowPasswordConfirmFieldAsText = false;


    public static SignInFragment newInstance() {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        context = getActivity();

        mainLayoutView = view.findViewById(R.id.main_login_layout);
        // The cast requires the layout's root to be a FrameLayout; the params object is changed in
        // place, giving tablets a fixed width from resources and phones the full width.
        FrameLayout.LayoutParams loginParams = (FrameLayout.LayoutParams)
                mainLayoutView.getLayoutParams();
        if (AppSettings.getInstance().isTablet()) {
            loginParams.width = getResources().getDimensionPixelSize(R.dimen.login_tablet_width);
        } else {
            loginParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        mCreateAccFragment = (LinearLayout) view.findViewById(R.id.create_account);
        mLoginLayout = (LinearLayout) view.findViewById(R.id.login_form);
        mDeseretLogo = (ImageView) view.findViewById(R.id.image_view_logo);
        mTextHint1 = (TextView) view.findViewById(R.id.tv_hint_1);

        mEmailLoginView = (EditText) view.findViewById(R.id.email);
        mPasswordLoginView = (EditText) view.findViewById(R.id.password);
        // The field starts masked with the default font, which matches
        // shouldShowPasswordLoginFieldAsText starting as false.
        mPasswordLoginView.setTypeface(Typeface.DEFAULT);
        mPasswordLoginView.setTransformationMethod(new PasswordTransformationMethod());
        // Labels the keyboard's Done key with the short sign-in text; initControls treats
        // IME_ACTION_DONE on this field as a sign-in press.
        mPasswordLoginView.setImeActionLabel(getString(R.string.action_sign_in_short),
                EditorInfo.IME_ACTION_DONE);
        // Only ACTION_UP is handled, and onEditTextDrawableTouched always returns true, so every
        // tap's up event is consumed and the EditText's own tap handling does not run for it. The
        // flag is flipped after the call, and only when the tap hit the eye icon.
        mPasswordLoginView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                boolean handled = onEditTextDrawableTouched(event, mPasswordLoginView,
                        shouldShowPasswordLoginFieldAsText);
                if (isRightDrawableTouched(event, mPasswordLoginView)) {
                    shouldShowPasswordLoginFieldAsText = !shouldShowPasswordLoginFieldAsText;
                }
                return handled;
            }
            return false;
        });

        mSignInButton = (Button) view.findViewById(R.id.email_sign_in_button);
        mForgotPasswordView = view.findViewById(R.id.forgot_password);
        mProgressView = view.findViewById(R.id.login_progress);

        mAccNameEmail = (LinearLayout) mCreateAccFragment.findViewById(R.id.acc_name_email);
        mFirstNameView = (EditText) mCreateAccFragment.findViewById(R.id.et_first_name);
        mLastNameView = (EditText) mCreateAccFragment.findViewById(R.id.et_last_name);
        mEmailCreateAccView = (EditText) mCreateAccFragment.findViewById(R.id.et_email);
        mPasswordCreateAccView = (EditText) mCreateAccFragment.findViewById(R.id.et_password);

        // Same eye-icon toggle as the login password field, tracked by
        // shouldShowPasswordChooseFieldAsText.
        mPasswordCreateAccView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                boolean handled = onEditTextDrawableTouched(event, mPasswordCreateAccView,
                        shouldShowPasswordChooseFieldAsText);
                if (isRightDrawableTouched(event, mPasswordCreateAccView)) {
                    shouldShowPasswordChooseFieldAsText = !shouldShowPasswordChooseFieldAsText;
                }
                return handled;
            }
            return false;
        });

        mConfirmPasswordView = (EditText) mCreateAccFragment.findViewById(R.id.et_confirm_password);

        // Same eye-icon toggle for the confirmation field, tracked by
        // shouldShowPasswordConfirmFieldAsText.
        mConfirmPasswordView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                boolean handled = onEditTextDrawableTouched(event, mConfirmPasswordView,
                        shouldShowPasswordConfirmFieldAsText);
                if (isRightDrawableTouched(event, mConfirmPasswordView)) {
                    shouldShowPasswordConfirmFieldAsText = !shouldShowPasswordConfirmFieldAsText;
                }
                return handled;
            }
            return false;
        });

        mCreateAccountQuestion =
                (TextView) mCreateAccFragment.findViewById(R.id.tv_question);
        mCreateAccountWord =
                (TextView) mCreateAccFragment.findViewById(R.id.tv_word);
        mTriangleButton = (ImageView) mCreateAccFragment.findViewById(R.id.ib_triangle);
        mTriangleButton.setContentDescription(getString(R.string.show_create_account_view));
        mSignUpButton = (Button) mCreateAccFragment.findViewById(R.id.sign_up_button);
        signUpHaveAccDivider = mCreateAccFragment.findViewById(R.id.sign_up_have_acc_line);
        mHaveAccountButton = (Button) mCreateAccFragment.findViewById(R.id.have_acc_button);

        final TextView termsAndConditionsTextView =
                (TextView) mCreateAccFragment.findViewById(R.id.terms_and_conditions_text_view);
        // LinkMovementMethod makes the links inside the terms text respond to taps.
        termsAndConditionsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Listeners are attached before the saved text is restored, so each restoring setText
        // fires the text watchers and updateSigninButton matches the button to the restored email
        // and password.
        initControls(view);
        if (savedInstanceState != null){
            mEmailLoginView.setText(savedInstanceState.getString(LOGIN_EMAIL));
            mPasswordLoginView.setText(savedInstanceState.getString(LOGIN_PASSWORD));
            mEmailCreateAccView.setText(savedInstanceState.getString(SIGNUP_EMAIL));
            mFirstNameView.setText(savedInstanceState.getString(SIGNUP_FNAME));
            mLastNameView.setText(savedInstanceState.getString(SIGNUP_LNAME));
            mPasswordCreateAccView.setText(savedInstanceState.getString(SIGNUP_PASSWORD));
            mConfirmPasswordView.setText(savedInstanceState.getString(SIGNUP_REPPASS));
        }

        return view;
    }

    /**
     * Compares the tap's raw X with the field's right edge minus the right compound drawable's
     * width (index 2 is the right drawable) plus the shrink coefficient. The field must have a
     * right drawable, or the array slot is null. Example: getRight 900 and a 60 px icon give 900 -
     * 60 + 120 = 960, so only rawX of 960 or more counts.
     */
    private boolean isRightDrawableTouched(MotionEvent event, EditText editText) {
        return event.getRawX() >= (
                editText.getRight() - editText.getCompoundDrawables()[2].getBounds().width() +
                        RIGHT_DRAWABLE_AREA_SHRINK_COEFFICIENT);
    }

    /**
     * shouldShowPasswordAsText is the state before this tap. If the text is plain, the field is
     * masked again and given the show icon; if it is masked, it is unmasked and given the hide
     * icon. Passing 0 for the other three sides removes any left, top or bottom drawable.
     */
    private boolean onEditTextDrawableTouched(MotionEvent event,
                                              EditText editText,
                                              boolean shouldShowPasswordAsText) {
        if (isRightDrawableTouched(event, editText)) {
            if (shouldShowPasswordAsText) {
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_show_password_white, 0);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_hide_password_white, 0);
                editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        } else {
            // The listener consumes the up event for taps away from the icon too, so focus and the
            // soft keyboard are requested here by hand.
            editText.requestFocus();

            final InputMethodManager imm = (InputMethodManager)
                    editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which registers the hosting activity with BookshelfApp again.
        BookshelfApp.setCurrentActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        BookshelfApp.setCurrentActivity(getActivity());

        // On devices whose manufacturer string equals "Amazon", ignoring case, the activity is
        // locked to portrait.
        if (Build.MANUFACTURER.compareToIgnoreCase("Amazon") == 0) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        AppSettings appSettings = AppSettings.getInstance();
        // hasLoggedBefore is read before the account credentials are loaded on the next lines, and
        // userExists after, so the two can be based on different settings.
        hasLoggedBefore = appSettings.getEmail() != null && appSettings.getPassword() != null;

        AuthenticationManager authenticationManager = new AuthenticationManager(getActivity());
        authenticationManager.loadCredentialsFromAccount(appSettings);

        AppSettings settings = AppSettings.getInstance();
        // First-run state for the stored email, read here only to choose between a fresh
        // background login and skipping the form.
        boolean isFirstRunForUserAfterLogin = settings.checkIsFirstRunForUser(settings.getEmail());

        boolean userExists = settings.getEmail() != null && settings.getPassword() != null;
        // There are three outcomes. Without stored credentials the form stays up. A logged-out
        // user or a first run for the user starts a background login with the stored credentials.
        // Otherwise the form is skipped and the next activity starts as an auto login.
        if (userExists) {
            if (settings.isUserLogOut() || isFirstRunForUserAfterLogin) {
                if (!isLoginTaskInProgress) {
                    mForgotPasswordView.setEnabled(false);
                    showProgress(true);
                    // Passing false for both isAutoLogin and shouldLogLoginTime means
                    // onPostExecute skips authenticationManager.createAccount, and
                    // startNextActivity records that the login button was pressed.
                    mAuthTask = new UserLoginTask(settings.getEmail(), settings.getPassword(), false,
                            this, false);
                    mAuthTask.execute((Void) null);
                }
            } else {
                // Hides the form so it does not show during the 300 ms delay before
                // startNextActivity opens the next screen.
                mainLayoutView.setVisibility(View.GONE);
                startNextActivity(true, false);
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LOGIN();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values are trimmed before saving, so a password with leading or trailing spaces comes
        // back without them.
        outState.putString(LOGIN_EMAIL, mEmailLoginView.getText().toString().trim());
        outState.putString(LOGIN_PASSWORD, mPasswordLoginView.getText().toString().trim());
        outState.putString(SIGNUP_EMAIL, mEmailCreateAccView.getText().toString().trim());
        outState.putString(SIGNUP_FNAME, mFirstNameView.getText().toString().trim());
        outState.putString(SIGNUP_LNAME, mLastNameView.getText().toString().trim());
        outState.putString(SIGNUP_PASSWORD, mPasswordCreateAccView.getText().toString().trim());
        outState.putString(SIGNUP_REPPASS, mConfirmPasswordView.getText().toString().trim());
        super.onSaveInstanceState(outState);

    }

    /**
     * Attaches every listener of the form. The triangle, sign-up and have-account buttons switch
     * the screen between login mode and create-account mode, and the visibility of mAccNameEmail
     * is what records which mode is current.
     */
    private void initControls(final View rootView) {

        // Only afterTextChanged does work in both watchers: each edit re-checks the email and
        // password for the sign-in button.
        mEmailLoginView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                updateSigninButton();
            }
        });

        mPasswordLoginView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                updateSigninButton();
            }
        });

        // The Done key hides the keyboard and logs in exactly as the sign-in button does;
        // returning true stops any further handling of the key.
        mPasswordLoginView
                .setOnEditorActionListener((TextView textView, int id, KeyEvent keyEvent) -> {
                    if (id == EditorInfo.IME_ACTION_DONE) {
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                        attemptLogin(false, true);
                        return true;
                    }
                    return false;
                });

        // attemptLogin(false, true) marks this as a manual login, so a successful login stores the
        // account with authenticationManager.createAccount.
        mSignInButton.setOnClickListener((View button) -> {
            imm.hideSoftInputFromWindow(button.getWindowToken(), 0);
            attemptLogin(false, true);
        });

        // Opens the password recovery page through an ACTION_VIEW intent after logging the
        // analytics event.
        mForgotPasswordView.setOnClickListener((view) -> {
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_FORGOTPASSWORD();
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://shop.example/password/recover")));
        });

        // Toggles the panel: if the name and email row is shown it collapses to login mode,
        // otherwise it expands to create-account mode. isShown also needs every ancestor visible,
        // not only the row itself.
        mTriangleButton.setOnClickListener(v -> {
            // The learn-more view is looked up in the activity on each click because it sits
            // outside this fragment's layout.
            mLearnMore = (LinearLayout) ((LoginActivity) context).findViewById(R.id.learn_more);
            if (mAccNameEmail.isShown()) {
                mTriangleButton.setContentDescription(getString(R.string.show_create_account_view));
                if (AppSettings.getInstance().isTablet()) {
                    if (getActivity().getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                        mDeseretLogo.setVisibility(View.VISIBLE);
                    }
                    // animate() gives the same animator for a view each time, so the separate
                    // translation and duration calls set up one animation that starts on the next
                    // frame.
                    rootView.animate().translationX(0);
                    rootView.animate().setDuration(500);
                    mLearnMore.animate().translationX(0);
                    mLearnMore.animate().setDuration(500);
                    // setListener replaces any earlier listener on this animator; when collapsing,
                    // the learn-more view is hidden as the slide begins.
                    mLearnMore.animate().setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mLearnMore.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else {
                    // On phones the panel's vertical offset is reset and the logo comes back;
                    // tablets keep the logo hidden unless in landscape.
                    mCreateAccFragment.animate().translationY(0);
                    mDeseretLogo.setVisibility(View.VISIBLE);
                }
                // Collapsed state: the login form, sign-in button, forgot-password link and the
                // create-account prompt are visible, and the sign-up button goes back to its
                // outlined orange style.
                mTextHint1.setVisibility(View.VISIBLE);
                mTriangleButton.animate().rotation(0);
                mTriangleButton.animate().setDuration(500);
                mAccNameEmail.setVisibility(View.GONE);
                mSignUpButton.setBackgroundResource(R.drawable.sign_up_shape);
                mSignUpButton.setTextColor(Utils.getColor(getActivity(),
                        R.color.v4_login_orange));
                mLoginLayout.setVisibility(View.VISIBLE);
                mSignInButton.setVisibility(View.VISIBLE);
                mForgotPasswordView.setVisibility(View.VISIBLE);
                mCreateAccountQuestion.setVisibility(View.VISIBLE);
                mCreateAccountWord.setVisibility(View.VISIBLE);
                mHaveAccountButton.setVisibility(View.GONE);
                signUpHaveAccDivider.setVisibility(View.GONE);
            } else {
                mTriangleButton.setContentDescription(getString(R.string.hide_create_account_vew));
                if (AppSettings.getInstance().isTablet()) {
                    if (getActivity().getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                        mDeseretLogo.setVisibility(View.GONE);
                    }
                    // Tablet expand slides the whole fragment left by a quarter of its width and
                    // the learn-more view right by half, using integer division. Example: width
                    // 800 gives -200 and 400.
                    rootView.animate().translationX(-rootView.getWidth() / 4);
                    rootView.animate().setDuration(500);
                    mLearnMore.animate().translationX(rootView.getWidth() / 2);
                    mLearnMore.animate().setDuration(500);
                    // The learn-more view is made visible only when the slide ends, which mirrors
                    // the collapse path hiding it when the slide starts.
                    mLearnMore.animate().setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLearnMore.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    
                } else {
                    mDeseretLogo.setVisibility(View.GONE);
                }
                // Expanded state: the login controls are hidden, the name and email row and the
                // have-account button appear, and the sign-up button switches to the filled shape
                // with white text.
                mTextHint1.setVisibility(View.GONE);
                mLoginLayout.setVisibility(View.GONE);
                mSignInButton.setVisibility(View.GONE);
                mForgotPasswordView.setVisibility(View.GONE);
                mTriangleButton.animate().rotation(180);
                mTriangleButton.animate().setDuration(300);
                mAccNameEmail.setVisibility(View.VISIBLE);
                mSignUpButton.setBackgroundResource(R.drawable.sign_in_shape);
                mSignUpButton.setTextColor(Utils.getColor(getActivity(), R.color.white));
                mCreateAccountQuestion.setVisibility(View.GONE);
                mCreateAccountWord.setVisibility(View.GONE);
                mHaveAccountButton.setVisibility(View.VISIBLE);
                signUpHaveAccDivider.setVisibility(View.VISIBLE);
            }            
        });

        // The sign-up button has two roles. With the panel open it validates the form, submits it
        // and collapses the panel; with the panel closed it only opens the panel, as the triangle
        // does.
        mSignUpButton.setOnClickListener(v -> {
            mLearnMore = (LinearLayout) ((LoginActivity) context).findViewById(R.id.learn_more);
            // signup
            if (mAccNameEmail.isShown()) {
                // signup
                // first name
                if (mFirstNameView.getText().toString().trim().isEmpty()) {
                    Toast.makeText(context, R.string.msg_missing_first_name,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // last name
                if (mLastNameView.getText().toString().trim().isEmpty()) {
                    Toast.makeText(context, R.string.msg_missing_last_name,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // email check
                if (!isEmailValid(mEmailCreateAccView.getText().toString().trim())) {
                    Toast.makeText(context, R.string.invalid_email,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // password length
                if (mPasswordCreateAccView.getText().toString().length() < 8) {
                    Toast.makeText(context, R.string.msg_create_password_error,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // password letters/numbers
                String password = mPasswordCreateAccView.getText().toString();
                // After any leading symbols, the whole password must be digits followed somewhere
                // by an ASCII letter, or a letter followed somewhere by a digit. So "abc12345"
                // passes, and "12345678" fails for lack of a letter.
                if (!password.matches("[^\\w\\d]*(([0-9]+.*[A-Za-z]+.*)|[A-Za-z]+.*([0-9]+.*))")) {
                    Toast.makeText(context,
                            R.string.msg_password_restrictions,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // check both passwords
                if (!mPasswordCreateAccView.getText().toString()
                        .equals(mConfirmPasswordView.getText().toString())) {
                    Toast.makeText(context,
                            R.string.msg_posswords_doesn_match,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each failed check above shows a toast and returns. Once all pass, createAccount
                // starts the task and the panel collapses at once, without waiting for the sign-up
                // result.
                mTriangleButton
                        .setContentDescription(getString(R.string.show_create_account_view));
                createAccount();
                if (AppSettings.getInstance().isTablet()) {
                    if (getActivity().getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                        mCreateAccFragment.animate().translationY(0);
                        mDeseretLogo.setVisibility(View.VISIBLE);
                        // In tablet landscape the soft keyboard is toggled as the panel closes.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED
                                        | InputMethodManager.SHOW_IMPLICIT,
                                0);
                    }
                    rootView.animate().translationX(0);
                    rootView.animate().setDuration(500);
                    mLearnMore.animate().translationX(0);
                    mLearnMore.animate().setDuration(500);
                    mLearnMore.animate().setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mLearnMore.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else {
                    mCreateAccFragment.animate().translationY(0);
                    mDeseretLogo.setVisibility(View.VISIBLE);
                }
                mTriangleButton.animate().rotation(0);
                mTriangleButton.animate().setDuration(500);
                mAccNameEmail.setVisibility(View.GONE);
                mSignUpButton.setBackgroundResource(R.drawable.sign_up_shape);
                mSignUpButton.setTextColor(Utils.getColor(getActivity(),
                        R.color.v4_login_orange));
                mLoginLayout.setVisibility(View.VISIBLE);
                mSignInButton.setVisibility(View.VISIBLE);
                mForgotPasswordView.setVisibility(View.VISIBLE);
                mTextHint1.setVisibility(View.VISIBLE);
                mCreateAccountQuestion.setVisibility(View.VISIBLE);
                mCreateAccountWord.setVisibility(View.VISIBLE);
                mHaveAccountButton.setVisibility(View.GONE);
                signUpHaveAccDivider.setVisibility(View.GONE);
            } else {
                // go to signup
                mTriangleButton
                        .setContentDescription(getString(R.string.hide_create_account_vew));
                if (AppSettings.getInstance().isTablet()) {
                    if (getActivity().getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                        mDeseretLogo.setVisibility(View.GONE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                0);
                    }
                    // Same tablet slide as the triangle's expand path: the fragment moves left by
                    // a quarter of its width and learn-more moves right by half.
                    rootView.animate().translationX(-rootView.getWidth() / 4);
                    rootView.animate().setDuration(500);
                    mLearnMore.animate().translationX(rootView.getWidth() / 2);
                    mLearnMore.animate().setDuration(500);
                    mLearnMore.animate().setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLearnMore.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else {
                    mDeseretLogo.setVisibility(View.GONE);
                }
                mTextHint1.setVisibility(View.GONE);
                mLoginLayout.setVisibility(View.GONE);
                mSignInButton.setVisibility(View.GONE);
                mForgotPasswordView.setVisibility(View.GONE);
                mTriangleButton.animate().rotation(180);
                mTriangleButton.animate().setDuration(300);
                mAccNameEmail.setVisibility(View.VISIBLE);
                mAccNameEmail.animate().setDuration(300);
                mSignUpButton.setBackgroundResource(R.drawable.sign_in_shape);
                mSignUpButton.setTextColor(Utils.getColor(getActivity(),
                        R.color.white));
                mHaveAccountButton.setVisibility(View.VISIBLE);
                signUpHaveAccDivider.setVisibility(View.VISIBLE);
                mCreateAccountQuestion.setVisibility(View.GONE);
                mCreateAccountWord.setVisibility(View.GONE);
            }
        });

        // Always collapses the panel, with no mode check, so it returns to login mode from any
        // state.
        mHaveAccountButton.setOnClickListener(v -> {
            if (AppSettings.getInstance().isTablet()) {
                if (getActivity().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    mDeseretLogo.setVisibility(View.VISIBLE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED
                                    | InputMethodManager.SHOW_IMPLICIT,
                            0);
                }
                rootView.animate().translationX(0);
                rootView.animate().setDuration(500);
                mLearnMore.animate().translationX(0);
                mLearnMore.animate().setDuration(500);
                mLearnMore.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mLearnMore.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                mCreateAccFragment.animate().translationY(0);
                mDeseretLogo.setVisibility(View.VISIBLE);
            }
            mTriangleButton.animate().rotation(0);
            mTriangleButton.animate().setDuration(300);
            mTriangleButton.setContentDescription(getString(R.string.show_create_account_view));
            mAccNameEmail.setVisibility(View.GONE);
            mSignUpButton.setBackgroundResource(R.drawable.sign_up_shape);
            mSignUpButton.setTextColor(Utils.getColor(getActivity(),
                    R.color.v4_login_orange));
            mLoginLayout.setVisibility(View.VISIBLE);
            mTextHint1.setVisibility(View.VISIBLE);
            mSignInButton.setVisibility(View.VISIBLE);
            mForgotPasswordView.setVisibility(View.VISIBLE);
            mHaveAccountButton.setVisibility(View.GONE);
            signUpHaveAccDivider.setVisibility(View.GONE);
            mCreateAccountQuestion.setVisibility(View.VISIBLE);
            mCreateAccountWord.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only when the panel is open: the logo is shown and the triangle's listener runs
        // directly, so a configuration change always lands in login mode.
        if (mAccNameEmail.isShown()){
            mDeseretLogo.setVisibility(View.VISIBLE);
            mTriangleButton.callOnClick();
        }
    }

    /**
     * Starts a manual or automatic login. It returns early while a task exists, handles the
     * server-switch codes, takes the sign-up credentials when flagAcc is set, validates, and then
     * starts UserLoginTask.
     */
    public void attemptLogin(boolean isAutoLogin, boolean shouldLogLoginTime) {

        if (mAuthTask != null) {
            return;
        }

        mEmailLoginView.setError(null);
        mPasswordLoginView.setError(null);

        String email = mEmailLoginView.getText().toString().trim();
        String password = mPasswordLoginView.getText().toString().trim();
        // Both fields must equal the same code, ignoring case, so "@STAGING" typed in both selects
        // staging. The fields are then cleared and no login runs.
        if (password.equalsIgnoreCase(STAGING) && email.equalsIgnoreCase(STAGING)) {
            AppSettings.getInstance().setProductionServerSelected(false);
            Toast.makeText(getActivity(), "Staging server selected!", Toast.LENGTH_SHORT)
                    .show();
            mEmailLoginView.setText("");
            mPasswordLoginView.setText("");
            return;
        } else if (password.equalsIgnoreCase(PRODUCTION) && email.equalsIgnoreCase(PRODUCTION)) {
            Toast.makeText(getActivity(), "Production server selected!",
                    Toast.LENGTH_SHORT)
                    .show();
            AppSettings.getInstance().setProductionServerSelected(true);
            mEmailLoginView.setText("");
            mPasswordLoginView.setText("");
            return;
        }

        // After a successful sign-up the email (trimmed) and password (untrimmed) are copied into
        // the login fields, which also fires the watchers, and are then used for this login.
        if (flagAcc) {
            flagAcc = false;
            mEmailLoginView.setText(mEmailCreateAccView.getText().toString().trim());
            mPasswordLoginView.setText(mPasswordCreateAccView.getText().toString());
            email = mEmailLoginView.getText().toString();
            password = mPasswordLoginView.getText().toString();
        }

        boolean cancel = false;

        // An empty password is not flagged here; only a non-empty password shorter than 2
        // characters gets the error.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordLoginView.setError(getString(R.string.error_invalid_password));
            cancel = true;
        }

        // Errors accumulate in cancel instead of returning, so the email and password errors can
        // both show at once.
        if (TextUtils.isEmpty(email)) {
            mEmailLoginView.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailLoginView.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }

        // isLoginTaskInProgress is checked as well as mAuthTask, since onResume can start a task
        // of its own.
        if (!cancel && !isLoginTaskInProgress) {
            mForgotPasswordView.setEnabled(false);
            showProgress(true);
            mAuthTask = new UserLoginTask(email, password, isAutoLogin, this, shouldLogLoginTime);
            mAuthTask.execute((Void) null);
        }
    }


    /**
     * Repeats the validation on the raw field text and quietly does nothing if a check fails. The
     * names are not trimmed here, but the button handler has already rejected blank ones.
     */
    private void createAccount() {

        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CREATENEWACCOUNT();

        String firstName = mFirstNameView.getText().toString();
        String lastName = mLastNameView.getText().toString();
        String email = mEmailCreateAccView.getText().toString().trim();
        String password = mPasswordCreateAccView.getText().toString();
        String confirmedPassword = mConfirmPasswordView.getText().toString();

        boolean cancel = false;

        if (!isEmailValid(email)) {
            cancel = true;
        }

        if (!isPasswordValid(password)) {
            cancel = true;
        } else if (!password.equals(confirmedPassword)) {
            cancel = true;
        }

        if (firstName.isEmpty()) {
            cancel = true;
        }

        if (lastName.isEmpty()) {
            cancel = true;
        }

        if (email.isEmpty()) {
            cancel = true;
        }

        if (password.isEmpty()) {
            cancel = true;
        }

        if (confirmedPassword.isEmpty()) {
            cancel = true;
        }

        if (!cancel) {
            // The task keeps only a weak reference to this fragment; on success its onPostExecute
            // starts a login with the same credentials.
            signUp = new UserSignUp(firstName, lastName, email, password, this);
            signUp.execute();
        }
    }

    /**
     * Empty or null text is rejected before the platform email pattern is tried, and the whole
     * string must match the pattern.
     */
    private boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Only length is checked, and it must be more than 1: "ab" passes and "a" fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 1;
    }

    /**
     * The disabled state is also shown by drawing the button at half opacity.
     */
    private void updateSigninButton() {
        if (!isEmailValid(mEmailLoginView.getText().toString()) ||
                !isPasswordValid(mPasswordLoginView.getText().toString())) {
            mSignInButton.setEnabled(false);
            mSignInButton.setAlpha(0.5f);
        } else {
            mSignInButton.setEnabled(true);
            mSignInButton.setAlpha(1.0f);
        }
    }

    /**
     * Visibility is set before the fade, so hiding takes effect at once; the end listener then
     * applies the same visibility again after the alpha animation.
     */
    private void showProgress(final boolean show) {
        // The animation time comes from the application context rather than from the fragment.
        int shortAnimTime = BookshelfApp.getAppContext()
                .getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Static, so it holds no implicit reference to the fragment, and the weak reference lets a
     * destroyed fragment be collected while the request runs.
     */
    private static class UserSignUp extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<SignInFragment> fragmentWeakReference;
        private final String firstName;
        private final String lastName;
        private final String email;
        private final String password;

        UserSignUp(String firstName, String lastName, String email, String password,
                   SignInFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The response callbacks do nothing, so the result only says whether createAccount
            // threw; any error text is read from BookshelfApp.signUpErrorMessage in onPostExecute.
            try {
                Server.getInstance().createAccount(email, firstName, lastName, password,
                        new ServerResponse() {
                            @Override
                            public void onSuccess(JSONObject data) {
                            }

                            @Override
                            public void onFailed(Exception exception) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread; if the fragment has been collected, the result is dropped.
            SignInFragment fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }

            fragment.signUp = null;
            fragment.showProgress(false);

            // Setting flagAcc first makes attemptLogin log in with the sign-up email and password
            // instead of the login fields.
            if (success) {
                fragment.flagAcc = true;
                fragment.attemptLogin(false, true);
            }
            // Checked separately from success: a non-blank message is shown whenever the activity
            // still exists and is not finishing.
            if (BookshelfApp.signUpErrorMessage != null
                    && !BookshelfApp.signUpErrorMessage.trim().equals("")
                    && fragment.getActivity() != null
                    && !fragment.getActivity().isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(R.string.library_book_download_popup_title);
                builder.setMessage(BookshelfApp.signUpErrorMessage);
                builder.setNeutralButton(R.string.ok,
                        (dialog, which) -> dialog.dismiss());
                builder.show();
            }
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    private static class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak reference to the fragment, so the running login does not keep a destroyed screen
         * alive.
         */
        private final WeakReference<SignInFragment> fragmentWeakReference;

        private final String mEmail;
        private final String mPassword;
        private boolean isFirstRunForUserAfterLogin;
        private final boolean isAutoLogin;
        private final boolean shouldLogLoginTime;

        UserLoginTask(String email, String password,
                      boolean isAutoLogin, SignInFragment fragment, boolean shouldLogLoginTime) {
            fragmentWeakReference = new WeakReference<>(fragment);
            mEmail = email;
            mPassword = password;
            this.isAutoLogin = isAutoLogin;
            this.shouldLogLoginTime = shouldLogLoginTime;
            // Runs on the caller's thread before execute, so onResume and attemptLogin see the
            // flag as soon as the task exists.
            fragment.isLoginTaskInProgress = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // First-run state for this email is read before the login call and later decides
                // whether the tutorial screen is shown.
                isFirstRunForUserAfterLogin = AppSettings
                        .getInstance()
                        .checkIsFirstRunForUser(mEmail);
                // Success only means this call did not throw; any exception is printed and
                // reported as failure.
                Server.getInstance().login(mEmail, mPassword, null, true, true);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            SignInFragment fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }

            // The task's state is reset on the fragment before branching, so the form is usable
            // again whatever the result.
            fragment.isLoginTaskInProgress = false;
            fragment.mAuthTask = null;
            fragment.showProgress(false);
            fragment.mForgotPasswordView.setEnabled(true);

            if (success) {
                AppSettings settings = AppSettings.getInstance();
                // The successful credentials replace the stored ones; only manual logins
                // (shouldLogLoginTime) also store them in the account through
                // AuthenticationManager.
                settings.setEmail(mEmail);
                settings.setPassword(mPassword);
                if (shouldLogLoginTime) {
                    AuthenticationManager authenticationManager = new AuthenticationManager(fragment.getActivity());
                    authenticationManager.createAccount(mEmail, mPassword);
                }

                // isFirstRunForUser is read only after reloadUserRelatedSettings runs.
                AppSettings.getInstance().reloadUserRelatedSettings();
                // The paths are built by plain concatenation, so getUserPath must end with a
                // separator.
                File file = new File(BookshelfApp.getUserPath() + "BookshelfDB");
                // On a first run the database is copied only if it is missing, while the four
                // images and the plist are copied into books/ every time.
                if (AppSettings.getInstance().isFirstRunForUser) {
                    if (!file.exists()) {
                        BookshelfApp.copyFileFromAssets(BookshelfApp.getAppContext().getAssets(),
                                "BookshelfDB", BookshelfApp.getUserPath());
                    }
                    BookshelfApp.copyFileFromAssetsIntoFolder(BookshelfApp.getAppContext().getAssets(),
                            "grid.png", BookshelfApp.getUserPath() + "books/");
                    BookshelfApp.copyFileFromAssetsIntoFolder(BookshelfApp.getAppContext().getAssets(),
                            "list.png", BookshelfApp.getUserPath() + "books/");
                    BookshelfApp.copyFileFromAssetsIntoFolder(BookshelfApp.getAppContext().getAssets(),
                            "cover.png", BookshelfApp.getUserPath() + "books/");
                    BookshelfApp.copyFileFromAssetsIntoFolder(BookshelfApp.getAppContext().getAssets(),
                            "thumbnail.png", BookshelfApp.getUserPath() + "books/");
                    BookshelfApp.copyFileFromAssetsIntoFolder(BookshelfApp.getAppContext().getAssets(),
                            "ScriptureShortcuts.plist", BookshelfApp.getUserPath() + "books/");
                }
                // Records the migration flag that the failed-login branches check with
                // isMigratedToMedia before letting a user in.
                AppSettings.getInstance().setMigratedToMedia(true);
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LOGIN();
                fragment.startNextActivity(isAutoLogin, isFirstRunForUserAfterLogin);
            } else {
                // Failure while online for a user who logged in before: a different email or
                // password gives the credentials error. Matching credentials let the user in on
                // the local database if migrated, and otherwise ask for a connection.
                if (Server.getInstance().isOnline() && fragment.hasLoggedBefore) {
                    if (!mEmail.equals(AppSettings.getInstance().getEmail())) {
                        fragment.showErrorDialog(R.string.error_incorrect_credentials);
                    } else if (!mPassword.equals(AppSettings.getInstance().getPassword())) {
                        fragment.showErrorDialog(R.string.error_incorrect_credentials);
                        fragment.mPasswordLoginView.requestFocus();
                    } else {
                        if (AppSettings.getInstance().isMigratedToMedia(mEmail)) {
                            File database = new File(BookshelfApp.getUserPath() + "BookshelfDB");
                            if (!database.exists()) {
                                BookshelfApp.copyFileFromAssets(BookshelfApp.getAppContext().getAssets(),
                                        "BookshelfDB", BookshelfApp.getUserPath());
                            }
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LOGIN();
                            fragment.startNextActivity(isAutoLogin, isFirstRunForUserAfterLogin);
                        } else {
                            fragment.showErrorDialog(R.string.you_need_internet_connection_to_complete_the_update_);
                        }
                    }
                } else if (!Server.getInstance().isOnline() && fragment.hasLoggedBefore
                        && !AppSettings.getInstance().isUserLogOut()) {
                    if (!mEmail.equals(AppSettings.getInstance().getEmail())) {
                        fragment.showErrorDialog(R.string.error_incorrect_credentials);
                    } else if (!mPassword.equals(AppSettings.getInstance().getPassword())) {
                        fragment.showErrorDialog(R.string.error_incorrect_credentials);
                    } else {
                        if (AppSettings.getInstance().isMigratedToMedia(mEmail)) {
                            File database = new File(BookshelfApp.getUserPath() + "BookshelfDB");
                            if (!database.exists()) {
                                BookshelfApp.copyFileFromAssets(BookshelfApp.getAppContext().getAssets(),
                                        "BookshelfDB", BookshelfApp.getUserPath());
                            }
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LOGIN();
                            fragment.startNextActivity(isAutoLogin, isFirstRunForUserAfterLogin);
                        } else {
                            fragment.showErrorDialog(R.string.you_need_internet_connection_to_complete_the_update_);
                        }
                    }
                } else if (!Server.getInstance().isOnline() && !fragment.hasLoggedBefore) {
                    fragment.showErrorDialog(R.string.error_first_login_no_connection);
                } else if (!Server.getInstance().isOnline()) {
                    fragment.showErrorDialog(R.string.error_first_login_no_connection);
                } else {
                    fragment.showErrorDialog(R.string.error_incorrect_credentials);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the task and the spinner, but not isLoginTaskInProgress.
            SignInFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                fragment.mAuthTask = null;
                fragment.showProgress(false);
            }
        }
    }

    private void showErrorDialog(int errorStringResourceID) {
        // Posts to the main looper so the dialog is built on the UI thread; it is skipped if the
        // activity is finishing by the time the runnable runs.
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.error);
            builder.setMessage(errorStringResourceID);
            // The OK button needs no code because AlertDialog buttons dismiss the dialog
            // themselves.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });

            if (!((Activity) context).isFinishing()) {
                builder.create().show();
            }
        };
        mainHandler.post(myRunnable);
    }

    private void startNextActivity(boolean isAutoLogin, boolean appHasToShowTutorialScreen) {
        // Stores the tutorial flag and whether the login was manual in shared state, for the
        // screens that follow.
        BookshelfApp.appHasToShowTutorialScreen = appHasToShowTutorialScreen;
        AppSettings.getInstance().setAfterLoginPressed(!isAutoLogin);
        // THREAD_POOL_EXECUTOR runs the plan download alongside other AsyncTasks instead of
        // queuing it on the default serial executor.
        new DownloadAllSubscriptionPlansTask().executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR);
        // Annotations are synced after the library sync whether that sync succeeds or fails.
        LibraryMediator.syncLibrary(new ServerResponse() {
            @Override
            public void onSuccess(JSONObject data) {
                LibraryMediator.syncAnnotations();
            }

            @Override
            public void onFailed(Exception exception) {
                LibraryMediator.syncAnnotations();
            }
        });
        // Clears the logged-out flag, so the next onResume with stored credentials skips the form.
        AppSettings.getInstance().setUserLogOut(false);
        if (appHasToShowTutorialScreen) {
            // new Handler() uses the calling thread's looper, which is the main thread when called
            // from onResume or onPostExecute. After 300 ms the tutorial screen opens and the host
            // activity finishes if the fragment is still attached.
            new Handler().postDelayed(() -> {
                Intent intent =
                        new Intent(BookshelfApp.getAppContext(), PostLoginInfoActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context, not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BookshelfApp.getAppContext().startActivity(intent);
                showProgress(false);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }, 300);
        } else {
            // Same delayed hand-off as above, but to the main screen when no tutorial is needed.
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(BookshelfApp.getAppContext(), MainActivity4.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BookshelfApp.getAppContext().startActivity(intent);
                showProgress(false);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }, 300);
        }
    }
}
