package com.torvotro.bookshelf.documents.audio;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2;
import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.EvtAppToggleStudyTools;
import com.torvotro.bookshelf.events.EvtEBookDocumentMakeCurrent;
import com.torvotro.bookshelf.events.EvtGoToAudioBookmark;
import com.torvotro.bookshelf.events.audioevents.EvtStopAudioPlayer;
import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class AudioBookFragmentFactory {
	private static final String AUDIO_BOOK_FRAGMENT_TAG = "AudioBook";

	/** Shows the audio playback fragment, or if the fragment is already open,
	 * brings it to the front.
	 * @param act The MainActivity4 reference
	 * @param mediaId The mediaId of the audio book we want to show
	 * @param evt Optional bookmark to start playback from
	 */
	public static void showAudioBookFragment4(MainActivity4 act, int mediaId, EvtGoToAudioBookmark evt) {
		// First, check to see if a view exists already
		AudioBooksFragment fragment = null;

		// Scans every registered document; if several audio fragments share this mediaId, the last
		// one found is used.
		for(int i  = 0; i < DocumentRegistry.getInstance().getDocumentCount(); ++i) {
			Fragment f = DocumentRegistry.getInstance().getDocuments().get(i);
			if(f instanceof AudioBooksFragment) {

				AudioBooksFragment abf = (AudioBooksFragment) f;
				if (abf.getMediaId() == mediaId) {
					fragment = abf;
				}
			}
		}

		// Stops current playback before either branch below moves to the bookmark.
		if(evt != null) {
			EventBus.getDefault().post(new EvtStopAudioPlayer());
		}



		// If it hasn't been opened, create a new one and open it.
		if (fragment == null) {
			// Create the new Audio Book Fragment
			fragment = new AudioBooksFragment();
			// Set the media ID in the bundle arguments as an argument
			Bundle args = new Bundle();
			args.putInt("mediaId", mediaId);
			fragment.setArguments(args);
			if(evt != null) {
				fragment.startFromBookmark(evt.bookmark);
			}

			AbstractOpenedDocumentFactory.showFragment4(act, fragment, AUDIO_BOOK_FRAGMENT_TAG);
		} else {
			if(evt != null) {
				fragment.startFromBookmark(evt.bookmark);
			}
			// Make the existing fragment the current document
			EventBus.getDefault().post(new EvtEBookDocumentMakeCurrent(fragment));
		}
	}

	/** Restores an audio book fragment from the saved document data
	 * @param act Main Activity reference
	 * @param data The frag data
	 * @param show Whether the doc should be shown
	 */
	public static void restoreAudioBookFragment(MainActivity4 act, JSONObject data, boolean show) {
		Fragment fragment;
		FragmentTransaction ft;

		// Create the audio book fragment
		fragment = new AudioBooksFragment();
		// retain across orientation change
		fragment.setRetainInstance(true);

		// Restore the data to the fragment
		((AudioBooksFragment) fragment).restoreFragmentData(data);

		// Add the fragment to the activity.
		ft = act.getSupportFragmentManager().beginTransaction();
		// Registered before the transaction commits, so the registry already lists it when
		// setCurrentDocument runs below.
		DocumentRegistry.getInstance().addDocument((AudioBooksFragment) fragment);
		ft.add(R.id.document_container, fragment, AUDIO_BOOK_FRAGMENT_TAG);
		// A restored document stays hidden while the navigation screen is up, even when show is
		// true; it is then only marked current.
		if (!show || AppSettings.getInstance().isShowingNavigation()) {
			ft.hide(fragment);
		}
		if (show) {
			DocumentRegistry.getInstance().setCurrentDocument((AudioBooksFragment) fragment);
			act.setCurrentFragment((AudioBooksFragment) fragment);
		}
		// Allows state loss so restoring after the activity has saved its state does not throw;
		// the add may then be lost if the activity is recreated.
		ft.commitAllowingStateLoss();
	}

	/** Callback for when a document which has changed should be updated */
	public static boolean updateAudioDocument(DBOpenedDocuments_v2 document, int mediaID) {
		// Get the media ID from the stored document data
		JSONObject dbJson = document.getDocumentData();
		// Only a document whose stored data names the same media is rewritten.
		int appMediaID = AudioBooksFragment.getMediaIdFromData(dbJson);
		// Compare the two
		if (mediaID == appMediaID) {
			// update 
			JSONObject updatedData = AudioBooksFragment.getDocumentDataForUpdate(mediaID);
			document.setDocumentData(updatedData);
			// A failed save is only printed; a matching document still returns true.
			try {
				document.update();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}

	/** Closes an audio fragment, removes it from the registry and hides the study tools.
	 * @param activity The main activity reference
	 * @param fragment Audio fragment to remove
	 */
	public static void closeAudioFragmentAndShowNavigationBar(MainActivity4 activity, Fragment fragment) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.hide(fragment);
		ft.remove(fragment);
		// Plain commit throws if the activity has already saved its state, so call this only while
		// the activity is active.
		ft.commit();
		// Removed from the registry list directly, without changing the current document.
		DocumentRegistry.getInstance().getDocuments().remove(fragment);
		EventBus.getDefault().post(new EvtAppToggleStudyTools(false));
	}
}
