/*
 * Shows a tag as a clickable name label with a colored circle, inflated from a layout once
 * setViewProperties supplies the activity and tag. Selection swaps the label's background and text
 * colors. Choosing a circle color both tints the image and saves the color to the tag's database
 * record.
 */
package com.torvotro.bookshelf.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.events.EvtCustomTagPressed;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

public class DBTagView extends RelativeLayout
{
	DBTagQuery dbTag;
	private boolean selected;
	Activity act;
	TextView tvTagName;
	ImageView imvCircle;
	/**
	 * Only the one-argument constructor computes these paddings; the other constructors leave them
	 * at 0.
	 */
	int tvPaddingLeft;
	int tvPaddingRight;

	public DBTagView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public DBTagView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DBTagView(Context context)
	{
		super(context);

		float scale = context.getResources().getDisplayMetrics().density;
		// Converts density-independent units to pixels with rounding; at density 2.0, 30 gives
		// (int)60.5 = 60.
		tvPaddingLeft = (int)(30 * scale + 0.5f);
		tvPaddingRight = (int)(10 * scale + 0.5f);
	}

	/**
	 * Must be called before setSelected or setCircleColor, which use the activity, label and image
	 * set here.
	 */
	public void setViewProperties(Activity activity, DBTagQuery dbTag, int circleColor)
	{
		act = activity;
		this.dbTag = dbTag;
		selected = false;

		LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_tag_view, this, true);

		tvTagName = (TextView)view.findViewById(R.id.tvTagName);
		tvTagName.setText(this.dbTag.getName());
		tvTagName.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicking posts the event only when the tag goes from unselected to selected;
				// clicking a tag that is already selected does nothing.
				if (!selected) {
					setSelected(true);
					EventBus.getDefault().post(new EvtCustomTagPressed());
				}
			}
		});

		imvCircle = (ImageView)view.findViewById(R.id.imvCircle);
		setCircleColor(circleColor);
	}

	public void setCircleColor(int color)
	{
		int mainColor = color;
		// Adds an opaque alpha byte so an RGB value such as 0x00FF0000 is drawn as 0xFFFF0000.
		int alphaColor = 0xFF000000;
		alphaColor += mainColor;

		Drawable circle = Utils.getDrawable(act, R.drawable.tag_filled_circle).mutate();
		// Draws with a fresh drawable created from the mutated one, so the color filter applies to
		// this instance.
		circle = circle.getConstantState().newDrawable();
		circle.setColorFilter(alphaColor, PorterDuff.Mode.SRC_IN); //we should set the circle color
		imvCircle.setImageDrawable(circle);

		// The database record and the in-memory tag both take the raw color without the added
		// alpha. Any exception from the lookup or update is printed and ignored, so the circle
		// keeps its new color even when the save fails.
		try { //we should save the selected color into the DB
			DBTag dbTagTemp = DBTag.findTagByID(dbTag.getId());
			dbTagTemp.setColor(color);
			dbTag.setColor(color);
			dbTagTemp.update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setSelected(boolean val)
	{
		selected = val;

		if (selected) {
			tvTagName.setBackgroundResource(R.drawable.tag_rounded_rectangle_selected);
			tvTagName.setTextColor(0xFFFFFFFF);
		} else {
			tvTagName.setBackgroundResource(R.drawable.tag_rounded_rectangle_normal);
			tvTagName.setTextColor(0xFF000000);
		}

		// Reapplied on every selection change, which keeps the label padding the same whichever
		// background is set.
		tvTagName.setPadding(tvPaddingLeft, 0, tvPaddingRight, 0);
	}

	public boolean isSelected()
	{
		return selected;
	}

	public DBTagQuery getAssosiatedTag()
	{
		return dbTag;
	}

	public int getAssosiatedTagID()
	{
		return dbTag.getId();
	}
}
