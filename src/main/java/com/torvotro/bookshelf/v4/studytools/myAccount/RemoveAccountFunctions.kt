/*
 * Drives an account-removal sequence built from plain Dialogs whose layouts, view ids, strings and
 * callbacks all come from a RemoveAccountData. The confirmation dialog checks the typed email and
 * password against the stored ones. If the network check passes, it reuses the same dialog as a
 * last yes/no prompt. Accepting that prompt runs the removal callback on the IO dispatcher through
 * a flow, and RemoveAccountCollector collects the result on the main thread, dismissing the dialog
 * and reporting the pair. Separate helpers show error, success and no-network dialogs, resolve a
 * theme color attribute and hide the soft keyboard.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.color.MaterialColors
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Launches on a new main-dispatcher scope so the collector's dismiss and notification run on the
 * UI thread; the call returns at once without waiting for the removal.
 */
fun removeLoggedInAccount(password: String, dialogToBeDismissed: Dialog?, data: RemoveAccountData) {
    val coroutineScope = CoroutineScope(Dispatchers.Main)
    coroutineScope.launch {
        removeLoggedInAccountAsFlow(password, data).collect(RemoveAccountCollector(dialogToBeDismissed, data))
    }
}

/**
 * Wraps the single removal call in a cold flow that emits exactly one pair; flowOn moves the call
 * onto the IO dispatcher while collection stays in the collector's context.
 */
fun removeLoggedInAccountAsFlow(
    password: String,
    data: RemoveAccountData
): Flow<Pair<JSONObject, Boolean>> = flow {
    emit(removeLoggedInAccount(password, data))
}.flowOn(Dispatchers.IO)

/**
 * Delegates to the injected removal implementation; the non-null assertion throws if
 * RemoveAccountData holds no implementation, and both parts of the returned pair come from that
 * implementation.
 */
suspend fun removeLoggedInAccount(
    userEnteredPassword: String,
    data: RemoveAccountData
): Pair<JSONObject, Boolean> {
    return data.removeAccountImplementation!!.invoke(userEnteredPassword)
}

/**
 * Shows a modal error dialog that can be closed only with its OK button, because back press and
 * outside taps are both disabled.
 */
fun displayAccountRemoveErrorDialog(
    activity: Activity,
    data: RemoveAccountData
) {
    val dialog = Dialog(activity)
    dialog.setContentView(data.rLayoutMaterialDialogRemoveAccountError)
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)

    dialog.findViewById<View>(data.rIdMdBtnOk).setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}

/**
 * Returns the shown dialog so callers can keep a reference; unlike the error dialog it keeps
 * Dialog's default cancelable behaviour.
 */
fun displayAccountRemoveSuccessDialog(
    activity: Activity,
    data: RemoveAccountData
): Dialog {
    val dialog = Dialog(activity)
    dialog.setContentView(data.rLayoutMaterialDialogRemoveAccountSuccess)

    dialog.findViewById<View>(data.rIdMdBtnOk).setOnClickListener {
        dialog.dismiss()

        // Runs only from the OK click, so closing the dialog by back press or an outside tap skips
        // this callback.
        data.authenticationManagerRemoveAccount!!.invoke()
    }

    dialog.show()

    return dialog
}

/**
 * The no-network notice stays cancelable, and its OK button only dismisses it.
 */
fun displayAccountRemoveNetworkNotAvailableDialog(
    activity: Activity,
    data: RemoveAccountData
) {
    val dialog = Dialog(activity)
    dialog.setContentView(data.rLayoutMaterialDialogRemoveNetworkNotAvailableError)

    dialog.findViewById<View>(data.rIdMdBtnOk).setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}

/**
 * A leading "TEST_" is stripped before comparing, so "TEST_abc" and "abc" both match a stored
 * "abc"; debug builds pre-fill the field with that prefix.
 */
fun checkPasswordMatch(
    pass: String,
    data: RemoveAccountData
): Boolean {
    return if ( pass.startsWith("TEST_") ) {
        pass.substring("TEST_".length) == data.userPassword
    }
    else {
        pass == data.userPassword
    }
}

fun checkEmailMatch(
    email: String,
    data: RemoveAccountData
): Boolean {
    return email == data.userEmail
}

/**
 * Builds the first removal step, in which the user retypes their email and password. A matching
 * pair moves this same dialog into the last-confirmation state. A mismatch shows a red message for
 * two seconds and then restores the prompt.
 */
