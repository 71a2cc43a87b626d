/*
 * Shows an annotation's marker in an e-book as an image view whose icon reflects whether the
 * annotation has tags, a note and links, and routes taps on it to note, tag and link actions. The
 * constructor loads the tags, caches three flags through the private has* queries and picks an
 * icon. reconsiderImageToShow repeats all of that after an edit, while refreshState only
 * recomputes the flags from the tag list already loaded. The combination predicates and the tap
 * handler read the cached flags, so they reflect the last refresh. Link actions leave the view as
 * EventBus events, and note and tag edits open dialog fragments on the host's fragment manager.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBLink;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.events.EvtOpenBookFromAnnotation;
import com.torvotro.bookshelf.events.v4.EvtDeleteAnnotationAndLink;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bound to one annotation for its whole life. The three boolean fields are snapshots of database
 * state, taken when the view is built or when refreshState, checkHasNoteOnly or
 * reconsiderImageToShow runs, not live queries.
 */
public class AnnotationButtonView extends AppCompatImageView {
    private DBAnnotation annotation;
    private Context context;
    /**
     * Tags loaded for the annotation's id. hasTags and the icon choice both read this list, so it
     * must be loaded before either of them runs.
     */
    private List<DBTag> annotationTags;
    boolean annotationHasLink;
    boolean annotationHasNote;
    boolean annotationHasTags;

    public DBAnnotation getAnnotation() {
        return annotation;
    }

    /**
     * The annotation must be non-null here, because its id is read at once. The order matters:
     * tags are loaded before refreshState, since hasTags reads them, and the flags are set before
     * considerImageToShow, since the icon is chosen from them.
     */
    public AnnotationButtonView(Context context, DBAnnotation annotation) {
        super(context);
        this.context = context;
        this.annotation = annotation;
        annotationTags = DBTag.tagsForAnnotation(annotation.getId());
        this.refreshState();
        considerImageToShow();
    }

