/*
 * Callbacks a screen implements so load tasks can show and dismiss progress dialogs.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

public interface LoadWithProgressDialogInterface {

    void showLoadingDataDialog(String title, String message);

    void showLoadingDataDialog(int message, int progress);

    void dismissLoadingDataDialog();

}