fun displayAccountRemoveConfirmationDialog(
    activity: Activity,
    data: RemoveAccountData
): Dialog {
    val dialog = Dialog(activity)
    dialog.setContentView(data.rLayoutMaterialDialogRemoveAccountConfirm)
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)

    val rCloseButton: ImageView = dialog.findViewById(data.rCloseBtn)
    rCloseButton.setOnClickListener {
        dialog.dismiss()
    }

    // The listener forces the soft keyboard visible when the email field gains focus; it is
    // attached before requestFocus so it also fires for the initial focus.
    dialog.findViewById<View>(data.rIdMdTEmail).setOnFocusChangeListener { _, hasFocus ->
        if ( hasFocus )
            dialog.window!!.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }
    dialog.findViewById<View>(data.rIdMdTEmail).requestFocus()

    // In debug builds the password field starts with the "TEST_" prefix and shows plain text, and
    // checkPasswordMatch strips that prefix.
    if ( data.isDebugBuild ) {
        dialog.findViewById<EditText>(data.rIdMdTPassword).setText("TEST_")
        dialog.findViewById<EditText>(data.rIdMdTPassword).transformationMethod = null
    }

    // Cancel's colour is resolved from the theme attribute through the OK button's context, while
    // OK gets a fixed color resource.
    dialog.findViewById<Button>(data.rIdMdBtnCancel).setBackgroundColor(
        MaterialColors.getColor(
            dialog.findViewById(data.rIdMdBtnOk),
            data.rAttrColorButtonNormal
        )
    )
    dialog.findViewById<Button>(data.rIdMdBtnOk).setBackgroundColor(
        ContextCompat.getColor(
            activity.applicationContext,
            data.rColorDbGreen
        )
    )

    dialog.findViewById<View>(data.rIdMdBtnOk).setOnClickListener {
        val enteredEmail = dialog.findViewById<EditText>(data.rIdMdTEmail).text.toString()
        val enteredPassword = dialog.findViewById<EditText>(data.rIdMdTPassword).text.toString()

        if ( checkEmailMatch(enteredEmail, data) ) {
            if ( checkPasswordMatch(enteredPassword, data) ) {
                // After a match, OK takes the neutral button colour and the inputs and warning are
                // hidden before the network check.
                dialog.findViewById<Button>(data.rIdMdBtnOk).setBackgroundColor(
                    MaterialColors.getColor(
                        dialog.findViewById(data.rIdMdBtnCancel),
                        data.rAttrColorButtonNormal
                    )
                )

                dialog.findViewById<View>(data.rIdMdTEmail).visibility = View.GONE
                dialog.findViewById<View>(data.rIdMdTPassword).visibility = View.GONE
                dialog.findViewById<TextView>(data.rWarningSign).visibility = View.GONE

                // Network is checked twice, once here before the last prompt and again inside the
                // callback when Yes is pressed.
                if (!data.isNetworkAvailable!!.invoke()) {
                    dialog.dismiss()
                    displayAccountRemoveNetworkNotAvailableDialog(activity, data)
                }
                else {
                    val applicationContext = activity.applicationContext
                    val password = dialog.findViewById<View>(data.rIdMdTPassword)

                    // Uses the password field's window token, which belongs to the dialog's
                    // window.
                    hideKeyboardFromDialog(applicationContext, password)

                    // The callback replaces the OK click listener. On Yes, the dialog becomes a
                    // progress message with both buttons INVISIBLE but still laid out, and it
                    // stays open until RemoveAccountCollector dismisses it.
                    displayLastConfirmationDialog(dialog, data, activity) {
                        if ( data.isNetworkAvailable!!.invoke() ) {
                            dialog.findViewById<TextView>(data.rIdMdTvTitle).visibility = View.GONE
                            (dialog.findViewById<ImageView>(data.rCloseBtn).parent as View).visibility = View.GONE

                            dialog.findViewById<TextView>(data.rIdMdTvMessage).apply {
                                text = activity.getString(data.rStringMsgRequestAccountRemovalAction)
                            }

                            dialog.findViewById<View>(data.rIdMdBtnOk).visibility = View.INVISIBLE
                            dialog.findViewById<View>(data.rIdMdBtnCancel).visibility = View.INVISIBLE

                            // Passes this dialog so the collector can dismiss it once the result
                            // arrives.
                            removeLoggedInAccount(enteredPassword, dialog, data)
                        }
                        else {
                            // Close the dialog.
                            dialog.dismiss()

                            displayAccountRemoveNetworkNotAvailableDialog(activity, data)
                        }
                    }
                }
            }
            else {
                // On a wrong password the title is made INVISIBLE so the layout keeps its space,
                // and the message turns red.
                dialog.findViewById<TextView>(data.rIdMdTvTitle).visibility = View.INVISIBLE
                dialog.findViewById<TextView>(data.rIdMdTvMessage).setTextColor(Color.RED)
                dialog.findViewById<TextView>(data.rIdMdTvMessage).text = "Wrong password entered !"

                // Each failed attempt creates its own Timer that fires once after 2000 ms and
                // cancels itself in run; the UI reset is posted with runOnUiThread because
                // TimerTask runs on the timer's background thread.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        activity.runOnUiThread {
                            dialog.findViewById<TextView>(data.rIdMdTvMessage).setTextColor(
                                activity.getColorResCompat(
                                    android.R.attr.textColorPrimary
                                )
                            )
                            dialog.findViewById<TextView>(data.rIdMdTvTitle).visibility = View.VISIBLE
                            dialog.findViewById<TextView>(data.rIdMdTvMessage).text = activity.getString(
                                data.rStringEnterPasswordToConfirmAccountRemove
                            )
                        }
                    }
                }, 2000)
            }
        }
        else {
            // On an email mismatch the password is never checked, and the same two-second
            // red-message reset follows.
            dialog.findViewById<TextView>(data.rIdMdTvTitle).visibility = View.INVISIBLE
            dialog.findViewById<TextView>(data.rIdMdTvMessage).setTextColor(Color.RED)
            dialog.findViewById<TextView>(data.rIdMdTvMessage).text = "Email does not match."

            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    activity.runOnUiThread {
                        dialog.findViewById<TextView>(data.rIdMdTvMessage).setTextColor(
                            activity.getColorResCompat(
                                android.R.attr.textColorPrimary
                            )
                        )
                        dialog.findViewById<TextView>(data.rIdMdTvTitle).visibility = View.VISIBLE
                        dialog.findViewById<TextView>(data.rIdMdTvMessage).text = activity.getString(
                            data.rStringEnterPasswordToConfirmAccountRemove
                        )
                    }
                }
            }, 2000)
        }
    }

    // Cancel also serves as No in the last-confirmation state. It hides the keyboard while the
    // dialog's window still exists, then dismisses the dialog.
    dialog.findViewById<View>(data.rIdMdBtnCancel).setOnClickListener {
        val applicationContext = activity.applicationContext
        val password = dialog.findViewById<View>(data.rIdMdTPassword)

        hideKeyboardFromDialog(applicationContext, password)

        dialog.dismiss()
    }

    dialog.show()

    return dialog
}

