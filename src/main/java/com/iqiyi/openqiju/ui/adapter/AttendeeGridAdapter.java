/*
 * Grid adapter whose items are strings holding numeric user IDs. Each cell resolves its ID to a
 * contact name and shows a default avatar generated from that name. The lookup goes first to
 * PeerNameUtils.getContact; if that returns nothing, resolvePeerName is called and its listener
 * fills the cell later. Rows reuse a GridViewHolder kept in the view tag.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.listener.PeerNameUpdateListener;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.PeerNameUtils;

import java.util.List;

public class AttendeeGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept by reference. A null list gives a count of zero, but getName would then throw.
     */
    private List<String> names = null;

    public AttendeeGridAdapter(Context context, List<String> names) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.names = names;
    }

    @Override
    public int getCount() {
        if (names == null) {
            return 0;
        }
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return getName(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Has no bounds or null check, so callers must pass positions below getCount.
     */
    public String getName(int position) {
        return names.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.item_attendees_grid, parent, false);
            GridViewHolder holder = new GridViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
        }

        // The tag is read after both branches, so new and recycled rows go through the same bind
        // path.
        GridViewHolder holder = (GridViewHolder) rowView.getTag();
        holder.bind(position);

        return rowView;
    }

    private class GridViewHolder {
        int position;
        LinearLayout baseLayout;
        TextView nameView;
        ImageView iconView;

        public GridViewHolder(View rowView) {
            baseLayout = (LinearLayout) rowView.findViewById(R.id.ll_base);
            nameView = (TextView) rowView.findViewById(R.id.tv_name);
            iconView = (ImageView) rowView.findViewById(R.id.iv_icon);
        }

        public void bind(int position) {
            this.position = position;
            String name = getName(position);
            try {
                // A name that is not a decimal long, such as "abc", throws NumberFormatException.
                // The trace is printed and the cell keeps whatever text and icon it had before.
                final Long userID = Long.parseLong(name);
                Contact contact = PeerNameUtils.getContact(userID);
                if (contact != null) {
                    String memberName = contact.getDisplayName();
                    String memberAvatar = contact.getAvatar();
                    nameView.setText(memberName);
                    // The avatar is generated from the display name, with an empty string as the
                    // fourth argument.
                    DefaultAvatarUtils.loadDefaultAvatar(context, memberName, iconView, "");
                } else {
                    // The listener writes the resolved name and its generated avatar into this
                    // holder's views, and the null check guards those view fields.
                    PeerNameUtils.resolvePeerName(userID, new PeerNameUpdateListener() {
                        @Override
                        public void onPeerNameUpdate(String peerName) {
                            if (nameView != null && iconView != null) {
                                nameView.setText(peerName);
                                DefaultAvatarUtils.loadDefaultAvatar(context, peerName, iconView, "");
                            }
                        }
                    });
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
