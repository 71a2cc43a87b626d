package com.torvotro.bookshelf.documents.quotes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.events.EvtQuoteInfoViewSelected;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

/**
 * A tag-like view showing one quote attribute name, with a normal look and a selected look. The
 * constructors inflate nothing. setViewProperties must run first, because it inflates the layout
 * and sets tvQuoteInfo, which setSelected and getText use. A tap on an unselected view selects it
 * and posts EvtQuoteInfoViewSelected with its text. A tap on a selected view does nothing, so it
 * can only be deselected by calling setSelected(false).
 */
public class QuoteInfoView extends RelativeLayout{

    /**
     * This flag replaces View's own selected state; super.setSelected is never called.
     */
    private boolean selected;
    private TextView tvQuoteInfo;
    private int tvPadding;

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        if(selected){
            tvQuoteInfo.setBackgroundResource(R.drawable.tag_rounded_rectangle_selected);
            tvQuoteInfo.setTextColor(Color.WHITE);
        }else {
            tvQuoteInfo.setBackgroundResource(R.drawable.tag_rounded_rectangle_normal);
            tvQuoteInfo.setTextColor(Color.BLACK);
        }
        // Padding is set again after each background change, because setting a background resource
        // can replace the view's padding with the drawable's.
        tvQuoteInfo.setPadding(tvPadding, 0, tvPadding, 0);
    }

    public String getText(){
        return tvQuoteInfo.getText().toString();
    }

    public QuoteInfoView(Context context) {
        super(context);
    }

    public QuoteInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public QuoteInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewProperties(final Activity activity, final String quoteInfoName){
        selected = false;
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels and rounds: at density 2.0, 10*2+0.5 = 20.5, which truncates to
        // 20 px.
        tvPadding = (int) (10 * scale + 0.5f);
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.quote_info_view, this, true);

        tvQuoteInfo = (TextView) view.findViewById(R.id.tvQuoteInfoRounded);
        tvQuoteInfo.setText(quoteInfoName);
        setSelected(false);
        tvQuoteInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!selected){
                    setSelected(true);
                    EventBus.getDefault().post(new    EvtQuoteInfoViewSelected(getText()));
                }
            }
        });
    }
}
