/*
 * Shows the last post-login page, whose continue button leaves the info pages for the main screen.
 * The fragment itself listens for clicks and acts only on that button's id.
 */
package com.torvotro.bookshelf.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

public class PostLoginScreen4 extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.post_login_screen_four, container, false);

		view.findViewById(R.id.continue_to_main).setOnClickListener(this);

		return view;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.continue_to_main:
				// Starts the main screen as a new task and then finishes the hosting activity, so
				// pressing back does not return to these info pages.
				Intent intent = new Intent(getActivity(), MainActivity4.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);
				getActivity().finish();
				break;
		}
	}
}
