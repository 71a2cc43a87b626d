/*
 * Shows a diagnostic alert with two lines, one for server quotes and one for user-created quotes.
 * Each line compares the size of an id list kept in AppSettings with the matching row count from
 * DBQuote. The alert is titled with the account email from AppSettings.
 */
package com.torvotro.bookshelf.v4.studytools.quotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class ValidateQuotesCountDialog {
    /**
     * Posts to the main looper so callers on any thread can use it; the database counts then run
     * on the main thread inside the task.
     */
    public static void show(final Activity activity) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                final AppSettings appSettings = AppSettings.getInstance();
                List<String> validations = new ArrayList<>();
                int numberOfServerQuotes = DBQuote.findServerQuotesCount();
                int numberOfUserCreatedQuotes = DBQuote.findUserCreatedQuotesCount();
                // server quotes
                String textOfServerQuotes = "Server quotes: total count = " + appSettings.getQuoteServerIdsList().size() + "  saved in DB = " + numberOfServerQuotes;
                // user created quotes
                String textOfUserCreatedQuotes = "User created quotes: total count = " + appSettings.getQuoteUserIdsList().size() + "  saved in DB = " + numberOfUserCreatedQuotes;
                // add strings and show alert
                validations.add(textOfServerQuotes);
                validations.add(textOfUserCreatedQuotes);
                // Sized to the list's two entries so toArray fills this array rather than
                // allocating a new one.
                String[] list = new String[validations.size()];
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Records for " + appSettings.getEmail());
                // No click listener is set, so the items only display the counts.
                builder.setItems(validations.toArray(list), null);
                AlertDialog alert = builder.create();
                ListView listView = alert.getListView();
                listView.setDivider(new ColorDrawable(Color.GRAY));
                listView.setDividerHeight(3);
                // The alert shows only when an activity exists and is not finishing.
                if (activity != null && !activity.isFinishing()) {
                    alert.show();
                }
            }
        });
    }
}
