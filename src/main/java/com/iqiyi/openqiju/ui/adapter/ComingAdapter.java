/*
 * Feeds a list of upcoming meetings and live shows to a list view, one row per Meeting. setItems
 * copies the given list into the adapter's own list and refreshes. getView then picks a row view
 * by the item's concrete class: BookedMeeting, BookedLiveshow or LiveShow. It wires both click
 * listeners onto that view and binds it together with its neighbours. Each row view is its own
 * holder and is stored as its own tag, so a recycled view is reused only when it reports that it
 * can show the new item's kind.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.iqiyi.openqiju.listener.ThrottledItemClickListener;
import com.iqiyi.openqiju.model.BookedLiveshow;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.LiveShow;
import com.iqiyi.openqiju.model.Meeting;
import com.iqiyi.openqiju.ui.adapter.viewholder.AppointmentComingViewHolder;
import com.iqiyi.openqiju.ui.adapter.viewholder.ConfLiveComingViewHolder;
import com.iqiyi.openqiju.ui.adapter.viewholder.LiveshowComingViewHolder;
import com.iqiyi.openqiju.ui.adapter.viewholder.MeetingComingViewHolder;
import com.iqiyi.openqiju.utils.ShareUtils;

import java.util.ArrayList;
import java.util.List;

public class ComingAdapter extends BaseAdapter {

    /**
     * The adapter owns this copy of the data; setItems refills it rather than keeping the caller's
     * list.
     */
    private List<Meeting> items = new ArrayList<>();
    private ThrottledItemClickListener listener = null;
    private AppointmentComingViewHolder.ActionListener viewHolderListener = null;


    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    private Context context;

    public ComingAdapter(Context context, ThrottledItemClickListener listener, AppointmentComingViewHolder.ActionListener viewHolderListener) {
        this.context = context;
        this.listener = listener;
        this.viewHolderListener = viewHolderListener;
    }

    /**
     * A null list is ignored and leaves the current rows untouched.
     */
    public void setItems(List<Meeting> items) {
        if(items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount () {
        if(this.items == null) {
            return 0;
        } else {
            return this.items.size();
        }
    }

    /**
     * Returns a fresh empty BookedMeeting instead of failing when the list is null; otherwise the
     * position goes straight to List.get.
     */
    public Meeting getItemAt(int position) {
        if(this.items == null) {
            return new BookedMeeting();
        }else {
            return this.items.get(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Meeting item = getItemAt(position);
        if(item == null) {
            return convertView;
        }
        AppointmentComingViewHolder holder = null;
        if (convertView != null) {
            // The row view stored itself as its tag, so the tag is the holder. It is dropped when
            // it was built for a different kind of item, which forces a new view below.
            holder = (AppointmentComingViewHolder) convertView.getTag();
            if (!holder.isAppointmentType(item)) {
                holder = null;
            }
        }

        if (holder == null) {
            if(item instanceof BookedMeeting) {
                holder = new MeetingComingViewHolder(this.context);
            }else if(item instanceof BookedLiveshow) {
                holder = new LiveshowComingViewHolder(this.context);
            }else if(item instanceof LiveShow) {
                holder = new ConfLiveComingViewHolder(this.context);
            }
            convertView = holder;
            convertView.setTag(holder);
        }

        // Both listeners are set on every call, so new and recycled holders alike get them.
        holder.setListener(viewHolderListener);
        holder.setItemClickListener(listener);
        // The previous item lets the row compare itself with the row above; it stays null for
        // position 0.
        Meeting pre = null;
        if(position > 0) {
            pre = getItemAt(position - 1);
        }

        //下一个
        boolean showSeparator = (position != getCount() - 1)
                && !ShareUtils.isSameDay(item.getStartTime(), getItemAt(position + 1).getStartTime());
        // showSeparator is true only when a next row exists and starts on another day. For
        // example, with three items the row at position 2 is last and gets none, while rows 0 and
        // 1 get one only if ShareUtils.isSameDay says their successor starts on a different day.
        holder.bind(item, pre, showSeparator, true);
        return convertView;
    }

    /**
     * Ids are just positions, which is why hasStableIds returns false.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
