/*
 * Inflates the second post-login page layout without attaching it to the container, because the
 * pager adds the returned view itself.
 */
package com.torvotro.bookshelf.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belvinix.bookshelf.R;

public class PostLoginScreen2 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.post_login_screen_two, container, false);
		
		return view;
    }

}