    /**
     * True only when the cached tag list has at least one entry. A null list counts as no tags.
     */
    private boolean hasTags() {
        if (annotation != null) {
            if (annotationTags != null && !annotationTags.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty note string counts as no note, the same as a null one.
     */
    private boolean hasNote() {
        if (annotation != null && annotation.getNoteText() != null && annotation.getNoteText().length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the annotation has at least one outgoing link or at least one link pointing to it.
     * Outgoing links are checked first, so the second query runs only when there are none. Each
     * call hits the database, which is why callers cache the result in annotationHasLink.
     */
    private boolean hasLinks() {
        if (annotation != null) {
            List<DBLink> linksForMe = DBLink.findLinksForAnnotation(annotation.getId());
            if (!linksForMe.isEmpty()) {
                return true;
            }
        } else {
            return false;
        }

        if (annotation != null) {
            List<DBLink> linksToMe = DBLink.getLinksThatPointToThisAnnotation(annotation);
            if (!linksToMe.isEmpty()) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * The combination predicates below read only the cached flags. The three two-flag "Only"
     * variants exclude the case where all three flags are set, so at most one of the four
     * multi-flag predicates is true at a time.
     */
    public boolean hasTagsHasNoteHasLink() {
        if (annotationHasTags && annotationHasNote && annotationHasLink) {
            return true;
        }
        return false;
    }

    /**
     * Example: tags and note but no link gives true here and false from hasTagsHasNoteHasLink.
     */
    public boolean hasTagsHasNoteOnly() {
        if (!hasTagsHasNoteHasLink() && annotationHasTags && annotationHasNote) {
            return true;
        }
        return false;
    }

    public boolean hasTagsHasLinkOnly() {
        if (!hasTagsHasNoteHasLink() && annotationHasTags && annotationHasLink) {
            return true;
        }
        return false;
    }

    public boolean hasNoteHasLinkOnly() {
        if (!hasTagsHasNoteHasLink() && annotationHasNote && annotationHasLink) {
            return true;
        }
        return false;
    }

    /**
     * The single-flag predicates require the other two flags to be false. With tags and a note,
     * hasTagsOnly and hasNoteOnly are both false.
     */
    public boolean hasTagsOnly() {
        if (annotationHasTags && !annotationHasLink && !annotationHasNote) {
            return true;
        }
        return false;
    }

    public boolean hasNoteOnly() {
        if(annotationHasNote && !annotationHasLink && !annotationHasTags){
            return true;
        }
        return false;
    }

    public boolean hasLinkOnly() {
        if (annotationHasLink && !annotationHasNote && !annotationHasTags) {
            return true;
        }
        return false;
    }

    public boolean isAnnotationHasTags() {
        return annotationHasTags;
    }

    public boolean isAnnotationHasNote() {
        return annotationHasNote;
    }

    public boolean isAnnotationHasLink() {
        return annotationHasLink;
    }

    /**
     * Does not reload annotationTags, so a tag change made elsewhere is missed until
     * reconsiderImageToShow or checkHasNoteOnly reloads the list.
     */
    public void refreshState() {
        this.annotationHasTags = hasTags();
        this.annotationHasNote = hasNote();
        this.annotationHasLink = hasLinks();
    }

    /**
     * whatIsThere is matched by substring: N adds the note item, T the tag item, and L both the
     * go-to and delete items. Cancel is always added last, so "TL" lists tag, go to link, delete
     * link, cancel. Nothing is shown without a context.
     */
    public void showTagAndNoteAndLinkActionsDialog(final EBookFragment host, final DBAnnotation mTempAnnotation, String whatIsThere, final DBLink linkToHandle) {

        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(context.getResources().getString(R.string.annotations_handle_dialog_title));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.link_action_selection_list);
        if (whatIsThere.contains("N")) {
            arrayAdapter.add(context.getResources().getString(R.string.handle_note));
        }
        if (whatIsThere.contains("T")) {
            arrayAdapter.add(context.getResources().getString(R.string.handle_tag));
        }
        if (whatIsThere.contains("L")) {
            arrayAdapter.add(context.getResources().getString(R.string.goto_link));
            arrayAdapter.add(context.getResources().getString(R.string.delete_link));
        }

        arrayAdapter.add(context.getResources().getString(R.string.cancel_link));
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped item is identified by comparing its text with the localized resource
                // strings, ignoring case. Each label must therefore be distinct from the others.
                String strName = arrayAdapter.getItem(which);
                if (strName.equalsIgnoreCase(context.getResources().getString(R.string.handle_note))) {
                    handleNoteIconClick(host, mTempAnnotation);
                } else if (strName.equalsIgnoreCase(context.getResources().getString(R.string.handle_tag))) {
                    handleTagIconClick(host, mTempAnnotation);
                }

                // Go-to prefers the annotation's own outgoing links and falls back to links
                // pointing at it. A list that is null or empty is treated as absent.
                if (strName.equalsIgnoreCase(context.getResources().getString(R.string.goto_link))) {
                    DBAnnotation target = null;
                    if (linkToHandle != null) {
                        List<DBLink> linksForMe = DBLink.findLinksForAnnotation(annotation.getId());
                        List<DBLink> linksToMe = DBLink.getLinksThatPointToThisAnnotation(annotation);
                        List<DBLink> links = null;
                        if (linksForMe != null && !linksForMe.isEmpty()) {
                            links = linksForMe;
                        } else if (linksToMe != null && !linksToMe.isEmpty()) {
                            links = linksToMe;
                        }

                        if (links != null && !links.isEmpty()) {
                            if (links.get(0).getLinkTo() != null) {
                                // For incoming links, the target is the annotation that owns
                                // linkToHandle. If linkToHandle is not among them, there is no
                                // target.
                                if (links != linksForMe) {
                                    for (DBLink link : links) {
                                        if (link.getId() == linkToHandle.getId()) {
                                            target = DBAnnotation.findAnnotationByID(link.getAnnotationId());
                                            break;
                                        }
                                    }
                                } else if (links == linksForMe) {
                                    // For an outgoing link, the target is looked up by the start
                                    // position stored in the first link's linkTo, whichever link
                                    // was passed in.
                                    target = DBAnnotation.findAnnotationByStartBLR(links.get(0).getLinkTo());
                                }
                            }

                            if (target != null) {
                                // Once a target annotation is found, it is opened through an
                                // event: an archived book gets its info screen, and otherwise the
                                // annotation's document within its book is opened.
                                DBBook book = DBBook.findBookByBookID(target.getBookID());
                                if (book != null && book.isArchived()) {
                                    // archived book: show its info screen instead of opening it
                                    EventBus.getDefault().post(new EvtOpenBookInfoScreen(true, book.getMediaId()));
                                } else {
                                    DBDocument doc = DBDocument.findDocumentByIdentifierInBook(target.getBookID(), target.getDocumentID());
                                    EventBus.getDefault().post(new EvtOpenBookFromAnnotation(target, doc, ""));
                                }
                            }
                        }
                    }
                } else if (strName.equalsIgnoreCase(context.getResources().getString(R.string.delete_link))) {
                    if (linkToHandle != null) {
                        // The event carries this view's annotation rather than linkToHandle.
                        // linkToHandle only gates whether the event is posted.
                        EventBus.getDefault().post(new EvtDeleteAnnotationAndLink(annotation));
                    }
                } else if (strName.equalsIgnoreCase(context.getResources().getString(R.string.cancel_link))) {

                }
            }
        });

        builder.show();
    }

    /**
     * The note dialog receives a callback that reloads tags and flags and redraws this view's
     * icon, so the marker matches the edited note.
     */
    public void handleNoteIconClick(final EBookFragment host, DBAnnotation mTempAnnotation) {
        NoteDialogFragment.newInstance(mTempAnnotation, new Runnable() {
            @Override
            public void run() {
                reconsiderImageToShow();
            }
        }, null, null).show(host.getFragmentManager(), "NoteDialog");
    }

    public void handleTagIconClick(final EBookFragment host, DBAnnotation mTempAnnotation) {
        // The tag dialog gets the ids of the annotation's current tags, skipping null entries,
        // plus the host's current selection start and end positions.
        List<DBTag> tagsForAnnotation = DBTag.tagsForAnnotation(mTempAnnotation.getId());
        List<Integer> tagIdsForAnnotation = new ArrayList<>();
        for (DBTag tag : tagsForAnnotation) {
            if (tag != null) {
                tagIdsForAnnotation.add(tag.getId());
            }
        }
        TagDialogFragment.newInstance(host, mTempAnnotation, tagIdsForAnnotation, host.mSelectionStartBLR, host.mSelectionEndBLR).show(host.getFragmentManager(), "TagDialog");
    }

    /**
     * Dispatches on the cached flags. Each link case picks one representative link, the first
     * outgoing link or else the first incoming one, stores the annotation as the listener's
     * temporary annotation, and opens the action dialog with the matching letter code. The
     * tags-only, note-only and empty cases have no branch, so nothing happens for them. A link
     * case whose link queries come back empty also shows no dialog.
     */
    public void handleTagAnNoteAndLinkIconClick(final EBookFragment host, GestureListenerImpl listener, DBAnnotation annotation) {
        if (this.hasTagsHasNoteHasLink()) {
            // go to link or delete link
            List<DBLink> linksForMe = DBLink.findLinksForAnnotation(annotation.getId());
            List<DBLink> linksToMe = DBLink.getLinksThatPointToThisAnnotation(annotation);
            DBLink oneLink = null;
            if ((linksForMe != null && !linksForMe.isEmpty()) || (linksToMe != null && !linksToMe.isEmpty())) {
                if (linksForMe != null && !linksForMe.isEmpty()) {
                    oneLink = linksForMe.get(0);
                } else if (linksToMe != null && !linksToMe.isEmpty()) {
                    oneLink = linksToMe.get(0);
                }
                listener.setmTempAnnotation(annotation);
                showTagAndNoteAndLinkActionsDialog(host, listener.getmTempAnnotation(), "TNL", oneLink);
            }
        } else if (this.hasTagsHasNoteOnly()) {
            // No link is involved here, so the dialog gets a null link and no L items are listed.
            listener.setmTempAnnotation(annotation);
            showTagAndNoteAndLinkActionsDialog(host, listener.getmTempAnnotation(), "TN", null);
        } else if (this.hasTagsHasLinkOnly()) {

            // go to link or delete link
            List<DBLink> linksForMe = DBLink.findLinksForAnnotation(annotation.getId());
            List<DBLink> linksToMe = DBLink.getLinksThatPointToThisAnnotation(annotation);
            DBLink oneLink = null;
            if ((linksForMe != null && !linksForMe.isEmpty()) || (linksToMe != null && !linksToMe.isEmpty())) {
                if (linksForMe != null && !linksForMe.isEmpty()) {
                    oneLink = linksForMe.get(0);
                } else if (linksToMe != null && !linksToMe.isEmpty()) {
                    oneLink = linksToMe.get(0);
                }
                listener.setmTempAnnotation(annotation);
                showTagAndNoteAndLinkActionsDialog(host, listener.getmTempAnnotation(), "TL", oneLink);
            }
        } else if (this.hasNoteHasLinkOnly()) {
            // go to link or delete link
            List<DBLink> linksForMe = DBLink.findLinksForAnnotation(annotation.getId());
            List<DBLink> linksToMe = DBLink.getLinksThatPointToThisAnnotation(annotation);
            DBLink oneLink = null;
            if ((linksForMe != null && !linksForMe.isEmpty()) || (linksToMe != null && !linksToMe.isEmpty())) {
                if (linksForMe != null && !linksForMe.isEmpty()) {
                    oneLink = linksForMe.get(0);
                } else if (linksToMe != null && !linksToMe.isEmpty()) {
                    oneLink = linksToMe.get(0);
                }
                listener.setmTempAnnotation(annotation);
                showTagAndNoteAndLinkActionsDialog(host, listener.getmTempAnnotation(), "NL", oneLink);
            }
        } else if (this.hasLinkOnly()) {
            // go to link or delete link
            List<DBLink> linksForMe = DBLink.findLinksForAnnotation(annotation.getId());
            List<DBLink> linksToMe = DBLink.getLinksThatPointToThisAnnotation(annotation);
            DBLink oneLink = null;
            if ((linksForMe != null && !linksForMe.isEmpty()) || (linksToMe != null && !linksToMe.isEmpty())) {
                if (linksForMe != null && !linksForMe.isEmpty()) {
                    oneLink = linksForMe.get(0);
                } else if (linksToMe != null && !linksToMe.isEmpty()) {
                    oneLink = linksToMe.get(0);
                }
                listener.setmTempAnnotation(annotation);
                showTagAndNoteAndLinkActionsDialog(host, listener.getmTempAnnotation(), "L", oneLink);
            }
        }
    }

    /**
     * Picks the icon from the cached flags in a fixed precedence: all three, tags and note, tags
     * and link, note and link, tags alone, note alone, link alone. The result is false, and the
     * image is cleared, only when none of the flags is set. The app-wide drawable caches are
     * created lazily on first use.
     */
    private boolean considerImageToShow() {
        if (BookshelfApp.singleTagDrawables == null) {
            BookshelfApp.singleTagDrawables = new HashMap<Integer, Drawable>();
        }

        if (BookshelfApp.multipleTagsDrawables == null) {
            BookshelfApp.multipleTagsDrawables = new HashMap<Integer, Drawable>();
        }

        boolean show = true;
        //// if the annotation has tags, a note and a link, use that icon
        if (this.annotationHasTags && this.annotationHasNote && this.annotationHasLink) {
            this.setImageResource(R.drawable.ic_three);
        } else if (this.annotationHasTags && this.annotationHasNote) {
            // Combined icons are built from the first tag's colour and are not cached, so a new
            // drawable is made on each call.
            this.setImageDrawable(createNoteTagIcon(this.annotationTags.get(0)));
        } else if (this.annotationHasTags && this.annotationHasLink) {
            this.setImageDrawable(createLinkTagIcon(this.annotationTags.get(0)));
        } else if (this.annotationHasNote && this.annotationHasLink) {
            this.setImageResource(R.drawable.ic_link_note);
        } else if (this.annotationHasTags) {
            // Tag-only icons are cached app-wide by the first tag's colour, in separate maps for
            // one tag and for several tags. Views whose first tags share a colour receive the same
            // drawable instance.
            DBTag firstTag = this.annotationTags.get(0);
            if (this.annotationTags.size() > 1) {
                if (BookshelfApp.multipleTagsDrawables.containsKey(firstTag.getColor())) {
                    this.setImageDrawable(BookshelfApp.multipleTagsDrawables.get(firstTag.getColor()));
                } else {
                    // mutate() detaches this drawable's state from other drawables loaded from the
                    // same resource, so the colour filter below does not tint those.
                    Drawable mS = Utils.getDrawable(BookshelfApp.getAppContext(), R.drawable.ic_tags).mutate().getConstantState().newDrawable();
                    // The OR forces a fully opaque colour, so tag colours stored without an alpha
                    // byte still show. For example, 0x3366CC becomes 0xFF3366CC, and MULTIPLY then
                    // tints the icon with it.
                    mS.setColorFilter(0xff000000 | firstTag.getColor(), PorterDuff.Mode.MULTIPLY);
                    this.setImageDrawable(mS);
                    BookshelfApp.multipleTagsDrawables.put(firstTag.getColor(), mS);
                }
            } else {
                if (BookshelfApp.singleTagDrawables.containsKey(firstTag.getColor())) {
                    this.setImageDrawable(BookshelfApp.singleTagDrawables.get(firstTag.getColor()));
                } else {
                    Drawable mS = Utils.getDrawable(BookshelfApp.getAppContext(), R.drawable.ic_tag).mutate().getConstantState().newDrawable();
                    mS.setColorFilter(0xff000000 | firstTag.getColor(), PorterDuff.Mode.MULTIPLY);
                    this.setImageDrawable(mS);
                    BookshelfApp.singleTagDrawables.put(firstTag.getColor(), mS);
                }
            }
        } else if (this.annotationHasNote) {
            this.setImageResource(R.drawable.ic_note);
        } else if (this.annotationHasLink) {
            this.setImageResource(R.drawable.ic_link);
        } else {
            show = false;
        }
        if (show) {
            this.setBackgroundColor(Color.TRANSPARENT);
            this.setScaleType(ScaleType.CENTER_INSIDE);
        } else {
            this.setImageResource(0);
        }
        return show;
    }

    /**
     * Reloads tags and recomputes all three flags before testing, so the answer reflects the
     * database now and not the last snapshot. A null annotation gives false.
     */
    public boolean checkHasNoteOnly() {
        if (annotation != null) {
            annotationTags = DBTag.tagsForAnnotation(annotation.getId());
            this.annotationHasTags = hasTags();
            this.annotationHasNote = hasNote();
            this.annotationHasLink = hasLinks();
            return this.hasNoteOnly();
        }
        return false;
    }

    /**
     * Full refresh: tags, flags, then icon. Returns whether an icon is shown, or false when there
     * is no annotation.
     */
    public boolean reconsiderImageToShow() {
        if (annotation != null) {
            annotationTags = DBTag.tagsForAnnotation(annotation.getId());
            this.annotationHasTags = hasTags();
            this.annotationHasNote = hasNote();
            this.annotationHasLink = hasLinks();
            return considerImageToShow();
        }
        return false;
    }

    /**
     * The note icon sits at the start edge and the tag icon, tinted with the tag's colour, at the
     * end edge of one layered drawable.
     */
    private Drawable createNoteTagIcon(DBTag tag) {
        return createCombinedBitmap(tag, R.drawable.ic_note_tl, R.drawable.tag_br);
    }

    private Drawable createLinkTagIcon(DBTag tag) {
        return createCombinedBitmap(tag, R.drawable.ic_link_tl, R.drawable.tag_br);
    }

    /**
     * Both resources must load as bitmap drawables, because the casts below fail for any other
     * kind. In a LayerDrawable the first entry is drawn first, so the tinted overlay lies beneath
     * the start-aligned flip icon.
     */
    private LayerDrawable createCombinedBitmap(DBTag tag, int flipResId, int overlayResId) {
        Drawable dF = Utils.getDrawable(BookshelfApp.getAppContext(), overlayResId).mutate().getConstantState().newDrawable();
        dF.setColorFilter(0xff000000 | tag.getColor(), PorterDuff.Mode.MULTIPLY);
        BitmapDrawable cF = (BitmapDrawable) dF;
        cF.setGravity(Gravity.END);

        BitmapDrawable cO = (BitmapDrawable) Utils.getDrawable(BookshelfApp.getAppContext(), flipResId).mutate().getConstantState().newDrawable();
        cO.setGravity(Gravity.START);

        // Gravity END on the overlay and START on the flip icon keep the two bitmaps at opposite
        // sides instead of stretching each one over the full bounds.
        Drawable[] drawables = {cF, cO};
        return new LayerDrawable(drawables);
    }
}
