/*
 * First page of the welcome pager, a static page that only inflates its layout.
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

public class WelcomeToPlusScreen1 extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view to its container itself.
        return inflater.inflate(R.layout.welcom_to_plus_screen_one, container, false);
    }
}
