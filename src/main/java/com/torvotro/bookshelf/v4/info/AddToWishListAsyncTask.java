/*
 * Adds a book to the server wish list by SKU on a background thread and, if the server accepts it,
 * saves a matching local DBWishList record. The record holds the book's JSON, which the
 * constructor builds up front from the item, genres and categories. A wait dialog is shown and
 * dismissed through a weakly held interface, skipped once that interface has been collected. The
 * handler then gets the result, the SKU and the saved record.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBWishList;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class AddToWishListAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    private final String sku;
    private final WishListInterface responseHandler;
    private final JSONObject jsonItem;
    private DBWishList wishItem;

    public AddToWishListAsyncTask(LoadWithProgressDialogInterface lwpdi, String SKU, WishListInterface responseHandler, LibraryItem book, List<DBGenre> genres, List<DBCategory> categories) {
        this.sku = SKU;
        this.responseHandler = responseHandler;
        // Built on the constructing thread before the task runs; the audiobook flag comes from the
        // item type.
        jsonItem = DBMedia.generateMediaJSON(book, (book.getItemType() == LibraryItem.ItemType.AUDIOBOOK), genres, categories);

        this.dialogWeakReference = new WeakReference<>(lwpdi);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // show loading dialog
        final LoadWithProgressDialogInterface lwpdi = this.dialogWeakReference.get();
        if (lwpdi != null) {
            lwpdi.showLoadingDataDialog(R.string.please_wait_, -1);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Server server = Server.getInstance();

        Boolean success = server.addBookToWishList(sku);
        // The local record is created and saved only after a successful server add, so on failure
        // wishItem stays null.
        if(success) {
            wishItem = new DBWishList();
            wishItem.setSku(sku);
            wishItem.setJson(jsonItem);
            // Runs on the background thread, so the local save does not block the UI.
            wishItem.update();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        final LoadWithProgressDialogInterface lwpdi = this.dialogWeakReference.get();
        if (lwpdi != null) {
            lwpdi.dismissLoadingDataDialog();
        }

        // AsyncTask makes wishItem, set in doInBackground, visible here; it is null when the add
        // failed.
        responseHandler.onAddToWishListFinished(result, sku, wishItem);
    }
}
