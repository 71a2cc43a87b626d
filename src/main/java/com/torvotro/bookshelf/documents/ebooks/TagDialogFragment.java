/*
 * Lets the user edit the tags on one e-book highlight in a dialog, and writes the result back to
 * the annotation and to the page. A background task loads every tag on MY_EXECUTOR. It turns the
 * tags already linked to the annotation into chips in llTagItems and passes the rest to the
 * suggestion list. Tag chips always sit before the last child of llTagItems, so a child count
 * above one means at least one tag is shown. Chips are added from typed text and removed by a
 * select-then-delete backspace step, while currentSelectedTag and removedTagsIds are shared by the
 * listeners, the event handlers and the save path. On save the first chip's color becomes the
 * highlight color, removed tags are unlinked and remaining chips linked; when no annotation
 * exists, one is built from the selection's BLR range via JavaScript.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.events.EvtCustomTagPressed;
import com.torvotro.bookshelf.events.EvtReloadHighlightsFromDB;
import com.torvotro.bookshelf.events.EvtReloadTags;
import com.torvotro.bookshelf.events.v4.EvtCloseOpenedPopups;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.annotations.TagDIalogFragmentAdapter;
import com.torvotro.bookshelf.utils.DBTagView;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Its working state is set only by newInstance and lives in plain fields rather than an arguments
 * bundle, so an instance built by the no-argument constructor has a null host and imm.
 */
public class TagDialogFragment extends DialogFragment {


    ListView lvTags;
    LinearLayout llTagItems;
    HorizontalScrollView hsvContainer;
    EditText kbEditText;
    TagDIalogFragmentAdapter adapter;
    /**
     * Starts null and is filled when GetAllTagsTask finishes; it holds every tag except those
     * already linked to the annotation and is the source the search filter narrows.
     */
    List<DBTagQuery> tagsTypesArray;
    private TextView tvCancel;
    private TextView tvSave;
    private InputMethodManager imm;
    EBookFragment host;
    /**
     * The ten palette buttons in the order of their ids, built by configure;
     * setSelectedColorButton and clearColorSelection walk this list.
     */
    List<CircleButton> buttons = null;
    /**
     * Distance in pixels that lvTags slides by to uncover the color buttons while a chip is
     * selected; translation zero slides it back.
     */
    private int animOffset=0;
    /**
     * Ids of tags already linked to the annotation; read once in onPostExecute to pre-fill the
     * chips, and size() is called on it, so it must not be null.
     */
    private List<Integer> tagsForAnnotationIDs;
    private DBAnnotation annotation;
    private ProgressBar pbLoader;
    /**
     * Stays false until the tag list is loaded, so the keyboard Done action does nothing before
     * then.
     */
    private boolean tagsLoaded=false;
    private ImageButton btnRemoveTag;
    /**
     * Start and end BLR strings of the selection, passed into the textForBLR JavaScript call to
     * read the highlighted text.
     */
    private String selectionStartBLR;
    private String selectionEndBLR;
    /**
     * Collects the id of each chip removed in this session; saving unlinks each of them from the
     * annotation, and the same list is given to the adapter.
     */
    private List<Integer> removedTagsIds;



