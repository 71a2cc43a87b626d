package com.belvinix.bookshelf.v4;

import androidx.fragment.app.FragmentActivity;

/**
* Base Activity to be extended by main versions of MainActivity-V4.
*/
public abstract class BaseMainActivity extends FragmentActivity {

}
