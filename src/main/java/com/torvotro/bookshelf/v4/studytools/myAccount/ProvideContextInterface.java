/*
 * Declares a single accessor that supplies the app's MainActivity4 instance.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import com.belvinix.bookshelf.v4.MainActivity4;

interface ProvideContextInterface {
    MainActivity4 getMainActivity();
}
