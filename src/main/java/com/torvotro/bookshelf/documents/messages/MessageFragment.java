/*
 * Shows one message from the list returned by DBMessage.getAllMessages() in a WebView, with its
 * title, date, a position counter and previous/next buttons. newInstance keeps the message and its
 * index on the instance. onCreateView binds the views and then calls setFragmentData to fill them;
 * setFragmentData writes to those views, so it only works after they are bound. Navigation and
 * deletion do not change this fragment directly: they post EvtOpenMessageDocument or
 * EvtDeleteMessage on the default EventBus. MessagesWebViewClient routes links tapped in the
 * message either to scripture events or to an external ACTION_VIEW intent.
 */
package com.torvotro.bookshelf.documents.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.events.EvtDeleteMessage;
import com.torvotro.bookshelf.events.EvtOpenMessageDocument;
import com.torvotro.bookshelf.events.EvtOpenScripturesLinksFromMessage;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageFragment extends Fragment implements View.OnClickListener {

    /**
     * Stylesheet linked at the top of every message body before it is loaded into the WebView.
     */
    private static final String CSS_MESSAGE_FILE = "file:///android_asset/Messages.css";
    private static final String MIME = "text/html";
    private static final String ENCODING = "utf-8";
    private DBMessage message;
    private StringBuilder messageDocumentContent;
    private TextView mMessageTitleView;
    private TextView mMessageDateView;
    private TextView mMessageTextTopBar;
    private WebView mWebView;
    private ImageButton mNavForward;
    private ImageButton mNavBack;
    /**
     * Zero-based position of the message in DBMessage.getAllMessages(); it drives the counter text
     * and which navigation buttons are enabled.
     */
    private int messageIndex;

    public MessageFragment() {

    }

    /**
     * Stores the message and index in plain fields rather than in an arguments bundle, so they
     * last only as long as this instance does. msg must be non-null here because its body is read
     * at once. The body copy made here is replaced by setFragmentData.
     */
    public static MessageFragment newInstance(DBMessage msg, int msgIndex) {
        MessageFragment fragment = new MessageFragment();
        fragment.message = msg;
        fragment.messageIndex = msgIndex;
        fragment.messageDocumentContent = new StringBuilder(fragment.message.getMessageBody());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        mMessageTitleView = (TextView) rootView.findViewById(R.id.tv_message_title);
        mMessageDateView = (TextView) rootView.findViewById(R.id.tv_message_date);

        rootView.findViewById(R.id.studyToolsButton).setOnClickListener(this);
        rootView.findViewById(R.id.docDeleteButton).setOnClickListener(this);

        mWebView = (WebView) rootView.findViewById(R.id.webView_messages);
        mMessageTextTopBar = (TextView) rootView.findViewById(R.id.message_text_top_bar);

        mNavForward = (ImageButton) rootView.findViewById(R.id.docNextMessage);
        mNavForward.setOnClickListener(this);

        mNavBack = (ImageButton) rootView.findViewById(R.id.docPrevMessage);
        mNavBack.setOnClickListener(this);

        TextView deleteAll = (TextView) rootView.findViewById(R.id.deleteAllView);
        deleteAll.setOnClickListener(this);
        setFragmentData(this.message, this.messageIndex);
        return rootView;
    }


    /**
     * Stores the message and its index, then fills the views with the message's data
     *
     * @param msg          - message to show
     * @param messageIndex - position of the message among all messages
     */
    public void setFragmentData(DBMessage msg, int messageIndex) {
        setMessage(msg);
        setMessageIndex(messageIndex);
        if (msg != null) {
            // The content is rebuilt from the raw body on each call, so the stylesheet link is
            // prepended exactly once even when the same fragment is filled again.
            messageDocumentContent = new StringBuilder(msg.getMessageBody());
            messageDocumentContent.insert(
                    0,
                    String.format(
                            "<link type=\"text/css\" href=\"%s\" rel=\"stylesheet\" />",
                            CSS_MESSAGE_FILE
                    )
            );

            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());

            // The counter is one-based: index 0 among 5 messages passes 1 and 5 to the format
            // string.
            mMessageTextTopBar.setText(String.format(Locale.US, getString(R.string.message_fragment_text_format), (messageIndex + 1), DBMessage.getAllMessages().size()));
            mMessageTitleView.setText(msg.getTitle());
            mMessageDateView.setText(dateFormat.format(msg.getDate()));
            // The custom client lets link taps be intercepted instead of being loaded inside the
            // WebView.
            mWebView.setWebViewClient(new MessagesWebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.getSettings();
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setUseWideViewPort(false);
            // Let's display the document
            mWebView.loadDataWithBaseURL(null, this.messageDocumentContent.toString(), MIME, ENCODING, null);

            // With only one message both buttons end up disabled, because index 0 is also the last
            // index.
            if (messageIndex == 0) {
                //we are on the first index therefore disable the user from going previous
                mNavBack.setEnabled(false);
            } else {
                mNavBack.setEnabled(true);
            }
            if (messageIndex == (DBMessage.getAllMessages().size() - 1)) {
                //we are on the last index therefore disable the user from going forward
                mNavForward.setEnabled(false);
            } else {
                mNavForward.setEnabled(true);
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.studyToolsButton) {
            onCloseButtonPressed();

        } else if (id == R.id.docDeleteButton) {
            showDeleteMessageDialog(this.message, this.messageIndex);

        } else if (id == R.id.docNextMessage) {
            // These bounds checks keep nextPage and previousPage from reading outside the list.
            // For example, at the last index, index+1 equals the size and nothing happens.
            if ((this.messageIndex + 1) < DBMessage.getAllMessages().size()) {
                nextPage();
            }

        } else if (id == R.id.docPrevMessage) {
            if ((this.messageIndex - 1) >= 0) {
                previousPage();
            }

        }
    }

    public void onCloseButtonPressed() {
        // close the fragment
        MessageFragmentFactory.closeFragment((MainActivity4) this.getActivity(), this);
    }

    public DBMessage getMessage() {
        return message;
    }

    public void setMessage(DBMessage message) {
        this.message = message;
    }

    public void setMessageIndex(int messageIndex) {
        this.messageIndex = messageIndex;
    }

    public void setMessageDocumentContent(StringBuilder messageDocumentContent) {
        this.messageDocumentContent = messageDocumentContent;
    }

    /**
     * Marks the next message as read if needed and opens it
     */
    private void nextPage() {
        // Status 0 counts as unread, so the neighbour is marked READ and flagged EDIT for sync
        // before update(). A failing update is only printed, and the open event is still posted.
        // This fragment's own messageIndex is not changed; the event carries index+1.
        message = DBMessage.getAllMessages().get(this.messageIndex + 1);
        if (message.getMessageStatus() == 0) {
            message.setMessageStatus(DBMessage.MessageStatus.READ.getValue());
            message.setMetadataUpdate(GenericSyncStatusCode.EDIT);
            try {
                message.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EventBus.getDefault().post(new EvtOpenMessageDocument(this.getActivity(), message, this.messageIndex + 1));
    }

    /**
     * Marks the previous message as read if needed and opens it
     */
    private void previousPage() {
        // Same steps as nextPage, for the neighbour at index-1.
        message = DBMessage.getAllMessages().get(this.messageIndex - 1);
        if (message.getMessageStatus() == 0) {
            message.setMessageStatus(DBMessage.MessageStatus.READ.getValue());
            message.setMetadataUpdate(GenericSyncStatusCode.EDIT);
            try {
                message.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EventBus.getDefault().post(new EvtOpenMessageDocument(this.getActivity(), message, this.messageIndex - 1));
    }

    /**
     * @param msgId - The msg to delete
     * @param index - The msg's index
     */
    private void showDeleteMessageDialog(final DBMessage msgId, final int index) {
        // The dialog cannot be cancelled by tapping outside it, so it closes only through No or
        // Yes. Yes posts EvtDeleteMessage with the message and index captured when the dialog
        // opened.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.delete_message_popup_title);
        builder.setMessage(R.string.delete_message_popup_text);
        builder.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    EvtDeleteMessage evt = new EvtDeleteMessage(msgId, index);
                    EventBus.getDefault().post(evt);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Handles every link loaded from the message. Returning true stops the WebView from loading
     * the URL itself. The archived-scriptures case returns false, which lets the WebView load it.
     */
    private class MessagesWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String scriptureUrl = null;
            // check if it's scriptures link
            if (url.contains("scriptures:")) {
                // The first 12 characters of the URL are dropped and the rest is split on '/'. A
                // remainder of 'a/b/3-5' gives [a, b, 3-5]; any segments after the third are
                // ignored.
                String[] s = url.substring(12).split("\\/");

                String html5HRef;
                // One segment maps to 'a.html', and two or more map to 'a/b.html'. Only a third
                // segment supplies the verse part.
                if (s.length == 1) {
                    html5HRef = String.format("%s.html", s[0]);
                } else {
                    if (s.length == 2) {
                        html5HRef = String.format("%s/%s.html", s[0], s[1]);

                    } else {
                        html5HRef = String.format("%s/%s.html", s[0], s[1]);

                        scriptureUrl = s[2];
                    }
                }

                // The target document is always looked up in the book with id SCRIPTURES_ID_EN. If
                // that book is archived, a toast is shown instead of posting anything.
                DBBook book = DBBook.findBookByBookID(DBBook.SCRIPTURES_ID_EN);
                if (book.isArchived()) {
                    Toast.makeText(MessageFragment.this.getActivity(), R.string.scriptures_not_downloaded, Toast.LENGTH_LONG).show();
                    return false;
                }
                DBDocument document = DBDocument.findDocumentByHRefInBook(book.getBookID(), html5HRef);
                // When there is no third segment (or it is empty), nothing is posted and the link
                // is simply consumed.
                if (scriptureUrl != null && scriptureUrl.length() != 0) {
                    // A comma list such as '3,5,7' becomes [3, 5, 7] and is posted with the flag
                    // true.
                    if (scriptureUrl.contains(",")) {
                        String[] urlsArr = scriptureUrl.split(",");
                        EventBus.getDefault().post(new EvtOpenScripturesLinksFromMessage(document, urlsArr, true));
                    } else if (scriptureUrl.contains("-")) {
                        // A dash pair such as '3-5' becomes a two-element range, and each end is
                        // cut at a double quote, so '5"x' becomes '5'.
                        String[] urlsArr = scriptureUrl.split("-");
                        if (urlsArr[0] != null && urlsArr[0].contains("\"")) {
                            urlsArr[0] = urlsArr[0].split("\"")[0];
                        }
                        if (urlsArr[1] != null && urlsArr[1].contains("\"")) {
                            urlsArr[1] = urlsArr[1].split("\"")[0];
                        }

                        EventBus.getDefault().post(new EvtOpenScripturesLinksFromMessage(document, urlsArr, false));
                    } else {
                        // A single value such as '3' is posted as the range [3, 0], after the same
                        // cut at a double quote.
                        String[] range = new String[2];
                        if (scriptureUrl != null && scriptureUrl.contains("\"")) {
                            scriptureUrl = scriptureUrl.split("\"")[0];
                        }
                        range[0] = scriptureUrl;
                        range[1] = "0";
                        EventBus.getDefault().post(new EvtOpenScripturesLinksFromMessage(document, range, false));

                    }
                }
            } else {
                try {
                    // Any link that is not a scripture link is handed to the system as an
                    // ACTION_VIEW intent.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MessageFragment.this.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();

                    String httpLinks = null;
                    if (url.length() > 4) {
                        int linkStart = url.indexOf("http");
                        int linkEnd = url.indexOf("&");
                        if (linkStart >= 0 && linkEnd > linkStart) {
                            httpLinks = url.substring(linkStart, linkEnd);
                        }
                    }

                    if (httpLinks != null && !httpLinks.trim().equals("")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(httpLinks));
                        MessageFragment.this.startActivity(i);
                    }
                }
            }
            return true;
        }
    }
}
