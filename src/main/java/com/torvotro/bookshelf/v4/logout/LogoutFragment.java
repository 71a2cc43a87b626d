/*
 * Shows a logout screen and delays the actual logout until background work has finished. On view
 * creation a runnable is posted to a handler. Each run checks the Server's e-book, annotation and
 * quote sync flags, the download executor's count and the index manager, and re-posts itself one
 * second later while any of them is busy. Once all are idle it posts EvtLogOutUser(false) on the
 * default EventBus and stops.
 */
package com.torvotro.bookshelf.v4.logout;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.download.DownloadEBookExecutorService;
import com.torvotro.bookshelf.events.v4.EvtLogOutUser;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

public class LogoutFragment extends Fragment {

    private Handler logoutHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v4_fragment_logout, container, false);

        // Created without a looper argument, so it runs on the thread that calls onCreateView,
        // which for fragments is the main thread.
        logoutHandler = new Handler();

        Runnable runnable = new Runnable() {
            public void run() {
                if( Server.getInstance().isInEBookSync()
                        || Server.getInstance().ismInAnnotationSync()
                        || DownloadEBookExecutorService.getInstance().downloadCount() != 0
                        || Server.getInstance().getQuoteSyncActive()
                        || IndexManager.isIndexingInProgress()){

                    logoutHandler.postDelayed(this, 1000);
                }
                else{
                    EventBus.getDefault().post(new EvtLogOutUser(false));
                }
            }
        };
        logoutHandler.post(runnable);

        return view;
    }

    @Override
    public void onDestroyView() {
        // A null token removes every pending run and stops the poll; without it the runnable would
        // keep re-posting itself after the view is gone.
        logoutHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
