/*
 * Specializes the meeting row for live shows. It shows a remind button on the right and, in place
 * of the usual status, a live-type badge and a host avatar.
 */
package com.iqiyi.openqiju.ui.adapter.viewholder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.analytics.event.RoomEventDao;
import com.iqiyi.openqiju.model.LiveShow;
import com.iqiyi.openqiju.model.Meeting;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;

public class ConfLiveComingViewHolder extends AppointmentComingViewHolder<LiveShow> {

    public ConfLiveComingViewHolder(Context context) {
        super(context);
    }

    public ConfLiveComingViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isAppointmentType(Meeting appointment) {
        // A null meeting is never treated as a live show.
        if (appointment == null) {
            return false;
        }
        return appointment instanceof LiveShow;
    }

    @Override
    protected void bindRightLeft(TextView textView) {
        // Fills the left button, which the base class shows only for upcoming shows.
        textView.setText(context.getString(R.string.qiju_hint_live_remind));
        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(R.mipmap.qiju_conf_remind), null, null);
    }

    @Override
    protected void bindRightRight(TextView textView) {
        textView.setVisibility(GONE);
    }

    @Override
    protected void bindStatus(TextView subjectText, TextView initiatorText,
                              ImageView iconBackground, ImageView resourceIcon, ImageView typeIcon) {
        initiatorText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // INVISIBLE hides the icon background while it keeps its place in the layout.
        iconBackground.setVisibility(View.INVISIBLE);
        typeIcon.setVisibility(View.VISIBLE);
        // 主题最大长度
        subjectText.setMaxEms(10);
        // The highlight badge is shown once: the flag is cleared and the show is saved through
        // RoomEventDao, so a later bind shows the history or label badge. Highlight takes
        // precedence over the passed state.
        if (appointment.isNeedHighlight()) {
            typeIcon.setImageResource(R.mipmap.qiju_live_highlight_icon);
            appointment.setNeedHighlight(false);
            RoomEventDao.save(appointment);
        } else if (appointment.isPassed()) {
            typeIcon.setImageResource(R.mipmap.qiju_live_history_icon);
        } else {
            typeIcon.setImageResource(R.mipmap.qiju_live_label_icon);
        }
        String nickName = appointment.getHostname();
        initiatorText.setText(nickName);
        // The avatar is loaded from the host name, the same string shown as the initiator.
        DefaultAvatarUtils.loadBlueDefaultAvatar(context, nickName, resourceIcon, "");
    }
}
