/*
 * Feeds a pinned-section swipe list with a schedule in which items of kind 0 are date header rows
 * and every other kind is a meeting row. setAppointments copies the caller's list into an owned
 * list and refreshes the view. getView either builds a centered TextView header or creates a view
 * holder chosen by the runtime class of the item's Meeting. Each meeting row is bound with the
 * previous meeting, when the previous item is also a meeting, and with a flag telling whether the
 * next item has a different kind, so the holder can draw the row in relation to its neighbours.
 * Only position 0 reports itself as a pinned section.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.listener.ThrottledItemClickListener;
import com.iqiyi.openqiju.model.BookedLiveshow;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.LiveShow;
import com.iqiyi.openqiju.model.Meeting;
import com.iqiyi.openqiju.model.ScheduleItem;
import com.iqiyi.openqiju.ui.adapter.viewholder.AppointmentComingViewHolder;
import com.iqiyi.openqiju.ui.adapter.viewholder.ConfLiveComingViewHolder;
import com.iqiyi.openqiju.ui.adapter.viewholder.LiveshowComingViewHolder;
import com.iqiyi.openqiju.ui.adapter.viewholder.MeetingComingViewHolder;
import com.iqiyi.openqiju.ui.widget.swipelistview.PinnedSectionSwipeListView;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议列表Adapter
 */
public class AppointmentAdapter extends BaseAdapter implements PinnedSectionSwipeListView.PinnedSectionCallback {
    /**
     * Used to create the header TextViews and every meeting view holder.
     */
    private Context context;
    /**
     * Owned copy of the schedule. It is only cleared and refilled by setAppointments and is never
     * reassigned, so it stays non-null.
     */
    private List<ScheduleItem> appointments = new ArrayList<>();
    /**
     * Handed to every meeting view holder on each getView call.
     */
    private ThrottledItemClickListener itemClickListener = null;
    private AppointmentComingViewHolder.ActionListener listener = null;

    /**
     * 构造函数
     *
     * @param context
     */
    public AppointmentAdapter(Context context, ThrottledItemClickListener itemClickListener, AppointmentComingViewHolder.ActionListener listener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.listener = listener;
    }

    /**
     * 设置数据
     *
     * @param appointments
     */
    public void setAppointments(List<ScheduleItem> appointments) {
        // A null argument keeps the current rows and skips the refresh, while an empty list clears
        // all rows.
        if (appointments != null) {
            this.appointments.clear();
            this.appointments.addAll(appointments);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if (appointments == null) {
            return 0;
        }
        return appointments.size();
    }

    @Override
    public Object getItem(int i) {
        return getAppointment(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * 获取会议数据
     *
     * @param position
     * @return
     */
    public ScheduleItem getAppointment(int position) {
        if (appointments == null) {
            // Returns a fresh empty item rather than null when there is no list; a position out of
            // range still throws from List.get.
            return new ScheduleItem();
        }
        return appointments.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Kind 0 maps to header type 0, and any other kind, such as 1 or 2, maps to row type 1,
        // which matches the two types from getViewTypeCount.
        if (getAppointment(position).getKind() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isPinnedSection(int i) {
        // Only the first position is pinned, whatever its kind.
        if (i == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, and these shift whenever setAppointments replaces the list.
        return false;
    }

    /**
     * 获取条目View
     *
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View rowView = convertView;
        switch (type) {
            case 0:
                //抬头日期
                TextView headerView;
                // The header is stored as its own tag, so a recycled header row is recovered
                // through getTag.
                if (convertView == null) {
                    headerView = createHeaderView();
                    rowView = headerView;
                    rowView.setTag(headerView);
                } else {
                    headerView = (TextView) convertView.getTag();
                }
                // The header text is the item's time, formatted with its year by TimeAndTextUtils.
                headerView.setText(TimeAndTextUtils.formatDateWithYear(getAppointment(position).getTime()));
                break;
            case 1:
                AppointmentComingViewHolder viewHolder = null;
                Meeting meeting = getAppointment(position).getMeeting();
                // A recycled holder is dropped when isAppointmentType says it does not match this
                // meeting.
                if (convertView != null) {
                    viewHolder = (AppointmentComingViewHolder) convertView.getTag();
                    if (!viewHolder.isAppointmentType(meeting)) {//如果不是对应类型的
                        viewHolder = null;//那么不复用
                    }
                }

                // The holder is built fresh from the meeting's runtime class, checked as
                // BookedMeeting, then BookedLiveshow, then LiveShow, and the result replaces
                // whatever the recycle check left.
                if (meeting instanceof BookedMeeting) {
                    viewHolder = new MeetingComingViewHolder(context);
                } else if (meeting instanceof BookedLiveshow) {
                    viewHolder = new LiveshowComingViewHolder(context);
                } else if (meeting instanceof LiveShow) {
                    viewHolder = new ConfLiveComingViewHolder(context);
                }
                // The holder is itself the row View and tags itself, so the recycle path can cast
                // getTag back to a holder.
                rowView = viewHolder;
                rowView.setTag(viewHolder);
                viewHolder.setListener(listener);
                viewHolder.setItemClickListener(this.itemClickListener);
                // before stays null at position 0 and whenever the previous item is a header.
                Meeting before = null;
                if (position > 0) {
                    if (getAppointment(position - 1).getKind() == 1) {
                        before = getAppointment(position - 1).getMeeting();
                    }
                }
                // The last position is tested first, so position + 1 is never read past the end.
                // For kinds [0, 1, 1, 0], position 1 gets false because the next kind is also 1,
                // and position 2 gets true because the next kind is 0.
                boolean hasSection = true;
                if (position == getCount() - 1 || getAppointment(position).getKind() == getAppointment(position + 1).getKind()) {
                    hasSection = false;
                }
                viewHolder.bind(meeting, before, hasSection, false);
                break;
            default:
                break;
        }
        return rowView;
    }

    /**
     * Builds a full-width, 42dp-tall header with centered 20dp grey text. AbsListView.LayoutParams
     * is used because the view is a direct child of the list.
     */
    private TextView createHeaderView() {
        TextView rowView;
        TextView textView = new TextView(context);
        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UIUtils.dip2px(context, 42)));
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(context.getResources().getColor(R.color.whiteButtonPressed));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setTextColor(context.getResources().getColorStateList(R.color.qiju_light_grey));
        rowView = textView;
        return rowView;
    }
}
