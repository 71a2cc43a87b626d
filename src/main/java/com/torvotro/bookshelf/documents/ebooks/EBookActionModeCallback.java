/*
 * Drives the contextual action bar that appears when text is selected in an e-book fragment. It
 * reads and updates selection state held on the host fragment: the start and end BLRs, the
 * selected annotation, the web view and the action mode. Each menu item is routed to highlight,
 * tag, note, link, quote, bookmark, copy, share, style or delete handling, and the action mode is
 * then finished. Link creation is a two-step process that uses the application-wide link creator.
 * The first run records where the link starts. The next run saves the link and redraws the
 * annotation views on both ends after short delays on the main looper.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLink;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.documents.quotes.AddEditQuoteDialogFragment;
import com.torvotro.bookshelf.events.v4.EvtCloseLinkCreationBar;
import com.torvotro.bookshelf.events.v4.EvtDeleteAnnotationAndLink;
import com.torvotro.bookshelf.events.v4.EvtOpenLinkCreationBar;
import com.torvotro.bookshelf.utils.EBookFragmentUtils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EBookActionModeCallback implements ActionMode.Callback {
    /**
     * Built once in the constructor and reused for every link action. Whether a run starts or
     * finishes a link depends on state held in BookshelfApp.getLinkCreator(), not in this
     * runnable.
     */
    private Runnable linkCreationRunnable = null;
    /**
     * Handles the confirmation shown before deleting a tagged annotation. Yes deletes the selected
     * annotation through the controller; No only dismisses the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    host.getController().deleteSelectedAnnotation();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };
    EBookFragment host;
    /**
     * The host fragment is both the source of all selection state and the place where the active
     * mode is stored.
     */
    EBookActionModeCallback(EBookFragment host) {
        this.host = host;
        linkCreationRunnable = createLinkCreationRunnable();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mActionMode, Menu menu) {
        MenuInflater inflater = mActionMode.getMenuInflater();
        // The menu resource comes from the host, so which items appear depends on the fragment's
        // mActionBarMenuId.
        inflater.inflate(host.mActionBarMenuId, menu);
        host.mActionMode = mActionMode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu is not changed after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.ebook_fragment_menu_highlight) {
            host.mSelectionView.createHighlight(host, true, null);
        } else if (id == R.id.ebook_fragment_menu_tags) {
            // The IDs of tags already on the selected annotation are passed to the dialog. With no
            // selected annotation the list stays empty, while the dialog still gets the annotation
            // found by the BLRs, which may be null.
            List<Integer> tagIDs = new ArrayList<>();

            if (host.mSelectionAnnotation != null) {
                for (DBTag tag : DBTag.tagsForAnnotation(host.mSelectionAnnotation.getId())) {
                    tagIDs.add(tag.getId());
                }
            }

            TagDialogFragment.newInstance(host,
                    DBAnnotation.findAnnotationByBLR(host.mSelectionStartBLR, host.mSelectionEndBLR), tagIDs,
                    host.mSelectionStartBLR, host.mSelectionEndBLR).show(
                    host.getFragmentManager(), "TagDialog");
        } else if (id == R.id.ebook_fragment_menu_add_note) {
            // The annotation is looked up again by the current BLRs, overwriting any earlier
            // selection annotation so the note attaches to exactly this range.
            host.mSelectionAnnotation = DBAnnotation.findAnnotationByBLR(host.mSelectionStartBLR, host.mSelectionEndBLR);

            // No annotation covers the range yet, so an unsaved one is built with the range, book
            // and document IDs, a random UUID as note ID and the book title as the note title.
            if (host.mSelectionAnnotation == null) {
                DBAnnotation useAnnotation = new DBAnnotation(true);
                useAnnotation.setStartBLR(host.mSelectionStartBLR);
                useAnnotation.setEndBLR(host.mSelectionEndBLR);
                useAnnotation.setBookID(host.mBook.getBookID());
                useAnnotation.setDocumentID(host.mDocument.getIdentifier());

                useAnnotation.setNoteID(UUID.randomUUID().toString());
                useAnnotation.setNoteTitle(host.mBook.getTitle());

                // The first runnable turns the selection into a highlight and clears the selection
                // 300 ms later on the main looper. The second runnable only clears the selection.
                NoteDialogFragment.newInstance(useAnnotation, null, new Runnable() {
                    @Override
                    public void run() {
                        host.mSelectionView.createHighlight(host, false, null);

                        Handler h = new Handler(Looper.getMainLooper());
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.getController().clearSelection();
                            }
                        }, 300);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        host.getController().clearSelection();
                    }
                }).show(host.getFragmentManager(), "NoteDialog");
            } else {
                // A null or empty note title is replaced by the book title before the existing
                // annotation is shown for editing.
                if (host.mSelectionAnnotation.getNoteTitle() == null || host.mSelectionAnnotation.getNoteTitle().length() == 0) {
                    host.mSelectionAnnotation.setNoteTitle(host.mBook.getTitle());
                }

                NoteDialogFragment.newInstance(host.mSelectionAnnotation, null, null, null).show(
                        host.getFragmentManager(), "NoteDialog");

                // For an existing annotation the selection is cleared right after the dialog is
                // shown, not through a dialog callback.
                host.getController().clearSelection();
            }
        } else if (id == R.id.ebook_fragment_menu_link) {
            DBAnnotation selectionAnnotation = null;
            // Without both BLRs no lookup is done, and the selection goes to the highlight branch
            // below.
            if(host.mSelectionStartBLR != null && host.mSelectionEndBLR != null) {
                selectionAnnotation = DBAnnotation.findAnnotationByBLR(host.mSelectionStartBLR, host.mSelectionEndBLR);
            }
            if(selectionAnnotation != null) {
                // A selection annotation already on the host is kept; the found annotation is used
                // only to fill an empty slot.
                if (host.mSelectionAnnotation == null) {
                    host.mSelectionAnnotation = selectionAnnotation;
                }
                linkCreationRunnable.run();
            } else {
                // No annotation exists for the range, so a highlight is created first and the link
                // runnable is handed to that call.
                host.mSelectionView.createHighlight(host, false, linkCreationRunnable);
            }
        } else if (id == R.id.ebook_fragment_menu_create_quote_from_highlight) {
            // A quote is offered only when the range has an annotation whose book can be found.
            // The form is prefilled with the author's first and last name, the title and the
            // highlighted text.
            DBAnnotation selectionAnnotation = DBAnnotation.findAnnotationByBLR(host.mSelectionStartBLR, host.mSelectionEndBLR);
            DBBook book = null;
            if(selectionAnnotation != null) {
                book = DBBook.findBookByBookID(selectionAnnotation.getBookID());

                if(book != null) {
                    AddEditQuoteDialogFragment f = AddEditQuoteDialogFragment.newInstance(host.getActivity(), null, null, null, null);
                    f.setDefaultValues(book.getFirstName(), book.getLastName(), book.getTitle(), selectionAnnotation.getHighlightContent());
                    f.show(host.getFragmentManager(), "QuoteDialog");
                }
            }
        } else if (id == R.id.ebook_fragment_menu_create_quote_from_selection) {
            // The selected text arrives in a callback. The dialog is created inside a post to the
            // main looper, and its content is taken from c.toString().
            host.mSelectionView.getSelectedTextBySelectedBLRs(host, null, c -> {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(() -> {
                    AddEditQuoteDialogFragment f = AddEditQuoteDialogFragment.newInstance(host.getActivity(), null, null, null, null);
                    f.setDefaultValues(host.mBook.getFirstName(), host.mBook.getLastName(), host.mBook.getTitle(),
                            c.toString());
                    f.show(host.getFragmentManager(), "QuoteDialog");
                });
            });
        } else if (id == R.id.ebook_fragment_menu_bookmark) {
            // The bookmark's horizontal position is derived from the selection X and the web view
            // width by calculateSelectionXOffsetNew; the Y position is used as is.
            host.bmHandler.createBookmark(false, host.mSelectionStartBLR, EBookFragmentUtils.calculateSelectionXOffsetNew(
                    host.getActivity(), host.mSelectionX, host.mBook, host.mWebView.getWidth()), host.mSelectionY);
            host.getController().clearSelection();
        } else if (id == R.id.ebook_fragment_menu_copy) {
            host.getController().copySelection();
            host.getController().clearSelection();
        } else if (id == R.id.ebook_fragment_menu_share) {
            host.getController().shareSelection();
            host.getController().clearSelection();
        } else if (id == R.id.ebook_fragment_menu_style) {
            host.getController().modifyHighlight();
        } else if (id == R.id.ebook_fragment_menu_trash) {
            // Nothing is deleted without a selected annotation. Tagged annotations need
            // confirmation through dialogClickListener first.
            if (host.mSelectionAnnotation != null) {
                int numberOfTagsForSelectedAnnotation = DBTag.tagsForAnnotation(host.mSelectionAnnotation.getId()).size();
                if ( numberOfTagsForSelectedAnnotation > 0) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
                    builder.setTitle(R.string.annotations_bookshelf);
                    builder.setMessage(R.string.del_high_warning)
                            .setPositiveButton(R.string.yes, dialogClickListener)
                            .setNegativeButton(R.string.no, dialogClickListener).show();

                } else if (host.mAnnotationsView != null && host.mSelectionAnnotation != null) {
                    // An annotation with links is not deleted here: an EvtDeleteAnnotationAndLink
                    // event is posted for a subscriber to handle. An annotation without links is
                    // deleted directly.
                    final List<DBLink> links = DBLink.findLinksForAnnotation(host.mSelectionAnnotation.getId());
                    if(links != null && !links.isEmpty()) {
                        EventBus.getDefault().post(new EvtDeleteAnnotationAndLink(host.mSelectionAnnotation));
                        host.getController().clearSelection();
                    } else {
                        host.getController().deleteSelectedAnnotation();
                    }
                }
            }
        }

        // Every path, including item IDs not matched above, finishes the mode. That triggers
        // onDestroyActionMode, which releases the host's reference and web view focus.
        mode.finish();
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing focus on the web view is wrapped in a try block, and any exception is only
        // printed.
        host.mActionMode = null;
        if (host != null && host.mWebView != null) {
            try {
                host.mWebView.clearFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first run records the start annotation and fragment, then opens the link bar. The second
     * run stores the end annotation, saves the link and updates views on both ends. Each branch of
     * the second run calls reset only after it has read the start fragment's views.
     */
    private Runnable createLinkCreationRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (BookshelfApp.getLinkCreator().getFromAnnotation() == null) {
                    /*
                        If there is no "from annotation", then we are just getting started in the link creation process.
                        This selected annotation will be the initial "from annotation".
                     */
                    BookshelfApp.getLinkCreator().setFromAnnotation(host.mSelectionAnnotation);
                    BookshelfApp.getLinkCreator().setFromDocumentFragment(host);

                    /*
                        Show the fixed link bar creation view
                     */

                    Handler h = new Handler(Looper.getMainLooper());
                    // After 300 ms the start annotation's point is computed for the link creator.
                    // The open-bar event is then posted and the selection cleared.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            host.mAnnotationsView.getPointForAnnotationBlrForLinkCreator(
                                    host.mWebView,
                                    BookshelfApp.getLinkCreator().getFromAnnotation(),
                                    host.mBook);
                            EventBus.getDefault().post(new EvtOpenLinkCreationBar());
                            host.getController().clearSelection();
                        }
                    }, 300);
                } else {
                    // Second time through, create the actual link
                    EventBus.getDefault().post(new EvtCloseLinkCreationBar());
                    // The end annotation must be set before createLink, since the saved link is
                    // built from both stored annotations.
                    BookshelfApp.getLinkCreator().setToAnnotation(host.mSelectionAnnotation);
                    BookshelfApp.getLinkCreator().createLink().saveLink();

                    Handler h = new Handler(Looper.getMainLooper());
                    // After 500 ms, on the UI thread, the end annotation's view is removed and
                    // rebuilt: first its tag or note marker, then its highlight, so it shows its
                    // new link.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            host.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    host.mAnnotationsView.deleteAnnotationView(
                                            BookshelfApp.getLinkCreator().getToAnnotation(),
                                            true,
                                            null
                                    );

                                    host.mAnnotationsView.handleTagOrNoteForAnnotation(host.mBook,
                                            BookshelfApp.getLinkCreator().getToAnnotation(),
                                            host.mWebView,
                                            true
                                            );

                                    AnnotationViewCoordinatesCalculator.getInstance().handleHighlightAnnotation(
                                            host.mAnnotationsView,
                                            BookshelfApp.getLinkCreator().getToAnnotation(),
                                            host.mWebView,
                                            true
                                    );
                                    // For scroll books the start fragment may differ from this
                                    // one. In that case the link view is drawn on the start
                                    // fragment 500 ms later.
                                    if (host.mBook.isScrollBook()) {
                                        if (BookshelfApp.getLinkCreator().getFromDocumentFragment() != host) {
                                            // The link starts in another fragment: draw the link view there after a delay
                                            h.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    BookshelfApp.getLinkCreator().createLinkViewOnLinkFromDocument(
                                                            BookshelfApp.getLinkCreator().getFromDocumentFragment().mAnnotationsView,
                                                            BookshelfApp.getLinkCreator().getFromDocumentFragment().mWebView);
                                                    BookshelfApp.getLinkCreator().reset();
                                                    host.getController().clearSelection();
                                                }
                                            }, 500);
                                        } else if (BookshelfApp.getLinkCreator().getFromDocumentFragmentDocumentIdentifier().equalsIgnoreCase(host.mDocument.getIdentifier())) {
                                            // The link is in the same document
                                            AnnotationButtonView fromBtn = BookshelfApp.getLinkCreator().getFromDocumentFragment().mAnnotationsView.getAnnotationButtonViewForAnnotation(BookshelfApp.getLinkCreator().getFromAnnotation());

                                            if (fromBtn != null) {
                                                fromBtn.reconsiderImageToShow();
                                                BookshelfApp.getLinkCreator().reset();
                                                host.getController().clearSelection();
                                            } else {
                                                h.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        BookshelfApp.getLinkCreator().createLinkViewOnLinkFromDocument(
                                                                BookshelfApp.getLinkCreator().getFromDocumentFragment().mAnnotationsView,
                                                                BookshelfApp.getLinkCreator().getFromDocumentFragment().mWebView);
                                                        BookshelfApp.getLinkCreator().reset();
                                                        if (host != null && host.getController() != null && host.mAnnotationsView != null) {
                                                            host.getController().clearSelection();
                                                        }
                                                    }
                                                }, 500);
                                            }
                                        } else {
                                            // Neither case matched, so the creator is reset and
                                            // the selection cleared with no start-side redraw.
                                            BookshelfApp.getLinkCreator().reset();
                                            host.getController().clearSelection();
                                        }
                                    } else {
                                        // Draw the link view on the originating document after a delay
                                        h.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // In page mode the start fragment is null-checked
                                                // before drawing, but reset and clearing the
                                                // selection always run.
                                                if (BookshelfApp.getLinkCreator().getFromDocumentFragment() != null) {
                                                    BookshelfApp.getLinkCreator().createLinkViewOnLinkFromDocument(BookshelfApp.getLinkCreator().getFromDocumentFragment().mAnnotationsView, BookshelfApp.getLinkCreator().getFromDocumentFragment().mWebView);
                                                }
                                                BookshelfApp.getLinkCreator().reset();
                                                host.getController().clearSelection();
                                            }
                                        }, 500);
                                    }
                                }
                            });
                        }
                    }, 500);
                }
            }
        };
    }
}
