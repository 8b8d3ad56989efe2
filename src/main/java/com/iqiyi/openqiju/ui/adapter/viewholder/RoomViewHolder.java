/*
 * Shows a room row with a status badge, a selection icon and a name whose remark substring is
 * coloured. Taps work in one of two modes. In viewType 1 a tap adds the room to the shared
 * UserInfoManager list, shares it and reports to the search callback. In any other mode a tap
 * toggles the room's selected flag, capped by maxSelectedNum, and notifies an ItemActionCallback.
 * Only rooms with status 1 that are not invited react to taps. The RoomInfo given to bind is
 * changed in place by a toggle, so bind must run before any tap.
 */
package com.iqiyi.openqiju.ui.adapter.viewholder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.ThrottledClickListener;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.RoomInfo;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.adapter.callback.SelectionCallback;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.EventListUtils;
import com.iqiyi.openqiju.utils.ShareUtils;

/**
 * Implements the viewholder which encapsulate a list item.
 */
public class RoomViewHolder extends RelativeLayout implements View.OnClickListener {

    private RoomInfo room;
    private TextView statusView;
    private ImageView iconView;
    private TextView nameView;
    private RelativeLayout rootView;

    private ItemActionCallback listener;

    private Context context;

    /**
     * Default cap of 8 selections; when the current user is already in the shared list, one more
     * entry is allowed.
     */
    private int maxSelectedNum = 8;

    /**
     * Any value other than 1 means toggle mode, which is what the default 2 selects.
     */
    private int viewType = 2;

    private SelectionCallback searchListener = null;

    public RoomViewHolder(Context context) {
        super(context);
        initView(context);
    }
    public RoomViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.item_room_list, this, true);

        rootView = (RelativeLayout) view.findViewById(R.id.rl_base);
        statusView = (TextView) view.findViewById(R.id.tv_room_status);
        nameView = (TextView) view.findViewById(R.id.tv_room_name);
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        iconView.setVisibility(VISIBLE);

        // This first listener reads viewType at click time, so the mode is right even before
        // setViewType runs; setViewType later replaces it.
        rootView.setOnClickListener(new ThrottledClickListener() {
            @Override
            protected void handleClick(View view) {
                if (viewType == 1) {
                    addToSelection();
                } else {
                    toggleSelection();
                }
            }
        });
    }

    /**
     * Swaps the click listener: type 1 gets a throttled add listener, and anything else uses this
     * class's onClick, which is not throttled. The icon's visibility only follows the new type on
     * the next bind.
     */
    public void setViewType(int type) {
        viewType = type;
        if (viewType == 1) {
            rootView.setOnClickListener(new ThrottledClickListener() {
                @Override
                protected void handleClick(View view) {
                    addToSelection();
                }
            });
        } else {
            rootView.setOnClickListener(RoomViewHolder.this);
        }
    }

    public void setMaxSelectedNum(int num) {
        this.maxSelectedNum = num;
    }

    public void setListener(ItemActionCallback callback) {
        this.listener = callback;
    }

    public void setSearchListener(SelectionCallback callback) {
        this.searchListener = callback;
    }

    /**
     * The remark is used as the substring to colour inside the display name.
     */
    public void bind(RoomInfo room) {
        this.room = room;
        updateStatus(this.room.getStatus(), this.room.isSelected());
        nameView.setText(highlightKeyword(this.room.getDisplayName(), this.room.getRemark()));
    }
    /**
     * Colours only the first occurrence of keyword, e.g. source "Room A1", keyword "A1" gives a
     * span over 5 to 7. Both strings must be non-null.
     */
    private SpannableStringBuilder highlightKeyword(String source, String keyword) {
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        int start = source.indexOf(keyword);
        if (start != -1) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.qiju_color_3aca77));
            int flag = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
            builder.setSpan(foregroundColorSpan, start, start + keyword.length(), flag);
        }
        return builder;
    }
    /**
     * Statuses 0 and 2 show the disabled icon, and 1 shows the checked or add icon by selection.
     * Any other status leaves the views as a previous bind left them.
     */
    private void updateStatus(int status, boolean selected) {
        switch (status) {
            case 0:
                statusView.setBackgroundResource(R.drawable.qiju_bg_rectangle_status_grey);
                iconView.setImageResource(R.mipmap.qiju_check_unable);
                rootView.setBackgroundResource(R.color.qiju_white);
                break;
            case 1:
                statusView.setBackgroundResource(R.drawable.qiju_bg_rectangle_green);
                if (selected){
                    iconView.setImageResource(R.mipmap.qiju_check_pitch);
                    rootView.setBackgroundResource(R.color.qiju_bg_item_grey_selected);
                } else {
                    iconView.setImageResource(R.mipmap.qiju_add_normal_icon);
                    rootView.setBackgroundResource(R.color.qiju_white);
                }
                break;
            case 2:
                statusView.setBackgroundResource(R.drawable.qiju_bg_rectangle_orange);
                iconView.setImageResource(R.mipmap.qiju_check_unable);
                rootView.setBackgroundResource(R.color.qiju_white);
                break;
            default:
                break;
        }
        // Invited rooms always appear selected, overriding the status styling above.
        if (room.isInvited()) {
            iconView.setImageResource(R.mipmap.qiju_check_pitch);
            rootView.setBackgroundResource(R.color.qiju_bg_item_grey_selected);
        }
        // Pick mode hides the icon entirely, and GONE also removes its space.
        if (viewType == 1) {
            iconView.setVisibility(View.GONE);
        }
    }

    private void toggleSelection() {
        // Only rooms with status 1 that are not invited can be selected or deselected.
        if (room.getStatus() != 1 || room.isInvited()) {
            return;
        }
        // Whether the current user's id is already in the shared list, which earns one extra slot.
        boolean self = EventListUtils.containsId(UserInfoManager.getInstance().getUserList(), QijuApp.getUserInfo().getUserId());
        int currentNum = UserInfoManager.getInstance().getUserList().size();
        //限制选中最多人数
        if (!room.isSelected() && currentNum >= maxSelectedNum && !self
                || (!room.isSelected() && currentNum >= maxSelectedNum + 1 && self)) {
            ToastManager.show(context.getResources().getString(R.string.qiju_hint_selected_maximum), Toast.LENGTH_SHORT);
            return;
        }

        // Without a listener the tap changes nothing, not even the selected flag.
        if (listener != null) {
            int iconRes;
            if (!room.isSelected()) {
                iconRes = R.mipmap.qiju_check_pitch;
            } else {
                iconRes = R.mipmap.qiju_add_normal_icon;
            }
            iconView.setImageResource(iconRes);
            // The flag is flipped on the shared RoomInfo, so a later bind redraws the same state.
            // The listener hears additions via onItemEdit and removals via onItemCancel.
            room.setSelected(!room.isSelected());
            if (room.isSelected()) {
                listener.onItemEdit(room);
                rootView.setBackgroundResource(R.color.qiju_bg_item_grey_selected);
            } else {
                listener.onItemCancel(room);
                rootView.setBackgroundResource(R.color.qiju_white);
            }
        }
    }

    /**
     * Adds the room with no cap check and no toggle, shares it with type 1, then reports true to
     * the search callback.
     */
    private void addToSelection() {
        if (room.getStatus() != 1 || room.isInvited()) {
            return;
        }
        UserInfoManager.getInstance().addRoomToList(room);
        ShareUtils.shareRecord(context, room.getUserId(), 1);
        if (searchListener != null) {
            searchListener.onSelectionChanged(true);
        }
    }

    @Override
    public void onClick(View v) {
        toggleSelection();
    }
}
