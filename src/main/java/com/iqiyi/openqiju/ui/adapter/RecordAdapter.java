/*
 * List adapter for merged call records, where each row is a RecordViewHolder that is itself the
 * row view. Every bind pushes the click listener, the current search key and the selection
 * callback into the holder before binding the record. Because of this, changes from setSearchKey
 * and setSearchListener reach rows only when they are redrawn; neither setter calls
 * notifyDataSetChanged. setRecords copies the caller's records into an owned list.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.iqiyi.openqiju.model.MergedCallRecord;
import com.iqiyi.openqiju.ui.adapter.callback.SelectionCallback;
import com.iqiyi.openqiju.ui.adapter.viewholder.RecordViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话记录适配器
 */
public class RecordAdapter extends BaseAdapter {
    /**
     * 通话记录回调
     */
    public interface RecordClickListener {
        /**
         * 通话记录回调
         * @param rootView
         * @param record
         */
        void onRecordClick(View rootView, MergedCallRecord record);
    }
    private Context context;
    private List<MergedCallRecord> records = new ArrayList<>();
    private int selectedIndex = 0;
    private RecordClickListener listener = null; // 点击回调
    /**
     * Passed to every holder on bind. It starts empty and is replaced only by setSearchKey.
     */
    private String searchKey = ""; // 匹配规则
    private SelectionCallback searchListener = null; // 筛选回调

    /**
     * 构造函数
     * @param context
     * @param listener
     */
    public RecordAdapter(Context context, RecordClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 设置数据
     * @param records
     */
    public void setRecords(List<MergedCallRecord> records) {
        // The field is always initialised, so the records are always copied. A null argument makes
        // addAll throw.
        if (this.records != null) {
            this.records.clear();
            this.records.addAll(records);
        }
        notifyDataSetChanged();
    }

    /**
     * 设置筛选规则
     * @param key
     */
    public void setSearchKey(String key) {
        this.searchKey = key;
    }

    /**
     * 设置筛选回调
     * @param listener
     */
    public void setSearchListener(SelectionCallback listener) {
        this.searchListener = listener;
    }

    @Override
    public int getCount() {
        if (records == null) {
            return 0;
        }
        return records.size();
    }

    @Override
    public Object getItem(int i) {
        return getRecord(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * 获取条目数据
     * @param position
     * @return
     */
    public MergedCallRecord getRecord(int position) {
        // A negative position returns null, while a position past the end throws from List.get.
        if (position < 0) {
            return null;
        }
        return records.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder viewHolder;
        View rowView = convertView;
        if (convertView == null) {
            viewHolder = new RecordViewHolder(context);
            rowView = viewHolder;
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (RecordViewHolder) convertView.getTag();
        }
        // The holder is recycled across positions, so the listener, key and callback are set again
        // on every bind.
        viewHolder.setListener(listener);
        viewHolder.setSearchKey(searchKey);
        viewHolder.setSearchListener(searchListener);
        viewHolder.bind(getRecord(position));
        return rowView;
    }
}
