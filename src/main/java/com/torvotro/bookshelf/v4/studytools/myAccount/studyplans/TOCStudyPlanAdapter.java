/*
 * Binds a list of DBTOCItem to rows that show each label, with a next arrow only for items that
 * have children, and passes row taps to a StudyPlanBookItemSelectedInterface. It keeps its own
 * list instead of ArrayAdapter's storage, so getCount and getView both read items. Views are
 * recycled through a ViewHolder stored in each row's tag.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.List;

public class TOCStudyPlanAdapter extends ArrayAdapter {
    List<DBTOCItem> items;
    StudyPlanBookItemSelectedInterface clickHandler;
    public TOCStudyPlanAdapter(Context context, List<DBTOCItem> items, StudyPlanBookItemSelectedInterface clickHandler) {
        // The -1 resource and the empty ArrayAdapter storage go unused, because getView inflates
        // its own row and getCount reads items.
        super(context, -1);
        this.items = items;
        this.clickHandler = clickHandler;
    }
    static class ViewHolder{
        TextView tocItem;
        LinearLayout layout;
        ImageView next;
    }
    /**
     * Replaces only the list reference and does not refresh the list by itself.
     */
    public void setItems(List<DBTOCItem> itemList){
        this.items = itemList;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The inflater comes from the application context, not from the context passed to the
            // constructor.
            LayoutInflater inflater = (LayoutInflater) BookshelfApp.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.study_plans_toc_list_item, parent,false);
            holder = new ViewHolder();
            holder.tocItem = (TextView) convertView.findViewById(R.id.tv_toc_list_item);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_toc_item);
            holder.next = (ImageView) convertView.findViewById(R.id.next_arrow);
            // Stores the looked-up child views so recycled rows skip the findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DBTOCItem item = items.get(position);
        holder.tocItem.setText(item.getLabel());
        // Both branches are needed because a recycled row would otherwise keep the arrow state of
        // the item it showed before.
        if(item.childCount() != 0){
            holder.next.setVisibility(View.VISIBLE);
        }else{
            holder.next.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind, capturing the current item, so a recycled row
        // reports the item it now shows.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHandler.onTocItemSelected(item);
            }
        });
        return convertView;
    }
}
