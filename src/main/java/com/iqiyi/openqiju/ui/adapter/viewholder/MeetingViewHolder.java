/*
 * A meeting list row that inflates the meeting item layout into itself and fills it from a Meeting
 * through bind. Clicks and long clicks on the base area go to a ListItemClickListener, which
 * receives whichever meeting was bound last, or null before any bind. The meeting field is shared
 * by the click handlers and the peer-name callback. bind picks the row's icon, key colour and key
 * icon from three states: over, running (start time already passed), or not yet started.
 */
package com.iqiyi.openqiju.ui.adapter.viewholder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.Meeting;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.ListItemClickListener;
import com.iqiyi.openqiju.listener.PeerNameUpdateListener;
import com.iqiyi.openqiju.utils.TimeUtils;

public class MeetingViewHolder extends RelativeLayout implements View.OnClickListener {

    /**
     * May be null. The click handlers read it at click time, so setListener can be called before
     * or after bind.
     */
    private ListItemClickListener<Meeting> listener;

    private View rlBase;

    private ImageView iconView;
    private TextView subjectText;
    private TextView initiatorText;
    private TextView timeText;
    private TextView keyText;

    private Context context;

    /**
     * Set only by a non-null bind. The click handlers pass it on, and the peer-name callback
     * compares against it to detect a rebound row.
     */
    private Meeting meeting;

    private TextView deleteText;

    public MeetingViewHolder(Context context) {
        super(context);
        initView(context);
    }

    public MeetingViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // With attachToRoot true, inflate returns this view itself, so the findViewById calls
        // below search the freshly inflated children.
        View parentView = LayoutInflater.from(context).inflate(R.layout.item_meeting_list, this, true);
        rlBase = parentView.findViewById(R.id.rl_base);
        iconView = (ImageView) parentView.findViewById(R.id.iv_icon);
        subjectText = (TextView) parentView.findViewById(R.id.tv_subject);
        initiatorText = (TextView) parentView.findViewById(R.id.tv_initiator);
        timeText = (TextView) parentView.findViewById(R.id.tv_time);
        keyText = (TextView) parentView.findViewById(R.id.tv_key);
        deleteText = (TextView) parentView.findViewById(R.id.tv_delete);

        rlBase.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onLongClick(view, meeting);
                }
                // Returning true consumes the long press, so the plain click listener below is not
                // also fired when the finger lifts.
                return true;
            }
        });
        rlBase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v, meeting);
                }
            }
        });
    }

    public void setListener(ListItemClickListener<Meeting> listener) {
        this.listener = listener;
    }

    /**
     * A null meeting is ignored, so the row keeps its previous texts, styling and bound meeting.
     */
    public void bind(Meeting meeting) {
        if (meeting != null) {
            this.meeting = meeting;
            subjectText.setText(this.meeting.getSubject());
            timeText.setText(TimeUtils.formatTime(this.meeting.getStartTime()));
            keyText.setText(this.meeting.getKey());
            // The initiator name from the Meeting is shown at once, so the row is never blank
            // while the peer-name lookup is pending.
            initiatorText.setText(this.meeting.getInitiatorName());
            // This callback may replace the initiator name set just above. Because rows are
            // reused, a late callback is dropped once the row has been bound to another meeting.
            final Meeting requested = this.meeting;
            QijuApp.getPeerName(this.meeting.getInitiatorUid(), new PeerNameUpdateListener (){
                @Override
                public void onPeerNameUpdate(String name) {
                    if (MeetingViewHolder.this.meeting != requested) {
                        return;
                    }
                    initiatorText.setText(name);
                }
            });

            if(this.meeting.isOver()) { //会议已结束
                //已结束
                keyText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                // The over state sets the key text to a fixed string and removes the key icon. A
                // reused row therefore loses any icon left by a previous running or unstarted
                // meeting.
                keyText.setTextColor(getResources().getColor(R.color.qiju_text_meeting_passed_grey));
                keyText.setText(context.getResources().getString(R.string.qiju_meetings_meeting_over));
                iconView.setImageResource(R.mipmap.qiju_icon_meeting_passed);
            } else {  //会议未结束
                // This is compared against startTime in the same millisecond unit. For example, a
                // meeting that started 5 minutes ago and is not over shows as running, while a
                // start time equal to or later than now shows as not started.
                long nowTime = System.currentTimeMillis();
                if(this.meeting.getStartTime() < nowTime) { //会议进行中
                    //进行中，钥匙图标绿色
                    keyText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.qiju_icon_key_green), null, null, null);
                    keyText.setTextColor(getResources().getColor(R.color.qiju_text_green));
                    iconView.setImageResource(R.mipmap.qiju_icon_meeting_running);
                } else { //会议未开始
                    //未开始，钥匙图标浅蓝色
                    keyText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.qiju_icon_key_lightblue), null, null, null);
                    keyText.setTextColor(getResources().getColor(R.color.qiju_text_meeting_normal_grey));
                    iconView.setImageResource(R.mipmap.qiju_icon_meeting_unstarted);
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
        }
    }
}
