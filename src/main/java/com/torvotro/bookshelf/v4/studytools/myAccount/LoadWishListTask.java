/*
 * Loads the wish list in the background with a loading dialog around the work. When the network is
 * available, the server's list is parsed and the local DBWishList rows are replaced with the
 * parsed items. Offline, the stored rows are parsed instead. The result goes to loadingHandler
 * only if the activity is still reachable.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.app.Activity;
import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBWishList;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoadWishListTask extends AsyncTask<Object, Object, List<DiscoveryItem>> {

    /**
     * Both weak references point to the same activity, which serves both as the liveness check and
     * as the dialog handler.
     */
    private WeakReference<Activity> activityWeakReference;
    /**
     * Held strongly, unlike the activity, and called from onPostExecute on the UI thread.
     */
    private WishListLoadInterface loadingHandler;
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    public LoadWishListTask(final MainActivity4 activity, WishListLoadInterface loadingHandler) {

        this.activityWeakReference = new WeakReference<Activity>(activity);
        this.loadingHandler = loadingHandler;
        this.dialogWeakReference = new WeakReference<LoadWithProgressDialogInterface>(activity);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        LoadWithProgressDialogInterface dialogHandler = dialogWeakReference.get();
        if (dialogHandler != null) {
            dialogHandler.showLoadingDataDialog(R.string.loading_data, -1);
        }

    }

    @Override
    protected List<DiscoveryItem> doInBackground(Object... objects) {

        List<DiscoveryItem> items;
        if (BookshelfApp.isNetworkAvailable()) {

            items = WishListParser.getItems(Server.getInstance().getWishList());
            // A null parse result leaves the stored rows untouched and delivers an empty list.
            if (items == null) {

                items = new ArrayList<DiscoveryItem>();

            } else {

                // Any non-null result, even an empty one, clears the stored list first, and each
                // item is then saved with its SKU and media JSON.
                DBWishList.removeAll();

                for (DiscoveryItem item : items) {
                    DBWishList dbWishList = new DBWishList();
                    dbWishList.setSku(item.getSku());
                    dbWishList.setJson(item.getMediaItemJSON());
                    dbWishList.update();
                }

            }
        } else {
            // Offline, the list comes from the rows saved by the last successful online load.
            items = WishListParser.getItemsFromDB(DBWishList.getAll());
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<DiscoveryItem> discoveryBooks) {
        super.onPostExecute(discoveryBooks);

        LoadWithProgressDialogInterface dialogHandler = dialogWeakReference.get();
        if (dialogHandler != null) {
            dialogHandler.dismissLoadingDataDialog();
        }

        Activity activity = activityWeakReference.get();

        // make sure it's still running the app
        if (activity != null) {

            loadingHandler.onLoadFinished(discoveryBooks);

        }
    }

}