/**
 * Turns the credential dialog into a yes/no prompt in place: it swaps the title and message text,
 * hides the inputs, relabels Cancel and OK, and rebinds OK to the callback. Cancel keeps its
 * earlier listener, so No just dismisses the dialog.
 */
private fun displayLastConfirmationDialog(
    dialog: Dialog,
    data: RemoveAccountData,
    activity: Activity,
    callback: () -> Unit
) {
    dialog.findViewById<TextView>(data.rIdMdTvTitle).apply {
        text = activity.getString(data.rStringMsgRemoveAccountAreYouSure)
    }

    dialog.findViewById<EditText>(data.rIdMdTEmail).visibility = View.GONE
    dialog.findViewById<EditText>(data.rIdMdTPassword).visibility = View.GONE

    dialog.findViewById<TextView>(data.rIdMdTvMessage).apply {
        text = activity.getString(data.rStringMsgRemoveAccountLastConfirm)
    }

    dialog.findViewById<Button>(data.rIdMdBtnCancel).apply {
        setText(data.rStringNo)
    }

    dialog.findViewById<Button>(data.rIdMdBtnOk).apply {
        setText(data.rStringYes)
    }

    // Copies Cancel's layout width setting to OK so the relabelled buttons match.
    dialog.findViewById<Button>(data.rIdMdBtnOk).layoutParams.width = dialog.findViewById<Button>(data.rIdMdBtnCancel).layoutParams.width

    dialog.findViewById<Button>(data.rIdMdBtnOk).setOnClickListener {
        callback.invoke()
    }
}

/**
 * Resolves a theme attribute to a color int for use as a text color.
 */
@ColorInt
fun Context.getColorResCompat(@AttrRes id: Int): Int {
    val resolvedAttr = TypedValue()
    // With resolveRefs true, attribute references are followed down to the final value before
    // resourceId and data are read.
    this.theme.resolveAttribute(id, resolvedAttr, true)
    // If the attribute refers to a resource, its id is used; otherwise the raw data value is
    // the color itself.
    val colorRes = if (resolvedAttr.resourceId != 0) resolvedAttr.resourceId else resolvedAttr.data
    // Returns the resource's color when the attribute points to a resource, otherwise the inline
    // color held in data.
    return if (resolvedAttr.resourceId != 0) ContextCompat.getColor(this, colorRes) else colorRes
}

/**
 * Asks the input method manager, with no extra flags, to hide the keyboard attached to the window
 * that holds the given view.
 */
fun hideKeyboardFromDialog(context: Context, view: View) {
    val imm: InputMethodManager =
        context.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
