/*
 * Fetches recommendations for a book, identified by both SKU and media ID, on a background thread.
 * The list goes unchanged to the handler on the main thread, and no progress dialog is shown.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;

import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;

import java.util.List;

/**
 * Task to get list of recommendations.
 */
class LoadRecommendationsTask extends AsyncTask<Void,Void,List<DiscoveryItem>> {

    private String sku;
    private int mediaId;
    private BookAdditionalInfoInterface handler;

    LoadRecommendationsTask(String sku, int mediaId, BookAdditionalInfoInterface handler) {
        this.sku = sku;
        this.mediaId = mediaId;
        this.handler = handler;
    }

    @Override
    protected List<DiscoveryItem> doInBackground(Void... params) {
        return Server.getInstance().getRecommendationsForBook(sku, mediaId);
    }

    @Override
    protected void onPostExecute(List<DiscoveryItem> recommendedItems) {
        super.onPostExecute(recommendedItems);
        handler.onRecommendationsLoaded(recommendedItems);
    }
}
