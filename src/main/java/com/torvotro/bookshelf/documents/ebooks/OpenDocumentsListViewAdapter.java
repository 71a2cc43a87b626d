/*
 * Binds the shared list of opened documents into rows of the open-documents popup, each row
 * showing one or two text lines, an optional icon, a current-document marker and a close control.
 * Per-row state lives on the documents themselves (isOpened, isCurrent) and is read again on every
 * getView. Swipes change that state and call notifyDataSetChanged so rows are rebound. A tap
 * without a swipe makes the document current and posts events that dismiss the popup and open
 * annotations. Closing a document posts close events, removes it from the list and dismisses the
 * popup once the list is empty, while the popup drives edit mode and calls clearSwipedItem.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.documents.AbstractOpenedDocument;
import com.torvotro.bookshelf.documents.audio.AudioBooksFragment;
import com.torvotro.bookshelf.events.EvtDismissOpenDocumentsPopup;
import com.torvotro.bookshelf.events.EvtEBookDocumentClose;
import com.torvotro.bookshelf.events.audioevents.EvtCloseAudioBookFragment;
import com.torvotro.bookshelf.events.v4.EvtOpenAnnotationsForSelectedBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class OpenDocumentsListViewAdapter extends ArrayAdapter<AbstractOpenedDocument> {

    /**
     * Caches a row's child views and is stored as the row view's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public static class ViewHolder {
        ImageView ivCurrent;
        ImageView ivTabIcon;
        TextView tvFirstLine;
        TextView tvSecondLine;
        TextView tvCloseBtn;

        RelativeLayout viewItemCloseButton;
        RelativeLayout viewItemTextsLayout;
    }

    private final Context mContext;
    /**
     * The same list instance passed to the ArrayAdapter constructor, and removeDocument removes
     * from it directly.
     */
    private final ArrayList<AbstractOpenedDocument> itemsArrayList;
    /**
     * Edit mode: when true, every row shows its close area and hides the current marker, and a tap
     * on a row no longer switches documents.
     */
    private boolean showCloseButton;
    /**
     * One flag shared by all rows. The swipe callbacks set it and ACTION_DOWN clears it, so an
     * ACTION_UP that ends a swipe is not taken as a tap.
     */
    private boolean swipeOccured = false;
    /**
     * The row last swiped open, kept so clearSwipedItem can collapse it when the popup closes.
     */
    private AbstractOpenedDocument swipedItem = null;
    /**
     * Makes the first text line white and is passed to hasIcon and getIconResourceId to pick the
     * library variant of the icon.
     */
    private boolean isPopupOpenedFromLibrary;

    OpenDocumentsListViewAdapter(Context context, ArrayList<AbstractOpenedDocument> documents,boolean isPopupOpenedFromLibrary) {
        super(context, R.layout.open_documents_listview_item, documents);
        mContext = context;
        itemsArrayList = documents;

        this.isPopupOpenedFromLibrary = isPopupOpenedFromLibrary;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.open_documents_listview_item, parent, false);

            holder = new OpenDocumentsListViewAdapter.ViewHolder();
            holder.ivTabIcon = (ImageView) convertView.findViewById(R.id.odp_lvi_iv_popular_eboks);
            holder.ivCurrent = (ImageView) convertView.findViewById(R.id.odp_lvi_iv_selected);
            holder.tvFirstLine = (TextView) convertView.findViewById(R.id.odp_lvi_book_title);
            holder.tvSecondLine = (TextView) convertView.findViewById(R.id.odp_lvi_book_author);
            holder.tvCloseBtn = (TextView) convertView.findViewById(R.id.odp_lvi_close_btn);
            holder.viewItemCloseButton = (RelativeLayout) convertView.findViewById(R.id.odp_lvi_rl_close_btn);
            holder.viewItemTextsLayout = (RelativeLayout) convertView.findViewById(R.id.odp_lvi_rl_back);
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (OpenDocumentsListViewAdapter.ViewHolder) convertView.getTag();
        }

        final AbstractOpenedDocument item = itemsArrayList.get(position);

        // The tag is reset to the bound item on every call and the listener reads the document
        // back from the tag, so a recycled row closes the document it now shows.
        holder.tvCloseBtn.setTag(item);
        holder.tvCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                removeDocument((AbstractOpenedDocument) v.getTag());
            }
        });
        holder.tvFirstLine.setText(Utils.fromHtml(item.getFirstLineText()));
        // With a second line, the first line is pushed to the bottom to sit above it; without one
        // it is centred vertically in the row.
        if (item.hasSecondLine()) {
            holder.tvSecondLine.setVisibility(View.VISIBLE);
            holder.tvSecondLine.setText(Utils.fromHtml(item.getSecondLineText()));
            holder.tvFirstLine.setGravity(Gravity.BOTTOM);
        } else {
            holder.tvSecondLine.setVisibility(View.GONE);
            holder.tvFirstLine.setGravity(Gravity.CENTER_VERTICAL);
        }

        // Both branches set a colour because a recycled row keeps whatever colour it had before:
        // white for the library popup or the black theme, grey otherwise.
        if (isPopupOpenedFromLibrary || AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())) {
            holder.tvFirstLine.setTextColor(Color.parseColor("#FFFFFF"));
        }else{
            holder.tvFirstLine.setTextColor(Color.parseColor("#898989"));
        }
        if (item.hasIcon(isPopupOpenedFromLibrary)) {
            holder.ivTabIcon.setVisibility(View.VISIBLE);
            holder.ivTabIcon.setContentDescription(mContext.getString(item.getIconContentDescriptionStringId()));
            holder.ivTabIcon.setImageResource(item.getIconResourceId(isPopupOpenedFromLibrary));
        } else {
            holder.ivTabIcon.setVisibility(View.GONE);
        }

        holder.viewItemCloseButton.setTag(item);
        holder.viewItemCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                removeDocument((AbstractOpenedDocument) v.getTag());
            }
        });

        // In edit mode the current marker is hidden even for the current document, so the close
        // area replaces it.
        if (showCloseButton) {
            holder.viewItemCloseButton.setVisibility(View.VISIBLE);
            holder.ivCurrent.setVisibility(View.GONE);
        } else {
            holder.viewItemCloseButton.setVisibility(View.GONE);
            if (item.isCurrent()) {
                holder.ivCurrent.setVisibility(View.VISIBLE);
            } else {
                holder.ivCurrent.setVisibility(View.GONE);
            }

        }
        holder.viewItemTextsLayout.setTag(item);
        // A fresh listener is attached on each bind, and it reaches the document through the
        // layout's tag rather than the captured item.
        holder.viewItemTextsLayout.setOnTouchListener(new OnSwipeTouchListener(mContext) {

            // True only when the document is an EBookFragment whose mBook is set.
            private boolean isNonEmptyEbookFragment(Object tag) {
                boolean aBoolean = false;
                if (tag instanceof EBookFragment && ((EBookFragment) tag).mBook != null) {
                    aBoolean = true;
                }
                return aBoolean;
            }

            private void changeCurrentDocument() {
                holder.tvCloseBtn.setVisibility(View.GONE);
                ((AbstractOpenedDocument) holder.viewItemTextsLayout.getTag()).onDocumentPressed();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                super.onTouch(holder.viewItemTextsLayout, event);
                // A new gesture starts, so any earlier swipe no longer blocks the tap check.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    swipeOccured = false;

                }
                // A tap is an ACTION_UP outside edit mode with no swipe since ACTION_DOWN. The
                // texts and marker slide back to offset 0 over 100 ms before switching.
                if (event.getAction() == MotionEvent.ACTION_UP && !showCloseButton && !swipeOccured) {
                    holder.tvFirstLine.animate().translationX(0);
                    holder.tvFirstLine.animate().setDuration(100);
                    holder.tvFirstLine.animate().start();
                    holder.tvSecondLine.animate().translationX(0);
                    holder.tvSecondLine.animate().setDuration(100);
                    holder.tvSecondLine.animate().start();
                    holder.ivCurrent.animate().translationX(0);
                    holder.ivCurrent.animate().setDuration(100);
                    holder.ivCurrent.animate().start();

                    // For a loaded e-book, two callbacks go to WaitingScreenshotBuilder before the
                    // switch. The first only dismisses the popup; the second posts dismiss and
                    // open-annotations 100 ms later on the main looper. Other documents post both
                    // events right after the switch.
                    if(isNonEmptyEbookFragment(holder.viewItemTextsLayout.getTag())){
                        WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenSwitchingToAnotherDocument(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new EvtDismissOpenDocumentsPopup());

                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // The handler is bound to the main looper, so the two events are
                                // posted from the main thread whatever thread runs this callback.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        EventBus.getDefault().post(new EvtDismissOpenDocumentsPopup());
                                        EventBus.getDefault().post(new EvtOpenAnnotationsForSelectedBook());
                                    }
                                }, 100);

                            }
                        });
                        changeCurrentDocument();

                    } else {
                        changeCurrentDocument();
                        EventBus.getDefault().post(new EvtDismissOpenDocumentsPopup());
                        EventBus.getDefault().post(new EvtOpenAnnotationsForSelectedBook());
                    }
                }

                return super.onTouch(holder.viewItemTextsLayout, event);
            }

            // Marks the row's document closed and rebinds, so its texts slide back to 0 and its
            // close button hides.
            public void onSwipeRight() {
                swipeOccured = true;
                ((AbstractOpenedDocument) holder.viewItemTextsLayout.getTag()).setOpened(false);
                // If this was the opened row, there is nothing left for clearSwipedItem to
                // collapse.
                if (swipedItem == holder.viewItemTextsLayout.getTag()) {
                    swipedItem = null;
                }
                notifyDataSetChanged();
            }

            // Only one row can be open at a time: this one is opened and remembered in swipedItem,
            // and every other document is closed before the rebind.
            public void onSwipeLeft() {
                swipeOccured = true;
                if (itemsArrayList.size() >= 1) {
                    ((AbstractOpenedDocument) holder.viewItemTextsLayout.getTag()).setOpened(true);
                    swipedItem = ((AbstractOpenedDocument) holder.viewItemTextsLayout.getTag());
                    closeOtherItems(((AbstractOpenedDocument) holder.viewItemTextsLayout.getTag()));

                    notifyDataSetChanged();
                }
            }
        });
        if (item.isOpened()) {
            holder.tvFirstLine.animate().translationX(-35);
            holder.tvFirstLine.animate().setDuration(100);
            holder.tvFirstLine.animate().start();
            holder.tvSecondLine.animate().translationX(-35);
            holder.tvSecondLine.animate().setDuration(100);
            holder.tvSecondLine.animate().start();
            holder.ivCurrent.animate().translationX(-75);
            holder.ivCurrent.animate().setDuration(100);
            holder.ivCurrent.animate().start();
            holder.tvCloseBtn.setVisibility(View.VISIBLE);
        } else {
            holder.tvFirstLine.animate().translationX(0);
            holder.tvFirstLine.animate().setDuration(100);
            holder.tvFirstLine.animate().start();
            holder.tvSecondLine.animate().translationX(0);
            holder.tvSecondLine.animate().setDuration(100);
            holder.tvSecondLine.animate().start();
            holder.ivCurrent.animate().translationX(0);
            holder.ivCurrent.animate().setDuration(100);
            holder.ivCurrent.animate().start();
            holder.tvCloseBtn.setVisibility(View.GONE);
        }

        // The accessibility text is built as icon description, space, first line, comma, second
        // line, period, plus the current-marker string for the current document. The raw texts are
        // used, not their fromHtml forms.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mContext.getString(item.getIconContentDescriptionStringId()));
        stringBuilder.append(" ");
        stringBuilder.append(item.getFirstLineText());
        stringBuilder.append(", ");
        stringBuilder.append(item.getSecondLineText());
        stringBuilder.append(". ");
        if (item.isCurrent()) {
            stringBuilder.append(mContext.getString(R.string.content_description_marked_as_current));
        }

        holder.viewItemTextsLayout.setContentDescription(stringBuilder);

        return convertView;
    }

    /**
     * Compares by reference, so only the exact instance passed in keeps its opened state.
     */
    private void closeOtherItems(AbstractOpenedDocument theOne) {
        for (AbstractOpenedDocument item : itemsArrayList) {
            if (item != theOne) {
                item.setOpened(false);
            }
        }
    }

    boolean isShowCloseButton() {
        return showCloseButton;
    }

    /**
     * Rebinds every row so the close areas and markers switch at once.
     */
    void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
        notifyDataSetChanged();
    }

    /**
     * An audio book gets an extra close event carrying its media id before the general close
     * event. The document is then removed from the list, and the popup is dismissed if the list is
     * now empty.
     */
    private void removeDocument(AbstractOpenedDocument document) {

        if (document instanceof AudioBooksFragment){
            EventBus.getDefault().post(new EvtCloseAudioBookFragment(((AudioBooksFragment) document).getMediaId()));
        }
        EventBus.getDefault().post(new EvtEBookDocumentClose(document));
        itemsArrayList.remove(document);

        if (itemsArrayList.size() == 0) {
            EventBus.getDefault().post(new EvtDismissOpenDocumentsPopup());
        }
        notifyDataSetChanged();
    }

    /**
     * Only clears the opened flag without rebinding or resetting swipedItem, so the change shows
     * the next time the row is bound.
     */
    void clearSwipedItem() {
        if (swipedItem != null) {
            swipedItem.setOpened(false);
        }
    }
}
