/*
 * Backs a list of tags in a tag dialog. Each row shows a tinted tag icon, the tag's name and its
 * use count. Swiping a row left reveals edit and delete buttons. Edit mode lets the user rename
 * the tag and pick one of ten color buttons. A plain tap moves the tag out of the list and into
 * the horizontal holder. Shared fields track one edited position and one swiped position across
 * recycled rows, and a cache holds the tinted icons. Saves and deletes go through DBTag, and other
 * parts of the app are told about them by EventBus events.
 */
package com.torvotro.bookshelf.studytools.annotations;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.documents.ebooks.CircleButton;
import com.torvotro.bookshelf.documents.ebooks.OnSwipeTouchListener;
import com.torvotro.bookshelf.events.EvtAnnotationRemovedFromSortedArray;
import com.torvotro.bookshelf.events.EvtReloadTags;
import com.torvotro.bookshelf.events.EvtTagChanged;
import com.torvotro.bookshelf.utils.DBTagView;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TagDIalogFragmentAdapter extends BaseAdapter {

	/**
	 * The caller's list, used directly: taps, deletes and addToList change it in place, so the
	 * rows and the caller's list stay in step.
	 */
	List<DBTagQuery> tags;
	Activity act;
	/**
	 * The view most recently passed to slideView, whatever the offset; it is used to slide back a
	 * row that was swiped earlier.
	 */
	private RelativeLayout rlSwipedView;
	/**
	 * Is -1 when no row is being edited; only the row at this position keeps its edit widgets when
	 * it is rebound.
	 */
	private int editedPosition = -1;
	/**
	 * Is -1 when no row is swiped; the row at this position is drawn shifted left by animOffset.
	 */
	private int swipedPosition = -1;
	private int animOffset;
	/**
	 * Starts as the tag's color when edit mode opens and changes with each color-button click; on
	 * save it is written to both DBTag and the list entry.
	 */
	private int colorToApply;
	/**
	 * Tinted icon drawables keyed by the same adjusted color value that is passed to the color
	 * filter, so each distinct color is tinted only once.
	 */
	private HashMap<Integer, Drawable> colorDrawablesHash;
	private InputMethodManager imm;
	final LayoutInflater inflater;
	/**
	 * A touch counts as a tap only if the up x lies strictly within 10 pixels either side of the
	 * down x.
	 */
	private final int X_OFFSET_TOUCH = 10;
	private final int TYPE_TAG = 1;
	private EditText editText;
	private LinearLayout llHorizontalHolder;
	/**
	 * Shared with the caller; when a tag is tapped into the holder, its id is taken out of this
	 * list.
	 */
	private List<Integer> removedTagsIds;
	private static final String KEY_ANNOTATIONID = "annotationID";

	public TagDIalogFragmentAdapter(List<DBTagQuery> tags, Activity act,
			LinearLayout horizontalScroll, EditText etNewTag,
			List<Integer> removedTagsIds) {
		super();
		this.tags = tags;
		this.act = act;
		llHorizontalHolder = horizontalScroll;
		editText = etNewTag;
		colorDrawablesHash = new HashMap<Integer, Drawable>();
		this.removedTagsIds = removedTagsIds;

		this.imm = (InputMethodManager) this.act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inflater = (LayoutInflater) this.act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The dimension is truncated to whole pixels; rows slide left by this amount when swiped.
		animOffset = (int) this.act.getResources().getDimension(
				R.dimen.tags_anim_offset);

	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when rows are removed or the list is
		// re-sorted.
		return position;
	}

	/**
	 * Keeps a row's subviews, stored as the row view's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		public RelativeLayout rlEditOptions;
		public RelativeLayout rlSlideOptions;
		public RelativeLayout rlMoveable;
		public ImageView imvTag;
		public ImageView imvSave;
		public Button btnDelete;
		public Button btnEdit;
		public EditText etTagName;
		public TextView tvTagName;
		public TextView tvUses;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// The list stays locked while the row is bound; the listeners set up here run later,
		// outside the lock.
		synchronized (tags) {
			View rowView = convertView;
			// reuse views
			if (rowView == null) {
				// configure view holder
				rowView = this.inflater.inflate(R.layout.tags_types_item, parent, false);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.imvTag = (ImageView) rowView
						.findViewById(R.id.imvTagType);
				viewHolder.imvSave = (ImageView) rowView
						.findViewById(R.id.imvSaveChange);
				viewHolder.btnDelete = (Button) rowView
						.findViewById(R.id.btnDelete);
				viewHolder.etTagName = (EditText) rowView
						.findViewById(R.id.etTagName);
				viewHolder.tvUses = (TextView) rowView
						.findViewById(R.id.tvTagUses);
				viewHolder.rlMoveable = (RelativeLayout) rowView
						.findViewById(R.id.rlMoveable);
				viewHolder.rlSlideOptions = (RelativeLayout) rowView
						.findViewById(R.id.rlSlideOptions);
				viewHolder.rlEditOptions = (RelativeLayout) rowView
						.findViewById(R.id.rlEditOptions);
				viewHolder.btnEdit = (Button) rowView.findViewById(R.id.btnEdit);
				viewHolder.tvTagName = (TextView) rowView
						.findViewById(R.id.tvTagName);

				// set tag for holder
				rowView.setTag(viewHolder);
			}
			// A final copy of the row, so the edit listener can hand it to configure to find the
			// color buttons.
			final View rowView2 = rowView;
			// fill data
			final ViewHolder holder = (ViewHolder) rowView.getTag();

			holder.tvUses.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// A recycled view may still show another row's edit widgets, so every row that is not
			// being edited is reset to display mode.
			if (editedPosition != position) {
				holder.rlEditOptions.setVisibility(View.GONE);
				holder.imvSave.setVisibility(View.GONE);
				holder.etTagName.setVisibility(View.GONE);
				holder.etTagName.setEnabled(false);
				holder.tvTagName.setVisibility(View.VISIBLE);
				holder.tvUses.setVisibility(View.VISIBLE);
				holder.rlSlideOptions.setVisibility(View.VISIBLE);
			}
			// The offset is set from swipedPosition each time, so a recycled view does not keep
			// another row's slide.
			holder.rlMoveable.setTranslationX(swipedPosition == position ? -animOffset : 0);
			holder.etTagName.setText(tags.get(position).getName());
			holder.tvTagName.setText(tags.get(position).getName());
			holder.rlMoveable.setBackgroundColor(Color.WHITE);
			holder.tvTagName.setTextColor(Color.BLACK);
			holder.etTagName.setTextColor(Color.BLACK);
			holder.tvUses.setTextColor(Utils.getColor(act,
					R.color.db_light_gray));

			if (colorDrawablesHash.containsKey(tags.get(position).getColor()
					- 0x1000000)) {
				holder.imvTag.setImageDrawable(colorDrawablesHash.get(tags
						.get(position).getColor() - 0x1000000));
			} else {
				// The drawable is mutated and a new copy is taken from it, so tinting it does not
				// change other users of the same resource.
				Drawable drawable = Utils.getDrawable(act,
						R.drawable.tag_black).mutate().getConstantState()
						.newDrawable();
				drawable.setColorFilter((tags.get(position).getColor()
						- 0x1000000), PorterDuff.Mode.SRC_IN);
				colorDrawablesHash.put(
						tags.get(position).getColor() - 0x1000000, drawable);
				holder.imvTag.setImageDrawable(drawable);
			}

			int uses = tags.get(position).getUses();
			// The plural form is picked by the use count, which is also passed in as the
			// formatting argument.
			holder.tvUses.setText(act.getResources().getQuantityString(
					R.plurals.uses, uses, uses));

			// Puts this row into edit mode: shows the name field, loads the color choice, slides
			// the row back, hides the swipe options and records editedPosition.
			holder.btnEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					holder.rlEditOptions.setVisibility(View.VISIBLE);
					holder.imvSave.setVisibility(View.VISIBLE);
					holder.etTagName.setVisibility(View.VISIBLE);
					holder.etTagName.setEnabled(true);
					holder.tvTagName.setVisibility(View.GONE);
					holder.tvUses.setVisibility(View.GONE);
					holder.rlMoveable.setBackgroundColor(Color.WHITE);
					holder.rlEditOptions.setBackgroundColor(Color.WHITE);
					holder.etTagName.setBackgroundResource(R.color.white);
					colorToApply = tags.get(position).getColor();
					configure(rowView2, holder.imvTag, position, tags.get(
							position).getColor());
					holder.etTagName.selectAll();
					holder.etTagName.requestFocus();
					slideView(holder.rlMoveable, 0);
					holder.rlSlideOptions.setVisibility(View.GONE);
					editedPosition = position;
				}
			});

			holder.imvSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An empty or blank name is ignored: the row stays in edit mode and nothing is saved.
					if (holder.etTagName.getText().toString().trim().length() > 0) {
						holder.rlEditOptions.setVisibility(View.GONE);
						holder.imvSave.setVisibility(View.GONE);
						holder.etTagName.setVisibility(View.GONE);
						editedPosition = -1;
						holder.etTagName.setEnabled(false);
						holder.tvTagName.setText(holder.etTagName.getText()
								.toString());
						holder.tvUses.setVisibility(View.VISIBLE);
						holder.tvTagName.setVisibility(View.VISIBLE);
						// The stored tag is found by server id; if none is found the row still
						// returns to display mode, but nothing is saved or posted.
						DBTag tag = DBTag.findTagByServerID(tags.get(position)
								.getServerID());
						if (tag != null) {
							tag.setName(holder.etTagName.getText().toString().trim());
							tag.setColor(colorToApply);
							tags.get(position).setColor(colorToApply);
							tags.get(position).setName(
									holder.etTagName.getText().toString()
											.trim());
							// The list is refreshed before the update, so it shows the new name
							// even if the update throws. EvtTagChanged is posted only after a
							// successful update; EvtReloadTags is posted either way.
							notifyDataSetChanged();
							try {
								tag.update();
								EventBus.getDefault().post(
										new EvtTagChanged());
							} catch (Exception e) {
								e.printStackTrace();
							}

							EventBus.getDefault().post(
									new EvtReloadTags());
						}
						// After 100 ms, the new-tag field's keyboard is shown on the UI thread;
						// the timer cancels itself, so its thread does not linger.
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								timer.cancel();
								act.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										imm.showSoftInput(editText, 0);
									}
								});
							}
						}, 100);

					}
				}
			});

			holder.rlMoveable.setOnTouchListener(new OnSwipeTouchListener(act) {
				boolean swipeOccured = false;
				float x;

				// Marks this row as swiped and slides it left by animOffset.
				@Override
				public void onSwipeLeft() {
					swipeOccured = true;
					swipedPosition = position;
					slideView(holder.rlMoveable, -animOffset);
				}

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					super.onTouch(holder.rlMoveable, event);

					// While any row is in edit mode, a touch only leaves edit mode and rebinds the
					// rows.
					if (editedPosition == -1) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							holder.rlSlideOptions.setVisibility(View.VISIBLE);

							// A press while some row is swiped just slides that row back and
							// clears the swipe; returning true here consumes the press.
							if (swipedPosition != -1) {
								if (swipedPosition == position) {
									slideView(holder.rlMoveable, 0);
								} else {
									slideView(rlSwipedView, 0);
								}
								swipedPosition = -1;
								swipeOccured = false;
								return true;
							}
							x = event.getX();
							swipeOccured = false;

						}
						// a tap without a swipe adds the tag to the holder
						if (event.getAction() == MotionEvent.ACTION_UP
								&& !swipeOccured && swipedPosition == -1
								&& event.getX() < (x + X_OFFSET_TOUCH)
								&& event.getX() > (x - X_OFFSET_TOUCH)
								&& (tags.get(position) != null && (tags
										.get(position).getName() != null))) {
							// Builds a tag view with the row's tag and color, clears the etNewTag
							// field if the holder has one, and inserts the view just before the
							// holder's last child.
							DBTagView tagView = new DBTagView(act);
							tagView.setViewProperties(act, tags
									.get(position), tags.get(position)
									.getColor());
							if (llHorizontalHolder
									.findViewById(R.id.etNewTag) != null
									&& llHorizontalHolder
											.findViewById(R.id.etNewTag) instanceof EditText) {
								((EditText) llHorizontalHolder
										.findViewById(R.id.etNewTag))
										.setText("");
							}
							llHorizontalHolder
									.addView(
											tagView,
											llHorizontalHolder
													.getChildCount() - 1);
							if (removedTagsIds.contains(tags
									.get(position).getId())) {
								// Integer.valueOf makes this a remove by value; a plain int would
								// remove by index.
								removedTagsIds.remove(Integer.valueOf(tags
										.get(position).getId()));
							}
							// The tapped tag leaves this list, so it can't be added twice.
							tags.remove(position);
							notifyDataSetChanged();
							swipeOccured = false;
						}

					} else {
						editedPosition = -1;
						notifyDataSetChanged();
					}
					// False leaves the event unconsumed, so the view still gets its normal touch
					// handling.
					return false;

				}
			});

			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Cursor annotationsCursor = null;
					DBTag tag = DBTag.findTagByServerID(tags.get(position)
							.getServerID());

					try {
						// The tag is first detached from every annotation, in all books, and only
						// then deleted. The row is dropped from the list once the delete succeeds.
						annotationsCursor = DBTagQuery
								.annotationsForTagCursorForAllBooks(tag.getId());
						if (annotationsCursor != null) {
							if (annotationsCursor.moveToFirst()) {
								do {
									tag.removeTagFromAnnotation(annotationsCursor
											.getInt(annotationsCursor
													.getColumnIndex(KEY_ANNOTATIONID)));
								} while (annotationsCursor.moveToNext());
							}
						}

						// Slides back whichever row is open: this row if it is the swiped one,
						// otherwise the last view slid.
						if (swipedPosition == position) {
							slideView(holder.rlMoveable, 0);
						} else {
							slideView(rlSwipedView, 0);
						}
						swipedPosition = -1;

						// Any exception before or during the delete, including a missing tag, is
						// caught; the row then stays in the list and no events are posted.
						tag.delete();
						tags.remove(position);
						notifyDataSetChanged();
						EventBus.getDefault().post(
								new EvtAnnotationRemovedFromSortedArray(tag
										.getId(), TYPE_TAG));
						EventBus.getDefault().post(
								new EvtTagChanged());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The cursor is closed on both success and failure.
						if ((annotationsCursor != null)
								&& (!annotationsCursor.isClosed())) {
							annotationsCursor.close();
						}
					}
				}
			});

			// Repeats the icon lookup above; because that lookup already filled the cache for this
			// color, this always takes the cached branch.
			if (colorDrawablesHash.containsKey(tags.get(position).getColor()
					- 0x1000000)) {
				holder.imvTag.setImageDrawable(colorDrawablesHash.get(tags
						.get(position).getColor() - 0x1000000));
			} else {
				Drawable drawable = Utils.getDrawable(act,
						R.drawable.tag_black).mutate().getConstantState()
						.newDrawable();
				drawable.setColorFilter((tags.get(position).getColor()
						- 0x1000000), PorterDuff.Mode.SRC_IN);
				colorDrawablesHash.put(
						tags.get(position).getColor() - 0x1000000, drawable);
				holder.imvTag.setImageDrawable(drawable);
			}

			return rowView;
		}
	}

	/**
	 * Animates the horizontal offset over 300 ms and remembers the view as the last one slid.
	 */
	private void slideView(RelativeLayout view, int offset) {
		view.animate().translationX(offset);
		view.animate().setDuration(300);
		view.animate().start();
		rlSwipedView = view;
	}

	/**
	 * The color buttons of the row most recently put into edit mode; each configure call builds
	 * the list anew.
	 */
	List<CircleButton> buttons;

	/**
	 * Fetches ten buttons by adding 0 to 9 to R.id.blue, so those ids must run in that order. Each
	 * button gets a fixed color and a click handler that sets colorToApply, re-tints the row's
	 * icon and deselects the other buttons.
	 */
	private void configure(View view, final ImageView imvToUpdate,
			final int position, int toColor) {
		buttons = new ArrayList<CircleButton>();

		int i = 0;
		do {
			final CircleButton button = (CircleButton) view
					.findViewById(R.id.blue + i);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					button.setSelected(true);
					// This preview drawable is tinted fresh and is not put in the cache.
					Drawable drawable = Utils.getDrawable(act, R.drawable.tag_black).mutate();
					colorToApply = button.getColor();
					drawable.setColorFilter((colorToApply - 0x1000000),
							PorterDuff.Mode.SRC_IN);
					colorDrawablesHash.get(0);
					imvToUpdate.setImageDrawable(drawable);
					clearColorSelection(button.getColor(), buttons);
				}
			});
			switch (i) {
			case 0:
				button.setColor(0xfb3335);
				break;
			case 1:
				button.setColor(0xffa64d);
				break;
			case 2:
				button.setColor(0xffe66c);
				break;
			case 3:
				button.setColor(0x9ee271);
				break;
			case 4:
				button.setColor(0x78e1f9);
				break;
			case 5:
				button.setColor(0x57a5f2);
				break;
			case 6:
				button.setColor(0xa07de2);
				break;
			case 7:
				button.setColor(0xff99d3);
				break;
			case 8:
				button.setColor(0x936b44);
				break;
			case 9:
				button.setColor(0xc6c6c6);
				break;
			}
			buttons.add(button);
			// Select the button that matches the current tag
			if (button.getColor() == toColor) {
				setSelectedColorButton(toColor);
			}
			i++;
		} while (i < 10);

	}

	/**
	 * Deselects every button in the list, then selects those whose color equals the argument.
	 */
	private void setSelectedColorButton(int color) {
		if (buttons != null) {
			Iterator<CircleButton> iterator = buttons.iterator();
			while (iterator.hasNext()) {
				CircleButton element = iterator.next();
				element.setSelected(false);
				if (element.getColor() == color) {
					element.setSelected(true);
				}
			}
		}
	}

	/**
	 * Deselects each button whose color differs; the clicked button was already selected by its
	 * handler.
	 */
	private void clearColorSelection(int color, List<CircleButton> buttons) {
		for (int i = 0; i < buttons.size(); i++) {
			if ((buttons.get(i).getColor() != color)) {
				buttons.get(i).setSelected(false);
			}
		}
	}

	/**
	 * Copies color, id, name and server id into a new list entry (uses is not set), clears the
	 * field's hint, then re-sorts by name, so positions can shift.
	 */
	public void addToList(DBTag tag) {
		editText.setHint("");
		DBTagQuery query = new DBTagQuery();
		query.setColor(tag.getColor());
		query.setId(tag.getId());
		query.setName(tag.getName());
		query.setServerId(tag.getServerID());
		tags.add(query);

		Collections.sort(tags, new TagNameComparator());
		notifyDataSetChanged();
	}

	/**
	 * Replaces the list reference; later taps and deletes change the new list, not the old one.
	 */
	public void refreshList(List<DBTagQuery> tags2) {
		this.tags = tags2;
		notifyDataSetChanged();
	}

	private class TagNameComparator implements Comparator<DBTagQuery> {
		@Override
		public int compare(DBTagQuery first, DBTagQuery second) {
			// Orders by name, ignoring case.
			return first.getName().compareToIgnoreCase(second.getName());
		}
	}

}
