/*
 * Base class for the app's popup windows, which listens for a bus event that closes all open
 * popups. On dismissal it clears the app-wide showing-popup flag, unregisters from the bus and
 * then calls the subclass hook onDismissCalled.
 */
package com.torvotro.bookshelf.utils;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.torvotro.bookshelf.events.v4.EvtCloseOpenedPopups;
import com.torvotro.bookshelf.settings.AppSettings;

import de.greenrobot.event.EventBus;

public abstract class BookshelfPopup extends PopupWindow implements PopupWindow.OnDismissListener
{
	/**
	 * Sets the showing-popup flag and hides the soft keyboard from the focused view, if there is
	 * one. The view-based constructor below does neither, although onDismiss still clears the
	 * flag.
	 */
	public BookshelfPopup(Activity activity)
	{
		super();
		AppSettings.getInstance().setShowingPopup(true);
		setOnDismissListener(this);

		if (activity != null) {

			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Each link in the chain to the window token is checked, because hiding the keyboard
			// needs a focused view that is attached to a window.
			if (imm != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}

		}

		registerForEvents();
	}

	public BookshelfPopup(View view, int width, int height)
	{
		super(view, width, height);
		setOnDismissListener(this);

		registerForEvents();
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDismiss()
	{
		AppSettings.getInstance().setShowingPopup(false);
		// The check keeps this safe when dismiss is triggered more than once.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		// Runs after unregistering, so the subclass hook gets no further close events.
		onDismissCalled();
	}

	// ------------------------------------------------------------------------------------------------------------------
	public abstract void onDismissCalled();

	// ------------------------------------------------------------------------------------------------------------------
	public void onEvent(EvtCloseOpenedPopups evt)
	{
		// Dismissing leads to onDismiss, which does the cleanup for this popup.
		dismiss();
	}

	// ------------------------------------------------------------------------------------------------------------------
	private void registerForEvents()
	{
		// Avoids registering the same popup with the bus twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
}
