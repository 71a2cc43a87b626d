/*
 * Shows the user's collections, read from the database without deleted ones, in a list popup.
 * There a collection can be picked, created, renamed or deleted, and when library items were
 * passed in, those items are moved into the picked collection. The constructor builds the list and
 * at once shows a separate full-screen dim window, which onDismissCalled closes again. The row
 * adapter reports back through the CollectionInterface callbacks. collectionDataList is the same
 * list the adapter draws, so every change to it is followed by notifyDataSetChanged. Changes reach
 * the database only through update() on a collection, after its sync status is set to ADD, EDIT or
 * DELETE.
 */
package com.torvotro.bookshelf.v4.studytools.library.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.datamodel.DBMediaCollection;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.events.v4.EvtCollectionNameChanged;
import com.torvotro.bookshelf.events.v4.EvtCollectionSelected;
import com.torvotro.bookshelf.events.v4.EvtCollectionsSyncFinished;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CollectionsPopup extends BookshelfPopup implements View.OnClickListener,CollectionInterface {

    private RecyclerView recyclerview;
    private TextView editDoneTextView;
    private CollectionsAdapter collectionsAdapter;
    /**
     * Backing list shared with the adapter. When no items are being moved, index 0 holds the
     * default entry, and the insert in onCreateCollectionClick relies on that.
     */
    private List<CollectionListItem> collectionDataList;
    private LinearLayoutManager recyclerViewLayoutManager;
    /**
     * Popup-wide edit flag that the Edit/Done label mirrors; a change from true to false is the
     * moment pending titles are saved.
     */
    private boolean isInEditMode = false;
    /**
     * Id of the collection that was current when the popup opened. Rows whose id matches start
     * selected, and in move mode it names the collection items are taken out of, unless it is
     * "-1".
     */
    private String selectedCollectionId;
    /**
     * Non-empty means move mode: no default entry is listed, and picking a row moves these items
     * before the selection event is posted.
     */
    private List<LibraryItem> selectedBooksForMove;
    /**
     * Separate window covering the screen behind this popup; it has its own lifetime, so
     * onDismissCalled closes it explicitly.
     */
    private PopupWindow dimTheScreenPopup;
    private Activity activity;

    /**
     * createView must run first, because createDimLayout looks up a view inside the content view
     * that createView sets.
     */
    public CollectionsPopup(Activity activity, String selectedCollectionId,List<LibraryItem> selectedBooksForMove) {
        super(activity);
        this.activity = activity;
        this.selectedCollectionId = selectedCollectionId;
        this.selectedBooksForMove = selectedBooksForMove;
        createView();
        createDimLayout();
    }

    /**
     * The dim window is its own PopupWindow and would stay over the screen if it were not closed
     * here.
     */
    @Override
    public void onDismissCalled() {
        if(dimTheScreenPopup != null) {
            dimTheScreenPopup.dismiss();
        }
        hideKeyboard();
    }
    private void createView(){
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View collectionPopupView = layoutInflater.inflate(R.layout.collection_popup_layout, null, false);


        // Tablets get a fixed width from resources and phones span the full width; both wrap their
        // height to the list.
        if(AppSettings.getInstance().isTablet()) {
            setWidth((int) activity.getResources().getDimension(R.dimen.library_filter_popup_width));
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }else{

            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        }

        setContentView(collectionPopupView);

        // On tablets the title and content areas get their own shaped backgrounds, and the root is
        // made fully transparent so only those shapes show.
        if(AppSettings.getInstance().isTablet()){
            View titleLayout = collectionPopupView.findViewById(R.id.collection_popup_title_layout);
            titleLayout.setBackgroundResource(R.drawable.odp_title_library_shape);
            View contentLayout = collectionPopupView.findViewById(R.id.collection_popup_content_layout);
            contentLayout.setBackgroundResource(R.drawable.open_documents_dialog_library_shape);
            collectionPopupView.setBackgroundColor(Color.parseColor("#00000000"));
        }


        collectionPopupView.findViewById(R.id.collection_popup_close_button).setOnClickListener(this);
        collectionPopupView.findViewById(R.id.btn_add_new_collection).setOnClickListener(this);
        editDoneTextView = (TextView)collectionPopupView.findViewById(R.id.collections_popup_edit);
        editDoneTextView.setOnClickListener(this);

        collectionDataList = new ArrayList<>();

        List<DBMediaCollection> dbCollectionList = DBMediaCollection.getAllCollectionsWithBookListsWithoutDeleted();

        // Each row starts selected only when its id equals the id passed in, and it carries its
        // stored book count.
        for (DBMediaCollection collection: dbCollectionList) {
            collectionDataList.add(new CollectionListItem(collection,
                    this.selectedCollectionId.equals(collection.getId()),
                    false,
                    collection.getBooksCount()));
        }
        // The default entry is left out in move mode.
        if(this.selectedBooksForMove == null || this.selectedBooksForMove.size() == 0) {
            //add default collection
            collectionDataList.add(0, CollectionListItem.getDefault(activity, this.selectedCollectionId));
        }

        recyclerview = (RecyclerView) collectionPopupView.findViewById(R.id.collections_list);

        recyclerViewLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerview.setLayoutManager(recyclerViewLayoutManager);

        collectionsAdapter = new CollectionsAdapter(activity, collectionDataList, this);
        recyclerview.setAdapter(collectionsAdapter);

        // A background drawable together with outside-touchable lets a touch outside close the
        // popup; focusable lets title fields in the rows take keyboard input.
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        setOutsideTouchable(true);
        setFocusable(true);

    }


    /**
     * Inflates the fade layout into a non-focusable full-screen window and shows it immediately,
     * offset 50 pixels down. Any failure is only printed, so the popup still works without the
     * dim.
     */
    private void createDimLayout(){
        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.fade_popup, (ViewGroup) getContentView().findViewById(R.id.fadePopup));
            dimTheScreenPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            dimTheScreenPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY,0,50);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view){

        // Only the close, Edit/Done and add buttons are routed here; other ids are ignored.
        int id = view.getId();
        if (id == R.id.collection_popup_close_button) {
            hideKeyboard();
            dismiss();
        } else if (id == R.id.collections_popup_edit) {
            onEditDoneClick();
        } else if (id == R.id.btn_add_new_collection) {
            onCreateCollectionClick();
        }

    }

    /**
     * Any view in the popup yields its window token. editDoneTextView is the one used, so this
     * needs createView to have run.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editDoneTextView.getWindowToken(), 0);
    }

    /**
     * The new collection exists only in memory: it is marked ADD, already in edit mode, with the
     * default name as its pending title, and it is written on the next Done in onEditDoneClick.
     * Example: [default, A, B] becomes [default, New, A, B]; in move mode [A, B] becomes [New, A,
     * B]. The popup then enters edit mode and scrolls to the top, where the new row sits.
     */
    private void onCreateCollectionClick(){
        String title = activity.getString(R.string.default_new_collection_name);

        CollectionListItem newItem = new CollectionListItem(new DBMediaCollection(title), false, true, 0);
        newItem.setInEditMode(true);
        newItem.setNewTitle(title);
        newItem.getCollection().setMetadataUpdated(GenericSyncStatusCode.ADD);

        if(selectedBooksForMove == null || selectedBooksForMove.size() == 0) {
            // keep the default collection first
            collectionDataList.add(1, newItem);
        }else{
            collectionDataList.add(0, newItem);
        }

        isInEditMode = true;
        collectionsAdapter.notifyDataSetChanged();
        recyclerViewLayoutManager.scrollToPosition(0);
        setCorrectEditDoneButton();
    }

    /**
     * Toggles edit mode on every row and saves only when leaving edit mode. An editable row is
     * saved when it is new, or when its trimmed pending title is non-empty and differs from the
     * stored title. Example: stored "Math" with pending " Math " is skipped, while "Maths" is
     * saved. The untrimmed pending title is what gets stored.
     */
    private void onEditDoneClick() {
        hideKeyboard();
        isInEditMode = !isInEditMode;
        for (CollectionListItem item: collectionDataList) {
            item.setInEditMode(isInEditMode);


            if(!isInEditMode) {
                if (item.isEditable()) {
                    if (((item.getNewTitle() != null
                            && item.getNewTitle().toString().trim().length() > 0
                            && !item.getNewTitle().toString().trim().equals(item.getCollection().getTitle()))
                            || item.isNew())// save title here!
                    ) {

                        item.getCollection().setTitle(item.getNewTitle().toString());
                        try {
                                // New collections keep the ADD status set when they were created;
                                // only existing ones are marked EDIT.
                                if (!item.isNew()) {
                                    item.getCollection().setMetadataUpdated(GenericSyncStatusCode.EDIT);
                                }
                                item.getCollection().update();
                                // After the save the row takes the collection's title and id and
                                // clears its pending title and new flag, so it no longer counts as
                                // new on the next Done. If update throws, these steps and the
                                // event are skipped for that row.
                                item.setNewTitle("");
                                item.setCollectionTitle(item.getCollection().getTitle());
                                item.setCollectionId(item.getCollection().getId());
                                item.setNew(false);
                                EventBus.getDefault().post(new EvtCollectionNameChanged(item.getCollectionId()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }
            }


        }


        collectionsAdapter.notifyDataSetChanged();
        setCorrectEditDoneButton();
    }

    /**
     * The label names the next action: Done while editing, Edit otherwise.
     */
    private void setCorrectEditDoneButton() {
        if(isInEditMode) {
            editDoneTextView.setText(R.string.done);
        }else{
            editDoneTextView.setText(R.string.edit);
        }
    }

    @Override
    public void onItemDeletePressed(final CollectionListItem item) {

        // Posting to the main looper builds and shows the dialog on the UI thread whatever thread
        // the adapter calls from. The dialog is not shown once the activity is destroyed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(String.format(Locale.getDefault(),activity.getString(R.string.message_confirm_collection_delete), item.getCollectionTitle()));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    deleteCollectionItem(item);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            if(activity != null && !activity.isDestroyed()) {

                builder.show();
            }
        }
        });

    }

    /**
     * The row leaves the list before the database write, so it disappears even if update fails.
     * The collection record is kept but marked DELETE.
     */
    private void deleteCollectionItem(CollectionListItem item) {
        collectionDataList.remove(item);
        collectionsAdapter.notifyDataSetChanged();

        // set deleted flag
        item.getCollection().setMetadataUpdated(GenericSyncStatusCode.DELETE);
        try {
            item.getCollection().update();
        }catch (Exception e){
            e.printStackTrace();
        }

        // With one row left, for example only the default entry, the popup-wide edit flag and the
        // label are reset; the rows' own edit flags are not touched here.
        if(collectionDataList.size() == 1){// only one item left in the list
            isInEditMode = false;
            setCorrectEditDoneButton();
        }

        // The deleted id is sent as a one-element list in an EvtCollectionsSyncFinished event.
        List<String> deletedCollectionList = new ArrayList<>();
        deletedCollectionList.add(item.getCollectionId());
        EventBus.getDefault().post(new EvtCollectionsSyncFinished(deletedCollectionList));
    }

    @Override
    public void onItemSelected(CollectionListItem item) {
            // In move mode the items are written to the collections before the selection event is
            // posted and the popup closes.
            if(selectedBooksForMove != null && selectedBooksForMove.size() > 0){//move book to a new shelf here
                moveBooksToNewCollection(item);
            }
            EventBus.getDefault().post(new EvtCollectionSelected(item.getCollectionId()));
            dismiss();
    }

    /**
     * The keyboard's Done toggles edit mode exactly like the Edit/Done button, so it saves pending
     * titles while editing.
     */
    @Override
    public void onKeyboardDonePressed() {
        onEditDoneClick();
    }
    private void moveBooksToNewCollection(CollectionListItem item){
        // With the current id "-1", no source collection is changed and items are only added to
        // the target.
        boolean filterCollection = !this.selectedCollectionId.equals("-1");
        DBMediaCollection filteredCollection = DBMediaCollection.findCollectionByCollectionId(this.selectedCollectionId,true);
        for (LibraryItem selectedItem: selectedBooksForMove){

            // E-books go to the book id list; every other item type goes to the audiobook id list.
            if(selectedItem.getItemType() == LibraryItem.ItemType.E_BOOK){

                if(filterCollection && filteredCollection != null) {
                        // The cast to Integer makes this List.remove(Object), which removes the id
                        // value rather than the element at that index.
                        filteredCollection.getBookMediaIds().remove((Integer) selectedItem.getMedia().getMediaId());
                }

                // Ids already in the target are not added again, so moving an item twice leaves
                // one entry. Example: e-book 42 moved out of collection 7 leaves 7's book list and
                // is appended once to the target's.
                if(!item.getCollection().getBookMediaIds().contains(selectedItem.getMedia().getMediaId())){
                    item.getCollection().getBookMediaIds().add(selectedItem.getMedia().getMediaId());
                }

            }else{

                if(filterCollection && filteredCollection != null) {
                    filteredCollection.getAudiobookMediaIds().remove((Integer) selectedItem.getMedia().getMediaId());
                }

                if(!item.getCollection().getAudiobookMediaIds().contains(selectedItem.getMedia().getMediaId())){
                    item.getCollection().getAudiobookMediaIds().add(selectedItem.getMedia().getMediaId());
                }


            }
        }

        // Source and target are each marked EDIT and saved in separate try blocks, so a failure
        // saving one does not stop the other.
        if(filterCollection && filteredCollection != null) {
            try {
                filteredCollection.setMetadataUpdated(GenericSyncStatusCode.EDIT);
                filteredCollection.update();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        try{
            item.getCollection().setMetadataUpdated(GenericSyncStatusCode.EDIT);
            item.getCollection().update();
        }catch (Exception e){
            e.printStackTrace();
        }

    }


}
