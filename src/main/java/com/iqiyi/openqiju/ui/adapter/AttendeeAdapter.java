/*
 * RecyclerView adapter that shows the given attendees by display name, where both the name and a
 * cross icon act as remove controls. The list is kept by reference and not copied, so the count
 * and the rows follow whatever the caller and AttendeeManager do to it; the adapter makes no
 * notify calls of its own. A remove request ignores contacts already invited; for any other
 * contact it clears the selection and hands the contact to the AttendeeManager singleton.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.model.Contact;

import java.util.List;

public class AttendeeAdapter extends RecyclerView.Adapter<AttendeeAdapter.AttendeeViewHolder> {
    private LayoutInflater inflater;
    /**
     * Shared with the caller and read directly by getItemCount, so it must be non-null.
     */
    private List<Contact> attendees;

    public AttendeeAdapter(Context context, List<Contact> attendees) {
        inflater = LayoutInflater.from(context);
        this.attendees = attendees;
    }

    @Override
    public AttendeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAttendeeViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final AttendeeViewHolder viewHolder, int position) {
        bindAttendee(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return attendees.size();
    }

    /**
     * 创建AttendeeViewHolder
     *
     * @param parent
     * @param viewType
     * @return
     */
    public AttendeeViewHolder createAttendeeViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot set to false, since RecyclerView attaches the row itself.
        View rowView = inflater.inflate(R.layout.item_attendee_list, parent, false);
        AttendeeViewHolder viewHolder = new AttendeeViewHolder(rowView);
        viewHolder.nameText = (TextView) rowView.findViewById(R.id.tv_attendee);
        viewHolder.removeIcon = (ImageView) rowView.findViewById(R.id.iv_cross);
        return viewHolder;
    }

    /**
     * 绑定AttendeeViewHolder
     *
     * @param viewHolder
     * @param position
     */
    public void bindAttendee(final AttendeeViewHolder viewHolder, final int position) {
        // The position is captured when the row is bound, and both click listeners call
        // removeAttendee with that same value.
        viewHolder.nameText.setText(attendees.get(position).getDisplayName());
        viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAttendee(position);
            }
        });
        viewHolder.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAttendee(position);
            }
        });
    }

    private void removeAttendee(int position) {
        Contact ct = attendees.get(position);
        // Contacts already invited cannot be removed, so the click is ignored for them.
        if (ct.isInvited()) { //已经参会
            return;
        }
        // The selected flag is cleared before the manager removal, so a removed contact no longer
        // counts as selected.
        ct.setSelected(false);
        AttendeeManager.getInstance().removeAttendee(ct);
    }

    /**
     * Its fields are filled by createAttendeeViewHolder, not by this constructor.
     */
    public static class AttendeeViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView removeIcon;

        public AttendeeViewHolder(View itemView) {
            super(itemView);
        }
    }
}
