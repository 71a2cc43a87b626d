/*
 * Shows a list of quote attribute strings and reports the text of a tapped row to an
 * IQuoteAttributeItemClickListener. The items are copied into a CopyOnWriteArrayList in the
 * constructor and again in refreshList, which then calls notifyDataSetChanged. Because of the
 * copy, later changes to the caller's list do not reach the adapter until refreshList is called.
 * getView reuses rows through ViewHolder.
 */
package com.torvotro.bookshelf.documents.quotes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvinix.bookshelf.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AddQuoteInfoAdapter extends BaseAdapter {
    CopyOnWriteArrayList<String> items;
    Activity activity;
    private final LayoutInflater inflater;
    IQuoteAttributeItemClickListener quoteAttributeItemClickListener;

    public AddQuoteInfoAdapter(Activity activity,List<String> items,IQuoteAttributeItemClickListener quoteAttributeItemClickListener){
        this.activity = activity;
        this.items = new CopyOnWriteArrayList<>(items);
        this.quoteAttributeItemClickListener = quoteAttributeItemClickListener;
        inflater = this.activity.getLayoutInflater();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not tied to an item once refreshList changes
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final ViewHolder holder;
        if(convertView == null){
            view = inflater.inflate(R.layout.quote_add_info_item, parent, false);
            holder = new ViewHolder();
            holder.tvQuoteInfo = (TextView)view.findViewById(R.id.tvQuoteInfo);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }

        // Text is trimmed before it is displayed, and the listener reads it back from the view, so
        // ' Faith ' is reported as 'Faith'.
        holder.tvQuoteInfo.setText(items.get(position).trim());
        // A fresh listener is set on every bind, and it reads the text at click time, so a
        // recycled row reports its current item.
        holder.tvQuoteInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quoteAttributeItemClickListener.onItemClick(holder.tvQuoteInfo.getText().toString());
            }
        });
        return view;
    }

    public void refreshList(List<String> items){
        this.items = new CopyOnWriteArrayList<>(items);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tvQuoteInfo;
    }
}
