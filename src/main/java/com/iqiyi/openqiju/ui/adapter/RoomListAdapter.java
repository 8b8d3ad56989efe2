/*
 * Feeds a sticky header list of rooms grouped by each room's user tag. setRooms copies the rooms
 * into the adapter's list. getView reuses RoomViewHolder rows, which are views that store
 * themselves as their tag, and pushes the current view type and both callbacks into each row
 * before binding the room. getHeaderView and getHeaderId both read the user tag, so rows with the
 * same tag share one header, and rooms without a tag appear under the default room hint.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.RoomInfo;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.adapter.callback.SelectionCallback;
import com.iqiyi.openqiju.ui.adapter.viewholder.RoomViewHolder;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RoomListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private List<RoomInfo> rooms = new ArrayList<RoomInfo>();
    private Context context;
    /**
     * Passed to every row on each getView, so a value set with setViewType shows on rows as they
     * are next bound, for example after notifyDataSetChanged.
     */
    private int viewType = 2;
    private ItemActionCallback listener;
    private SelectionCallback searchListener = null;

    @Override
    public Object getItem(int position) {
        return getRoomAt(position);
    }

    public RoomListAdapter(Context context, ItemActionCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Clears first and then copies; the view refreshes even when the new list is empty.
     */
    public void setRooms(List<RoomInfo> rooms) {
        this.rooms.clear();
        if (this.rooms != null) {
            this.rooms.addAll(rooms);
        }
        notifyDataSetChanged();
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setSearchListener(SelectionCallback searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    public int getCount() {
        if (rooms == null)
            return 0;
        return rooms.size();
    }

    /**
     * Negative positions give null; others go straight to List.get.
     */
    public RoomInfo getRoomAt(int position) {
        if (position < 0)
            return null;
        return rooms.get(position);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup arg2) {
        RoomViewHolder holder;
        if (contentView == null) {
            holder = new RoomViewHolder(context);
            holder.setTag(holder);
            contentView = holder;
        } else {
            holder = (RoomViewHolder) contentView.getTag();
        }

        // These settings are applied on every call because a recycled row may have been bound with
        // older values.
        holder.setViewType(this.viewType);
        holder.setListener(listener);
        holder.setSearchListener(this.searchListener);

        RoomInfo room = getRoomAt(position);
        holder.bind(room);

        return contentView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A new header view is built on every call and convertView is not reused. Sizes are in dp:
        // 28 high with 15 of left padding, and the text is 17dip.
        TextView txtHead = new TextView(context);
        txtHead.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UIUtils.dpToPx(context, 28)));
        txtHead.setPadding(UIUtils.dpToPx(context, 15), 0, 0, 0);
        txtHead.setGravity(Gravity.CENTER_VERTICAL);
        txtHead.setBackgroundColor(context.getResources().getColor(R.color.qiju_pinned_head_bg_grey));
        txtHead.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        txtHead.setTextColor(context.getResources().getColorStateList(R.color.qiju_pinned_head_text_grey));
        String groupName = rooms.get(position).getUserTag();
        // A null or empty tag shows the qiju_hint_room string.
        txtHead.setText(TextUtils.isEmpty(groupName) ? context.getResources().getString(R.string.qiju_hint_room) : groupName);
        return txtHead;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with equal group names share a header; a null group name shares the empty name's header,
        // matching getHeaderView.
        String groupName = rooms.get(position).getUserTag();
        return groupName == null ? 0 : groupName.hashCode();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
