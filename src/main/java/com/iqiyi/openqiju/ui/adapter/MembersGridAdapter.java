/*
 * Lays out a grid of meeting members plus action cells such as add and minus, each one a
 * MemberChange. The adapter keeps the caller's list itself; setMembers swaps the reference and
 * refreshes. Each recycled cell carries a MemberViewHolder in its tag, which binds by position.
 * Member cells show the user's avatar and name, plus a remove badge for users other than the
 * current one when the grid is editable; other cells show a drawable taken from the entry's count.
 * Taps on the icon are routed to the MemberActionListener by entry type, and taps on the badge go
 * to onRemoveClick.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.MemberChange;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.PeerNameUtils;

import java.util.List;

public class MembersGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * This is the caller's list, not a copy, so outside changes show after the next refresh.
     */
    private List<MemberChange> members;
    private MemberActionListener callback = null;
    private boolean editable;

    @Override
    public Object getItem(int position) {
        return getMemberAt(position);
    }

    public interface MemberActionListener {
        void onMemberClick(View view, int position, MemberChange member);
        void onRemoveClick(View view, int position, MemberChange member);
        void onAddClick(View view);
        void onMinusClick(View view);
    }

    public MembersGridAdapter(Context context, List<MemberChange> members, boolean editable) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.members = members;
        this.editable = editable;
    }

    public void setMembers(List<MemberChange> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    public void setCallback(MemberActionListener callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        if(this.members == null) {
            return 0;
        }
        return this.members.size();
    }

    /**
     * There is no range check, so positions must lie in 0 to getCount minus one.
     */
    public MemberChange getMemberAt(int position) {
        return this.members.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_members_grid, parent, false);
            holder = new MemberViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        holder.bind(position);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class MemberViewHolder implements View.OnClickListener {
        LinearLayout layout;
        TextView nameView;
        ImageView iconView;
        ImageView removeView;
        /**
         * Position of the last bind. Click handlers look the entry up again with it, so they see
         * the list as it is at tap time.
         */
        int position;

        public MemberViewHolder(View itemView) {
            this.layout = (LinearLayout) itemView.findViewById(R.id.ll_base);
            this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
            this.iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            this.removeView = (ImageView) itemView.findViewById(R.id.iv_remove);
        }

        public void bind(int position) {
            this.position = position;
            MemberChange m = getMemberAt(position);
            if(m.getType() == MemberChange.ChangeType.MEMBER_TYPE) {
                String name = m.getName();
                this.nameView.setText(name);
                // The avatar comes from PeerNameUtils when it knows this user id; otherwise an
                // empty avatar is passed along with the name and colour.
                Long userId = m.getMember().getContact().getUserId();
                Contact userInfo = PeerNameUtils.getContact(userId);
                String avatar = "";
                if(userInfo != null) {
                    avatar = userInfo.getAvatar();
                }
                // The current user is drawn on green and gets no remove badge. Others are drawn on
                // blue and get the badge only when the grid is editable.
                if( userId == QijuApp.getCurrentUser().getUserId() ) {
                    //自己
                    DefaultAvatarUtils.loadAvatarWithColor(context, name,
                            context.getResources().getColor(R.color.qiju_default_user_icon_bg_green), iconView, avatar);
                    removeView.setVisibility(View.GONE);
                }else {
                    DefaultAvatarUtils.loadAvatarWithColor(context, name,
                            context.getResources().getColor(R.color.qiju_default_user_icon_bg_blue), iconView, avatar);
                    removeView.setVisibility(editable ? View.VISIBLE : View.GONE);
                }
            }else if(m.getCount() > 0) {
                // For non-member entries the count holds a drawable resource id and is used only
                // when above zero; in that case the remove badge is hidden.
                this.iconView.setImageResource(m.getCount());
                this.removeView.setVisibility(View.GONE);
            }

            // An empty name hides the label with INVISIBLE, which keeps its space in the cell; a
            // member's name is set again here.
            if(TextUtils.isEmpty(m.getName())) {
                this.nameView.setVisibility(View.INVISIBLE);
            }else {
                this.nameView.setText(m.getName());
                this.nameView.setVisibility(View.VISIBLE);
            }
            // Listeners are attached on each bind; the handler relies only on the stored position.
            this.iconView.setOnClickListener(this);
            this.removeView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Icon taps dispatch on the entry type: MEMBER_TYPE calls onMemberClick with the
            // entry, ADD_TYPE calls onAddClick and MINUS_TYPE calls onMinusClick. Other types, or
            // a missing callback, do nothing.
            switch (view.getId()) {
                case R.id.iv_icon:
                    if(callback != null) {
                        if(getMemberAt(this.position).getType() == MemberChange.ChangeType.MEMBER_TYPE) {
                            callback.onMemberClick(view, this.position, getMemberAt(this.position));
                        }else if(getMemberAt(this.position).getType() == MemberChange.ChangeType.ADD_TYPE) {
                            callback.onAddClick(view);
                        }else if(getMemberAt(this.position).getType() == MemberChange.ChangeType.MINUS_TYPE) {
                            callback.onMinusClick(view);
                        }
                    }
                    break;
                case R.id.iv_remove:
                    if(callback != null) {
                        callback.onRemoveClick(view, this.position, getMemberAt(this.position));
                    }
                    break;
            }
        }
    }
}
