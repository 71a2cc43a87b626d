/*
 * Loads cover images through a shared Picasso instance, trying the local cache first and going to
 * the network only when that fails. Each public method builds a request restricted to the cache
 * and tagged with a group, with the shared cover drawable as placeholder and error image. On
 * failure, its callback starts a second request with the network allowed. The Picasso singleton is
 * configured once in the static initializer. A synchronized set keeps cache-lookup targets
 * strongly reachable between the request and its callback.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvotro.bookshelf.utils.DBNetworkUtil;
import com.torvotro.bookshelf.utils.blur.StackBlurManager;
import com.torvotro.browse.data.ImageShape;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public final class MediaCoverProvider {

    // Picasso keeps targets only weakly, so cache-lookup targets are held here until they finish.
    private static final Set<Target> PENDING_TARGETS = Collections.synchronizedSet(new HashSet<Target>());

    static {
        // Runs on first use of the class, so the configured singleton is installed before any
        // method below calls Picasso.get().
        initializeHttpConnection(BookshelfApp.getAppContext());
    }

    /**
     * Picasso.setSingletonInstance throws IllegalStateException if a singleton already exists, so
     * this must run before other code in the process calls Picasso.get().
     */
    private static void initializeHttpConnection(Context context) {
        Picasso.Builder builder = new Picasso.Builder(context);
        // The second argument is the maximum disk cache size in bytes, so the HTTP cache has
        // effectively no size bound.
        builder.downloader(new OkHttp3Downloader(context, Integer.MAX_VALUE));
        Picasso built = builder.build();
        Picasso.setSingletonInstance(built);
    }

    /**
     * Delivers a cover bitmap to a caller-supplied Target. The cache is tried first through a
     * wrapper target; on a miss, the wrapper either reloads from the network straight into the
     * caller's target or, when offline, forwards the failure. A null or empty URL, or a null
     * target, returns at once without any callback.
     */
    public static void getCover(final Context context, final String imageURL, final Target target) {
        if (imageURL == null || imageURL.isEmpty() || target == null)
            return;

        //Load image from cache, if it is not available load from network
        Picasso.get()
                .load(imageURL)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .tag("default")
                .placeholder(R.drawable.cover)
                .error(R.drawable.cover)
                .into(new Target() {
                    {
                        // Registered in the instance initializer so the wrapper is held from the
                        // moment it is created. Both result callbacks remove it before forwarding,
                        // so finished wrappers do not pile up in the set.
                        PENDING_TARGETS.add(this);
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        PENDING_TARGETS.remove(this);
                        target.onBitmapLoaded(bitmap, from);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        PENDING_TARGETS.remove(this);
                        // Retries only when both connectivity checks pass; a getConnectivityStatus
                        // result of 0 counts as no connection.
                        if (BookshelfApp.isNetworkAvailable() && DBNetworkUtil.getConnectivityStatus(context) != 0) {
                            Picasso.get()
                                    .load(imageURL)
                                    .tag("default")
                                    .placeholder(R.drawable.cover)
                                    .error(R.drawable.cover)
                                    .into(target);
                        } else {
                            // Offline, the original cache failure and error drawable are passed to
                            // the caller unchanged.
                            target.onBitmapFailed(e, errorDrawable);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
    }

    /**
     * Shows a cover in an ImageView, from the cache first and then from the network. The tag
     * groups the requests, so all loads sharing a tag can be paused or cancelled together through
     * Picasso's tag methods.
     */
    public static void loadCoverIntoImageView(final ImageView imv, Object appComponent, final String coverDownloadUrl) {
        // Picasso rejects a null tag, so null falls back to the shared "default" group that the
        // other methods use.
        if (appComponent == null) appComponent = "default";
        // Copied into a final local because the anonymous callback can only capture effectively
        // final variables, and appComponent is reassigned above.
        final Object finalTagForLoading = appComponent;

        //Load image from cache, if it is not available load from network
        Picasso.get()
                .load(coverDownloadUrl)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .tag(appComponent)
                .placeholder(R.drawable.cover)
                .error(R.drawable.cover)
                .into(imv, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    // The retry drops NetworkPolicy.OFFLINE, so it may read from the cache or the
                    // network. If it also fails, the error drawable stays shown and nothing more
                    // is tried.
                    @Override
                    public void onError(Exception e) {
                        //Try Again
                        Picasso.get()
                                .load(coverDownloadUrl)
                                .tag(finalTagForLoading)
                                .placeholder(R.drawable.cover)
                                .error(R.drawable.cover)
                                .into(imv);
                    }
                });
    }

    /**
     * Follows the same cache-then-network flow as loadCoverIntoImageView. It adds an optional
     * shape transformation, applied to both attempts, and hides the title view once a cover is
     * displayed.
     */
    public static void loadCoverIntoImageViewForDiscovery(final ImageView imv, Object appComponent, final String coverDownloadUrl,
                                                          final TextView bookTitle, final ImageShape shape) {
        if (appComponent == null) appComponent = "default";
        final Object finalTagForLoading = appComponent;

        //Load image from cache, if it is not available load from network
        RequestCreator creator = Picasso.get()
                .load(coverDownloadUrl)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .tag(appComponent)
                .placeholder(R.drawable.cover)
                .error(R.drawable.cover);

        // A null shape, or any shape other than CIRCLE and ROUNDED_CORNERS, leaves the image
        // untransformed.
        if (shape != null) {
            if (shape == ImageShape.CIRCLE) {
                creator.transform(new CropCircleTransformation());
            } else if (shape == ImageShape.ROUNDED_CORNERS) {
                int radius = BookshelfApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.discover_book_round_radius);
                // Rounds the corners with the radius from resources and a margin of 0.
                creator.transform(new RoundedCornersTransformation(radius, 0));
            }
        }

        creator.into(imv, new Callback() {
            @Override
            public void onSuccess() {
                // The title view is optional. It is hidden only after a cover is shown, so it
                // stays visible while the placeholder or error image is displayed.
                if (bookTitle != null) {
                    bookTitle.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {
                //Try Again
                RequestCreator requestCreator = Picasso.get()
                        .load(coverDownloadUrl)
                        .tag(finalTagForLoading)
                        .placeholder(R.drawable.cover)
                        .error(R.drawable.cover);
                // The shape is applied again because the retry is a new request and does not carry
                // over the first request's transformations.
                if (shape != null) {
                    if (shape == ImageShape.CIRCLE) {
                        requestCreator.transform(new CropCircleTransformation());
                    } else if (shape == ImageShape.ROUNDED_CORNERS) {
                        int radius = BookshelfApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.discover_book_round_radius);
                        requestCreator.transform(new RoundedCornersTransformation(radius, 0));
                    }
                }

                requestCreator.into(imv, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (bookTitle != null) {
                            bookTitle.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
        });
    }

    /**
     * Loads a cover into the given ImageView, from the cache first and then without the offline
     * restriction. After each successful load it builds a StackBlurManager over the displayed
     * bitmap and calls process(50).
     */
    public static void setAudioBookFragmentCover(final String url, final ImageView imageView) {
        //Load image from cache, if it is not available load from network
        Picasso.get()
                .load(url)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .tag("default")
                .placeholder(R.drawable.cover)
                .error(R.drawable.cover)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Picasso's drawable for a loaded image is a BitmapDrawable subclass, so
                        // this cast holds inside onSuccess.
                        StackBlurManager stackBlurManager = new StackBlurManager(((BitmapDrawable) imageView.getDrawable()).getBitmap());
                        stackBlurManager.process(50);
                    }

                    @Override
                    public void onError(Exception e) {
                        //Try Again
                        Picasso.get()
                                .load(url)
                                .tag("default")
                                .placeholder(R.drawable.cover)
                                .error(R.drawable.cover)
                                .into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        StackBlurManager stackBlurManager = new StackBlurManager(((BitmapDrawable) imageView.getDrawable()).getBitmap());
                                        stackBlurManager.process(50);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                    }
                                });
                    }
                });
    }

    /**
     * Warms the cache for a cover without displaying it. The first fetch is restricted to the
     * cache; if it fails, a second fetch with the network allowed runs once, with no callback.
     */
    public static void preLoadCoverIntoImageViewForDiscovery(Object appComponent, final String coverDownloadUrl) {
        if (appComponent == null) appComponent = "default";
        final Object finalTagForLoading = appComponent;

        //Download only
        Picasso.get()
                .load(coverDownloadUrl)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .tag(appComponent)
                .fetch(new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        //Try Again
                        Picasso.get()
                                .load(coverDownloadUrl)
                                .tag(finalTagForLoading)
                                .fetch();
                    }
                });
    }

}