    /**
     * Reads the input method service and the animation offset from host's activity, so host must
     * already be attached to an activity.
     */
    public static TagDialogFragment newInstance(EBookFragment host, DBAnnotation annotation,List<Integer> IDs,String selectionStartBLR,String selectionEndBLR){
        TagDialogFragment frag=new TagDialogFragment();
        frag.host=host;
        frag.tagsForAnnotationIDs=IDs;
        frag.annotation=annotation;
        frag.imm = (android.view.inputmethod.InputMethodManager)host.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        frag.animOffset= (int) host.getActivity().getResources().getDimension(R.dimen.tags_anim_offset);
        frag.removedTagsIds=new ArrayList<Integer>();
        frag.selectionStartBLR=selectionStartBLR;
        frag.selectionEndBLR=selectionEndBLR;
        // Keeps the fields set above across a configuration change, since none of them can be
        // restored from a bundle.
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, which is why
        // this comes first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.db_green)));
        View view = inflater.inflate(R.layout.edit_tag_view, container,false);

            lvTags=view.findViewById(R.id.lvTags);
            llTagItems=view.findViewById(R.id.llTagItems);
            hsvContainer=view.findViewById(R.id.horizontalScrollView);
            kbEditText=view.findViewById(R.id.etNewTag);
            tvCancel=view.findViewById(R.id.tvCancel);
            tvSave=view.findViewById(R.id.tvSave);
            pbLoader=view.findViewById(R.id.progressBar);
            btnRemoveTag=view.findViewById(R.id.btnRemoveTag);

        // configure has to build the buttons list first, because selecting a chip later relies on
        // it through setSelectedColorButton.
        configure(view);
        initMechanics();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume, but the isRegistered guard stops a second
        // registration of the same instance.
        registerForEvents();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            if (AppSettings.getInstance().isTablet()) {
                // On a tablet the dialog is 70% of Utils.getSmallestWidth wide and full height,
                // for example 1000 gives 700; a phone gets full width and 90% of the screen
                // height.
                int width = (int)(Utils.getSmallestWidth(getActivity())* 0.7);
                dialog.getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = (int) (displayMetrics.heightPixels * 0.9);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterForEvents();
    }

    private void initMechanics()
    {
        // Runs on the class's own pool rather than AsyncTask's default serial executor, so loading
        // does not wait behind other AsyncTasks.
        new GetAllTagsTask(this).executeOnExecutor(MY_EXECUTOR);
        btnRemoveTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts as backspace: with an empty field it runs the chip select/remove
                // step, otherwise it deletes the character before the cursor.
                if (kbEditText.getText().length() == 0)
                    removeTagFromView();
                else
                    removeCharacterAtIndex(kbEditText.getSelectionEnd());
            }
        });
        hsvContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger on the chip strip drops any chip selection and slides the color
                // options away; returning false still lets the scroll view handle the touch.
                if (event.getAction() == MotionEvent.ACTION_UP ) {
                    if(currentSelectedTag!=null)
                    {
                        currentSelectedTag.setSelected(false);
                        currentSelectedTag=null;
                        hideColorOptions();
                    }
                }

                return false;
            }
        });
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTagsChanges();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The host's text selection is cleared before the dialog closes; posting the
                // dismiss to the view lets the current click finish and the keyboard hide first.
                if(host!=null && host.getController()!=null){
                    host.getController().clearSelection();
                }
                v.post(new Runnable() {
                    @Override
                    public void run() {

                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        TagDialogFragment.this.dismiss();
                    }
                });
              }
        });
        kbEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any typing removes the selected look from the last chip and hides the color
                // options.
                if(llTagItems.getChildCount()>1)
                {
                    llTagItems.getChildAt(llTagItems.getChildCount()-2).setSelected(false);
                    hideColorOptions();
                }
                // Non-empty text narrows the suggestions by substring; clearing the field restores
                // the full unlinked list.
                if(s.length()>0)
                {
                    sortTagsArrayByWord(String.valueOf(s));
                }else{
                    adapter.refreshList(tagsTypesArray);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }



        });
        kbEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the empty-field case consumes the key. With text, false lets the key
                // continue to default handling, which deletes the character.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && kbEditText.getText().length()==0) {
                    removeTagFromView();
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && kbEditText.getText().length()>0) {
                   return false;
                }

                return false;
            }
        });
        kbEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done with text adds that text as a chip; Done on an empty field saves and
                // closes. The action is consumed either way, even before the tags are loaded, when
                // it does nothing.
                if (actionId == EditorInfo.IME_ACTION_DONE){

                    String newTag=kbEditText.getText().toString().trim();
                    if(tagsLoaded)
                    {
                        // Like the add button, this reuses an existing tag with the same name and
                        // only inserts a new DBTag row otherwise.
                        if(!newTag.isEmpty())
                        {
                            addTagFromEnteredText();
                        }else{
                            saveTagsChanges();
                        }

                     }

                    return true;
                }

                return false;
            }
        });


    }

    /**
     * Takes one of four paths: host gone, chips with an annotation, chips without an annotation,
     * or no chips at all.
     */
    public void saveTagsChanges() {

        // Without a host activity nothing is written; the dialog only hides the keyboard and
        // closes.
        if(host==null || host.getActivity()==null)
        {
            tvSave.post(new Runnable() {
                @Override
                public void run() {

                    imm.hideSoftInputFromWindow(tvSave.getWindowToken(), 0);
                    TagDialogFragment.this.dismiss();
                }
            });
        }
        else if(llTagItems.getChildCount()>1 && annotation!=null)
        {
            // textForBLR answers through a callback, so the highlight content arrives later. The
            // save below runs only after that callback has answered.
            Runnable saveWork = () -> {

                // The first chip decides the highlight color; with chips [A (red), B (blue)] the
                // highlight becomes red.
                int newColorTagID= ((DBTagView)llTagItems.getChildAt(0)).getAssosiatedTagID();
                DBTag tag=DBTag.findTagByID(newColorTagID);
                annotation.setHighlightColor(tag.getColor());
                // Order matters: removed tags are unlinked and the annotation is saved, then any
                // text still in the field becomes a chip, so linkTagsToAnnotation also links the
                // tag typed but not confirmed.
                removeTagsFromAnnotation();
                try {
                    annotation.update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                addTagFromEnteredText();
                linkTagsToAnnotation(annotation.getId());
                host.controller.redrawAnnotation(annotation);
                tvSave.post(() -> {
                    imm.hideSoftInputFromWindow(tvSave.getWindowToken(), 0);
                    TagDialogFragment.this.dismiss();
                });
            };
            // Content counts as missing when null or empty; in that case saveWork is handed to
            // tvSave.post from the JavaScript callback so it runs on the main thread's queue.
            if ((annotation.getHighlightContent() == null || annotation.getHighlightContent().equals(""))) {
                String js = String.format("textForBLR('%s','%s')", selectionStartBLR, selectionEndBLR);
                setTagHighlighContent(js, () -> tvSave.post(saveWork));
            } else {
                saveWork.run();
            }
        }  else if(llTagItems.getChildCount()>1 && annotation==null){
            addTagFromEnteredText();
            createTagOnNewNonExistingAnnotation();
            tvSave.post(new Runnable() {
                @Override
                public void run() {

                    imm.hideSoftInputFromWindow(tvSave.getWindowToken(), 0);
                    TagDialogFragment.this.dismiss();
                }
            });
        }else{
            // With no chips left, every tag recorded as removed is unlinked first.
            removeTagsFromAnnotation();
            host.getActivity().runOnUiThread(() -> {
                // If text was typed, it becomes the only chip and is applied like in the other
                // branches: color from it, save, link and redraw, or a new annotation when there
                // is none.
                if(!kbEditText.getText().toString().trim().isEmpty()){
                    addTagFromEnteredText();
                    if(annotation!=null){
                        int newColorTagID= ((DBTagView)llTagItems.getChildAt(0)).getAssosiatedTagID();
                        annotation.setHighlightColor(DBTag.findTagByID(newColorTagID).getColor());
                        try {
                            annotation.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        linkTagsToAnnotation(annotation.getId());
                        host.controller.redrawAnnotation(annotation);
                    }else{
                        createTagOnNewNonExistingAnnotation();
                    }
                }else{
                    host.getActivity().runOnUiThread(() -> {
                        // With no tags and no typed text, the annotation's view is deleted and the
                        // highlight is handled again on the UI thread.
                        host.mAnnotationsView.deleteAnnotationView(annotation, true,null);
                        AnnotationViewCoordinatesCalculator.getInstance().handleHighlightAnnotation(host.mAnnotationsView, annotation, host.mWebView, true);
                    });
                }
                tvSave.post(new Runnable() {
                    @Override
                    public void run() {

                        imm.hideSoftInputFromWindow(tvSave.getWindowToken(), 0);
                        TagDialogFragment.this.dismiss();
                    }
                });
            });
            EventBus.getDefault().post(new EvtReloadTags());
        }
        }

    /**
     * Does nothing for empty or whitespace-only text. A known name reuses its tag; otherwise a new
     * tag row gets the fixed default color and the name. Typing a name already on a chip adds a
     * second chip for the same tag, but linkTagsToAnnotation's isTagAddedToAnnotation check keeps
     * a single link.
     */
    private void addTagFromEnteredText() {
        String newTag=kbEditText.getText().toString().trim();
        if(!newTag.isEmpty())
        {
            DBTag tag= DBTag.findTagByName(newTag);
            if(tag==null)
            {
                tag=new DBTag();
                // addNew comes before the setters, and update then writes the color and name; a
                // failed update is only printed and the chip is still added.
                tag.addNew();
                tag.setColor(5744114);
                tag.setName(newTag);
                try {
                    tag.update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DBTagQuery query= new DBTagQuery();
            query.setId(tag.getId());
            query.setName(tag.getName());
            query.setColor(tag.getColor());
            query.setUses(1);
            query.setServerId(tag.getServerID());
            DBTagView tagView=new DBTagView(getActivity());
            tagView.setViewProperties(getActivity(),query,tag.getColor());
            // Inserts before the last child so the chips stay ahead of it.
            llTagItems.addView(tagView,llTagItems.getChildCount()-1);
            // Clearing the field fires onTextChanged, which restores the full suggestion list.
            kbEditText.setText("");
        }
    }

    /**
     * Does nothing unless both BLR strings are set. The annotation is only built inside the
     * JavaScript callback, from the text it returns.
     */
    private void createTagOnNewNonExistingAnnotation() {
        if(this.selectionStartBLR!=null && this.selectionEndBLR!=null)
        {
            String js = String.format("textForBLR('%s','%s')", selectionStartBLR, selectionEndBLR);
            host.mJavascriptHandler.getJSValue(host.mWebView, js, null, new JavascriptResponse() {
                @Override
                public void onJavascriptCall(String url, Object container) {

                    final DBAnnotation annotation = new DBAnnotation(true);
                    // An empty reply means no text was found, and no annotation is created.
                    if (!url.equals("")) {
                        annotation.setStartBLR(selectionStartBLR);
                        annotation.setEndBLR(selectionEndBLR);
                        annotation.setBookID(host.mBook.getBookID());
                        annotation.setDocumentID(host.mDocument.getIdentifier());
                        // Like the save path, the first chip's tag supplies the highlight color;
                        // highlight style 1 is set next.
                        int newColorTagID= ((DBTagView)llTagItems.getChildAt(0)).getAssosiatedTagID();
                        DBTag tag=DBTag.findTagByID(newColorTagID);
                        annotation.setHighlightColor(tag.getColor());
                        annotation.setHighlightStyle(1);
                        annotation.setDateChanged(new Date());
                        annotation.setHighlightContent(url);
                        try {
                            annotation.setDateChanged(new Date());
                            annotation.update();
                            // Linking needs the id assigned on save, so it comes after update; if
                            // update throws, the tags are not linked.
                            linkTagsToAnnotation(annotation.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The host's selection range is pointed at the new annotation before the
                        // UI is refreshed.
                        host.mSelectionStartBLR = annotation.getStartBLR();
                        host.mSelectionEndBLR = annotation.getEndBLR();
                        host.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                host.mAnnotationsView.handleTagOrNoteForAnnotation(
                                        host.mBook,
                                        annotation,
                                        host.mWebView,
                                        true);
                                AnnotationViewCoordinatesCalculator.getInstance().handleHighlightAnnotation(host.mAnnotationsView, annotation, host.mWebView, true);
                                // Switches the host's action bar to the change-highlight menu and
                                // shows it for the new highlight.
                                host.mActionBarMenuId = R.menu.ebook_changehighlight;
                                host.mWebView.showActionBar();
                                // Show the selection ends
                                ArrayList<Rect> highlightCorners = host.mAnnotationsView.getRectsForHighlightAnnotation(annotation);
                                if ( highlightCorners.size() != 0 ) {
                                    Rect rectWRTWebView = highlightCorners.get( 0 );
                                    // The rects are shifted up by the web view's vertical scroll
                                    // before the handles are placed; a top of 1200 with a scroll
                                    // of 1000 becomes 200.
                                    rectWRTWebView.top -= host.mWebView.getScrollY();
                                    rectWRTWebView.bottom -= host.mWebView.getScrollY();

                                    host.mSelectionView.createSelectHandles( rectWRTWebView );

                                    if ( highlightCorners.size() > 1 ) {
                                        rectWRTWebView = highlightCorners.get( highlightCorners.size() - 1);
                                        rectWRTWebView.top -= host.mWebView.getScrollY();
                                        rectWRTWebView.bottom -= host.mWebView.getScrollY();

                                    }
                                }
                                host.getController().clearSelection();
                                // Asks listeners to reload highlights for this book and to reload
                                // tags, so other views pick up the new annotation.
                                EventBus.getDefault().post(new EvtReloadHighlightsFromDB(host.mBook.getBookID()));
                                EventBus.getDefault().post(new EvtReloadTags());
                            }
                        });
                    }

                }
            });
        }


    }

    /**
     * Fills the highlight content only when the callback gets non-empty text, then runs then.
     */
    private void setTagHighlighContent(String js, Runnable then) {
        // Writes into the annotation field, so it needs a non-null annotation; saveTagsChanges
        // only calls it in that branch.
        host.mJavascriptHandler.getJSValue(host.mWebView, js, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall( String url, Object container ) {
              if(!url.equals(""))
                  annotation.setHighlightContent( url );
              then.run();
            }
        });
    }

    /**
     * Removes the character just before position end: "book" with end 4 becomes "boo" with the
     * cursor at 3. An end of 0 or an empty field changes nothing.
     */
    private void removeCharacterAtIndex(int end) {
        String strValue=kbEditText.getText().toString();
        if(strValue.length()>0 && end>0){
            StringBuilder builder = new StringBuilder(strValue);
            builder.deleteCharAt(end-1);
            kbEditText.setText(builder.toString());
           // When the deleted character was the first one, end-1 is 0 and no selection is set; for
           // "ab" with end 1 the field becomes "b".
           if(end-1>0)
               kbEditText.setSelection(end-1);
        }
     }


    /**
     * A two-step backspace on chips. With chips [A, B], the first press selects B and shows its
     * color, the second removes B, and the third selects A. A chip chosen by tapping is removed on
     * the first press. Each removed tag goes back into the suggestions and its id into
     * removedTagsIds.
     */
    private void removeTagFromView() {
        if(llTagItems.getChildCount()>1)
        {
            DBTagView lastView=(DBTagView)llTagItems.getChildAt(llTagItems.getChildCount()-2);
            if(currentSelectedTag!=null)
            {
                currentSelectedTag.setSelected(false);
                llTagItems.removeView(currentSelectedTag);
                DBTag tag=DBTag.findTagByID(currentSelectedTag.getAssosiatedTagID());
                adapter.addToList(tag);
                removedTagsIds.add(currentSelectedTag.getAssosiatedTagID());
                currentSelectedTag =null;
                hideColorOptions();
                if(llTagItems.getChildCount()<=1)
                {
                    // The hint comes back only once the last chip is gone.
                    kbEditText.setHint(getString(R.string.tags_hint));
                }
            }else if(!lastView.isSelected())
            {
                kbEditText.setHint("");
                lastView.setSelected(true);
                currentSelectedTag=lastView;
                // Selecting a chip slides the list down by animOffset to uncover the color
                // buttons, and the chip's current color is marked.
                lvTags.animate().translationY(animOffset);
                lvTags.animate().setDuration(300);
                lvTags.animate().start();
                setSelectedColorButton(currentSelectedTag.getAssosiatedTag().getColor());
            }else{
                    DBTag tag=DBTag.findTagByID(lastView.getAssosiatedTagID());
                    adapter.addToList(tag);
                    llTagItems.removeViewAt(llTagItems.getChildCount()-2);
                    removedTagsIds.add(lastView.getAssosiatedTagID());
                    currentSelectedTag=null;
                    hideColorOptions();
                if(llTagItems.getChildCount()<=1)
                {
                    kbEditText.setHint(getString(R.string.tags_hint));
                }

            }
        }
    }

    /**
     * Slides the list back to translation zero, undoing the animOffset slide used while a chip is
     * selected.
     */
    private void hideColorOptions() {
        lvTags.animate().translationY(0);
        lvTags.animate().setDuration(300);
        lvTags.animate().start();
    }
    /**
     * Binds each of the ten buttons to a palette entry by its index in ids. A click marks that
     * button, recolors the selected chip if there is one, and unmarks the others.
     */
    private void configure(View  view) {
        buttons = new ArrayList<CircleButton>();
        int[] ids = {R.id.blue, R.id.blue2, R.id.blue3, R.id.blue4, R.id.blue5, R.id.blue6, R.id.blue7, R.id.blue8, R.id.blue9, R.id.blue10};
        for (int i = 0; i < 10; i++){
            CircleButton button = (CircleButton)view.findViewById(ids[i]);
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View arg0)
                {
                    button.setSelected(true);
                    // With no chip selected, a click only changes which button looks selected.
                    if (currentSelectedTag!=null) {
                        currentSelectedTag.setCircleColor(button.getColor());
                        EventBus.getDefault().post(new EvtReloadTags());
                    }
                    // Buttons are unmarked by comparing colors; since the ten palette values all
                    // differ, only the clicked button stays marked.
                    clearColorSelection(button.getColor(), buttons);
                }
            });

            switch (i) {
                case 0:
                    button.setColor(0xFB3335);
                    break;
                case 1:
                    button.setColor(0xFFA64D);
                    break;
                case 2:
                    button.setColor(0xFFE66C);
                    break;
                case 3:
                    button.setColor(0x9EE271);
                    break;
                case 4:
                    button.setColor(0x78E1F9);
                    break;
                case 5:
                    button.setColor(0x57A5F2);
                    break;
                case 6:
                    button.setColor(0xA07DE2);
                    break;
                case 7:
                    button.setColor(0xFF99D3);
                    break;
                case 8:
                    button.setColor(0x936B44);
                    break;
                case 9:
                    button.setColor(0xC6C6C6);
                    break;
                default:
                    break;
            }
            buttons.add(button);
        }
    }

    /**
     * Matches by exact int value, so a tag color that is not one of the ten palette values leaves
     * every button unmarked.
     */
    private void setSelectedColorButton(int currentSelectedTagColor) {
         if(buttons!=null)
         {
             for (CircleButton button:buttons) {
                 button.setSelected(false);
                 if(button.getColor()==currentSelectedTagColor)
                 {
                     button.setSelected(true);
                 }
             }
         }
    }

    /**
     * Filters rather than sorts: it keeps the original order of tags whose name contains the text,
     * ignoring case, so "his" keeps "History". Null entries and null names are skipped, and a null
     * or empty array leaves the list as it is.
     */
    private void sortTagsArrayByWord(String text){
          if(tagsTypesArray!=null && tagsTypesArray.size()>0) {
                List<DBTagQuery> sortedByWord=new ArrayList<>();
                for (int i=0; i<tagsTypesArray.size();i++){
                    if(tagsTypesArray.get(i)!=null && tagsTypesArray.get(i).getName()!=null && StringUtils.containsIgnoreCase(tagsTypesArray.get(i).getName(),text)){
                        sortedByWord.add(tagsTypesArray.get(i));
                    }
                }
                adapter.refreshList(sortedByWord);
          }

    }

    private void clearColorSelection(int selectedColor ,List<CircleButton> buttonList){
        for (int i=0;i<buttonList.size();i++ ){
            if(buttonList.get(i).getColor() != selectedColor){
                buttonList.get(i).setSelected(false);
            }
        }
    }

    private static final LinkedBlockingQueue<Runnable> EXECUTOR_QUEUE = new LinkedBlockingQueue<>();
    public static final Executor MY_EXECUTOR;

    static {
        // With an unbounded queue a ThreadPoolExecutor never grows past its core size, so at most
        // two tasks run at once and the rest wait. The pool is static and shared by all instances.
        MY_EXECUTOR = new ThreadPoolExecutor(2, 4, 1, TimeUnit.MINUTES, EXECUTOR_QUEUE);
    }

    /**
     * Holds the fragment only weakly, so a pending load does not keep a closed dialog alive. Each
     * callback that runs on the main thread checks the reference before touching views.
     */
    private static class GetAllTagsTask extends AsyncTask<Integer,Integer, List<DBTagQuery>> {

        private WeakReference<TagDialogFragment> referenceToFragment;

        private List<DBTagQuery> tagTypesList;
        GetAllTagsTask(TagDialogFragment fragment) {
            referenceToFragment = new WeakReference<>(fragment);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TagDialogFragment fragment=referenceToFragment.get();
            if(fragment!=null)
            fragment.pbLoader.setVisibility(View.VISIBLE);

        }

        @Override
        protected List<DBTagQuery> doInBackground(Integer... integers) {
            // Runs on a pool thread and only queries; it touches no views.
            tagTypesList= DBTagQuery.allTagsForAllBooks(0, 0);
            return tagTypesList;
        }

        @Override
        protected void onPostExecute(List<DBTagQuery> list) {
            super.onPostExecute(list);

                TagDialogFragment fragment=referenceToFragment.get();
                if(fragment!=null)
                {
                    fragment.tagsTypesArray = list;
                    // Chips are created in the order of tagsForAnnotationIDs, so the first linked
                    // id ends up as the first chip and decides the color on the next save.
                    if (fragment.tagsForAnnotationIDs.size() > 0) {
                        for (int i = 0; i < fragment.tagsForAnnotationIDs.size(); i++) {
                            for (int j = 0; j < fragment.tagsTypesArray.size(); j++) {
                                if (fragment.tagsTypesArray.get(j).getId() == fragment.tagsForAnnotationIDs.get(i)) {
                                    DBTagView tagView = new DBTagView(fragment.host.getActivity());
                                    tagView.setViewProperties(fragment.host.getActivity(), fragment.tagsTypesArray.get(j), fragment.tagsTypesArray.get(j).getColor());
                                    fragment.llTagItems.addView(tagView, fragment.llTagItems.getChildCount() - 1);
                                    // A matched tag is taken out of the list so the suggestions
                                    // offer only tags not yet attached.
                                    fragment.tagsTypesArray.remove(j);
                                }

                            }
                        }
                    }
                    // The adapter gets the chip row, the edit field and removedTagsIds itself, so
                    // its work with them shows up in this fragment's state.
                    fragment.adapter = new TagDIalogFragmentAdapter(fragment.tagsTypesArray, fragment.host.getActivity(), fragment.llTagItems, fragment.kbEditText, fragment.removedTagsIds);
                    fragment.lvTags.setAdapter(fragment.adapter);
                    fragment.pbLoader.setVisibility(View.GONE);
                    // Input and save are enabled only here, after the chips and adapter exist.
                    fragment.tagsLoaded=true;
                    fragment.tvSave.setEnabled(true);
                    fragment.kbEditText.setEnabled(true);
                    fragment.kbEditText.requestFocus();
                }

        }

    }

    /**
     * Unlinks each tag recorded as removed; a failure on one id is printed and the loop moves on
     * to the next.
     */
    private void removeTagsFromAnnotation() {
        for (int i=0;i<removedTagsIds.size();i++){
            try {
                DBTag tag= DBTag.findTagByID(removedTagsIds.get(i));
                tag.removeTagFromAnnotation(annotation.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks every chip except the last child of the row, and skips tags already linked to this
     * annotation, so saving twice adds no second link.
     */
    private void linkTagsToAnnotation(int annotationID){
        for (int i=0;i<llTagItems.getChildCount()-1;i++){
            DBTag tag= DBTag.findTagByID(((DBTagView)llTagItems.getChildAt(i)).getAssosiatedTagID());
            try {
                if(!tag.isTagAddedToAnnotation(annotationID)){
                    tag.removeTagFromAnnotation(annotationID);
                    tag.addTagToAnnotation(annotationID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The chip currently in the selected state whose color options are shown, or null. It is
     * shared by the touch listener, the backspace logic, the color buttons and the chip-press
     * event.
     */
    DBTagView currentSelectedTag;
    /**
     * Drops the old selection, then takes the first chip now marked selected. The list always
     * slides to show the colors; after 200 ms the strip scrolls to the chip and its color is
     * marked, rechecking for null since the selection may have been cleared meanwhile.
     */
    public void onEvent(EvtCustomTagPressed event)
    {
        int tagsCount = llTagItems.getChildCount();

        if(currentSelectedTag!=null) {
            currentSelectedTag.setSelected(false);
            currentSelectedTag=null;
        }
        for (int i = 0; i < tagsCount - 1; i++) {
            if (((DBTagView) llTagItems.getChildAt(i)).isSelected()) {
                currentSelectedTag = (DBTagView) llTagItems.getChildAt(i);
                break;
            }
        }

        lvTags.animate().translationY(animOffset);
        lvTags.animate().setDuration(300);
        lvTags.animate().start();

        if (currentSelectedTag != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentSelectedTag != null) {
                        hsvContainer.smoothScrollTo((int) currentSelectedTag.getX(), (int) currentSelectedTag.getY());
                        setSelectedColorButton(currentSelectedTag.getAssosiatedTag().getColor());
                    }
                }
            },200);

        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Unregistering here as well as in onDestroy means a dismissed dialog stops receiving
        // events.
        unregisterForEvents();
    }
    /**
     * Closes this dialog when a request to close open popups is posted.
     */
    public void onEvent(EvtCloseOpenedPopups event){
        this.dismiss();
    }


    private void registerForEvents() {
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    /**
     * The isRegistered guard makes a second call harmless, since both onDismiss and onDestroy call
     * this.
     */
    private void unregisterForEvents() {
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }
}
