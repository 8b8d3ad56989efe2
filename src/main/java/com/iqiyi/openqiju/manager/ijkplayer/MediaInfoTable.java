/*
 * Fills a TableLayout with name/value rows. Each row is inflated from a layout resource, its text
 * is set, and then it is appended to the table. The row's two TextViews are found once and cached
 * in a holder stored as the row's tag, so later updates to a returned row skip the lookup.
 */
package com.iqiyi.openqiju.manager.ijkplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;

public class MediaInfoTable {

    private Context context;

    public ViewGroup container;
    public TableLayout table;

    /**
     * Both container and table hold the same TableLayout that is passed in.
     */
    public MediaInfoTable(Context context, TableLayout table) {
        this.context = context;
        this.container = table;
        this.table = table;
    }

    public View addRow(String name, String value) {
        return addRowWithLayout(R.layout.table_media_info_row2, name, value);
    }

    public View addRowWithLabelRes(int nameLabel, String value) {
        return addRow(context.getString(nameLabel), value);
    }

    public View addRowWithLayout(int resource, String name, String value) {
        // Inflating with the table as parent but attachToRoot false gives the row table layout
        // params, and the row is added only after its text is set.
        ViewGroup mediaInfo = (ViewGroup) LayoutInflater.from(context).inflate(resource, this.table, false);
        setRowText(mediaInfo, name, value);
        this.table.addView(mediaInfo);
        return mediaInfo;
    }

    public RowHolder getRowHolder(View rowView) {
        RowHolder holder = (RowHolder) rowView.getTag();
        // The first access to a row builds and tags the holder, and later calls return the cached
        // one.
        if (holder == null) {
            holder = new RowHolder();
            // A row layout without a name or value id leaves that field null, and the holder's
            // setters then skip it.
            holder.nameView = (TextView) rowView.findViewById(R.id.name);
            holder.valueView = (TextView) rowView.findViewById(R.id.value);
            rowView.setTag(holder);
        }

        return holder;
    }

    public void setRowText(View rowView, String name, String value) {
        RowHolder holder = getRowHolder(rowView);
        holder.setName(name);
        holder.setValue(value);
    }


    public void setRowValue(View rowView, String value) {
        RowHolder holder = getRowHolder(rowView);
        holder.setValue(value);
    }

    private static class RowHolder {
        public TextView nameView;
        public TextView valueView;

        public void setName(String name) {
            if (nameView != null)
                nameView.setText(name);
        }

        public void setValue(String value) {
            if (valueView != null)
                valueView.setText(value);
        }
    }
}
