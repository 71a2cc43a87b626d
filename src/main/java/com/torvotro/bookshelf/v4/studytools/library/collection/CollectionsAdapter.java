/*
 * Binds a list of CollectionListItem models to RecyclerView rows. Each row shows the name, a
 * selected marker and a book count; editable rows in edit mode also show a name field and a delete
 * button. Typed text is written into the model's new title, while taps, delete presses and the
 * keyboard Done action go to the CollectionInterface handler. Each listener looks up the row's
 * current adapter position when it fires, not the position at bind time.
 */
package com.torvotro.bookshelf.v4.studytools.library.collection;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;

import java.util.List;
import java.util.Locale;

class CollectionsAdapter extends RecyclerView.Adapter<CollectionsAdapter.ViewHolder> {

    private final LayoutInflater layoutInflater;
    private CollectionInterface itemHandler;
    private List<CollectionListItem> collectionDataList;
    private Activity context;

    /**
     * Stores the caller's list itself, so getItemCount and the listeners see later changes the
     * caller makes to it.
     */
    CollectionsAdapter(Activity context, List<CollectionListItem> collections, CollectionInterface itemHandler) {
        this.context = context;
        this.collectionDataList = collections;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemHandler = itemHandler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.collection_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CollectionListItem data = collectionDataList.get(position);

        // The holder's previous watcher must be removed first. Otherwise the setText calls below
        // would fire it and write the title into the new-title field of whichever item the holder
        // now maps to.
        if (holder.nameWatcher != null) {
            holder.nameEdit.removeTextChangedListener(holder.nameWatcher);
        }
        holder.nameText.setText(data.getCollectionTitle());
        holder.nameEdit.setText(data.getCollectionTitle());
        holder.selectedMarker.setVisibility(data.isSelected() ? View.VISIBLE : View.INVISIBLE);

        // Only editable rows in edit mode show the text field and the delete button; the built-in
        // row always shows plain text.
        if (data.isEditable()) {
            if (data.isInEditMode()) {
                holder.nameEdit.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.nameEdit.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
            }
        } else {
            holder.nameEdit.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
        }

        // Added after setText, so the model's new title records only what the user types; an
        // untouched field leaves it empty.
        holder.nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reads the position when the text changes, because rows may have moved since
                // binding.
                CollectionListItem d = collectionDataList.get(holder.getAdapterPosition());
                d.setNewTitle(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        holder.nameEdit.addTextChangedListener(holder.nameWatcher);

        // For a newly created collection in edit mode, waits 200 ms on this thread's looper. It
        // then focuses the field, selects its text so typing replaces it, and opens the soft
        // keyboard.
        if (data.isEditable() && data.isInEditMode() && data.isNew()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.nameEdit.requestFocus();
                            holder.nameEdit.selectAll();
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(holder.nameEdit, 0);
                        }
                    });
                }
            }, 200);
        }

        holder.nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    itemHandler.onKeyboardDonePressed();
                }

                // Returning false leaves the event unconsumed, so the editor's default Done
                // handling still runs.
                return false;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CollectionListItem d = collectionDataList.get(holder.getAdapterPosition());
                // Taps are ignored while the row is in edit mode, so an item being renamed cannot
                // be selected.
                if (!d.isInEditMode()) {
                    itemHandler.onItemSelected(d);
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemHandler.onItemDeletePressed(collectionDataList.get(holder.getAdapterPosition()));
            }
        });

        // Hides the separator only on the last row; with 4 items, rows 0 to 2 show it.
        holder.separator.setVisibility((position < getItemCount() - 1) ? View.VISIBLE : View.GONE);
        // The singular label is used only for exactly one book; zero books uses the plural.
        String collectionsTitle = context.getString(data.getBooksCount() == 1 ? R.string.book : R.string.books);
        // The locale-formatted count and the label are separated by a newline, so they show on two
        // lines.
        holder.booksCount.setText(String.format(Locale.getDefault(), "%d \n %s", data.getBooksCount(), collectionsTitle));
        holder.booksCount.setContentDescription(data.getBooksCount() + " " + context.getString(R.string.content_description_books_count));
    }

    @Override
    public int getItemCount() {
        return collectionDataList.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final EditText nameEdit;
        private final View deleteButton;
        private final View selectedMarker;
        private final View separator;
        private final View itemView;
        private final TextView booksCount;
        /**
         * Kept per holder so the next bind can remove it before adding a new one; otherwise
         * watchers would pile up on the reused EditText.
         */
        private TextWatcher nameWatcher;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.deleteButton = itemView.findViewById(R.id.delete_collection);
            this.nameText = (TextView) itemView.findViewById(R.id.collection_name_text);
            this.nameEdit = (EditText) itemView.findViewById(R.id.collection_name_edit_text);
            this.selectedMarker = itemView.findViewById(R.id.selected_collection);
            this.separator = itemView.findViewById(R.id.collection_item_list_separator);
            this.booksCount = (TextView) itemView.findViewById(R.id.collection_book_count);
        }
    }


}   // class CollectionsAdapter
