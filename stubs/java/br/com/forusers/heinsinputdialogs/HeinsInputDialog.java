/*
 * Stand-in for the heinsinputdialogs library (br.com.forusers, served only by JitPack, not by Maven Central):
 * an AlertDialog with one EditText. Only the members the app calls.
 */
package br.com.forusers.heinsinputdialogs;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import br.com.forusers.heinsinputdialogs.interfaces.OnInputStringListener;

public class HeinsInputDialog {

    private final Context context;
    private final EditText input;
    private OnInputStringListener listener;
    private int title;

    public HeinsInputDialog(Context context) {
        this.context = context;
        this.input = new EditText(context);
    }

    public HeinsInputDialog setPositiveButton(OnInputStringListener listener) {
        this.listener = listener;
        return this;
    }

    public HeinsInputDialog setTitle(int titleRes) {
        this.title = titleRes;
        return this;
    }

    public HeinsInputDialog setHint(int hintRes) {
        input.setHint(hintRes);
        return this;
    }

    public AlertDialog show() {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (listener == null || !listener.onInputString(dialog, input.getText().toString())) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
