/*
 * Opens MessageFragment in MainActivity4 through AbstractOpenedDocumentFactory under the tag
 * 'Message', and closes it the same way.
 */
package com.torvotro.bookshelf.documents.messages;

import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.events.v4.EvtShowStudyTools;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

public class MessageFragmentFactory {

    public static final String MESSAGE_FRAGMENT_TAG = "Message";

    /**
     *
     * @param msg opened msg
     */
    public static void showMessageFragment4(MainActivity4 mainActivity, DBMessage msg, int msgIndex) {

        MessageFragment fragment = MessageFragment.newInstance(msg, msgIndex);
        // Retaining the instance keeps the message and index across configuration changes, since
        // newInstance stores them only in fields.
        fragment.setRetainInstance(true);

        AbstractOpenedDocumentFactory.showNonDocumentFragment(mainActivity, fragment, MESSAGE_FRAGMENT_TAG);
    }

    /**
     * close msg fragment
     */
    public static void closeFragment(MainActivity4 mainActivity, MessageFragment f) {
        AbstractOpenedDocumentFactory.closeNonDocumentFragment(mainActivity, f);
        // Posted after the fragment is removed, on the default EventBus.
        EventBus.getDefault().post(new EvtShowStudyTools());
    }

}
