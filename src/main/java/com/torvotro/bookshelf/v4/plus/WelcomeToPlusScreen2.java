/*
 * Second welcome page, whose get-started button closes the host activity and so ends the whole
 * welcome flow.
 */
package com.torvotro.bookshelf.v4.plus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belvinix.bookshelf.R;

public class WelcomeToPlusScreen2 extends Fragment implements  View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.welcome_to_lus_screen_two, container, false);
        // The fragment itself is the button's listener; onClick dispatches on the clicked view's
        // id.
        view.findViewById(R.id.get_started).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.get_started:
                // Finishing the activity, rather than removing this fragment, dismisses the whole
                // pager at once.
                getActivity().finish();
                break;
        }
    }
}
