/*
 * Renders one meeting row in a list as a RelativeLayout that inflates its own content, which bind
 * fills for each item. Construction inflates the layout and sends clicks on the row body and on
 * the two right-hand buttons to onClick. onClick forwards them, with the currently bound meeting,
 * to an item click listener or an ActionListener set from outside. bind stores the meeting, then
 * updates the month title, the right buttons, the date column, the details and the separator in
 * that order, and each step reads the stored meeting. Subclasses supply the type test, the status
 * area and the content of both right buttons.
 */
package com.iqiyi.openqiju.ui.adapter.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.listener.ThrottledItemClickListener;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.model.Meeting;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.UIUtils;

/**
 * T fixes the meeting subclass that bind accepts and that subclasses read through the protected
 * appointment field.
 */
public abstract class AppointmentComingViewHolder<T extends Meeting> extends RelativeLayout implements View.OnClickListener {

    protected Context context;
    /**
     * Null until the first bind, and onClick passes whatever is stored, so a click before binding
     * delivers null.
     */
    protected T appointment;
    private TextView title;
    private View itemBase;
    private View backLayout;
    private ImageView icon;
    private ImageView iconBackground;
    private ImageView typeIcon;
    private View separator;
    private TextView dateText;
    private TextView subjectText;
    private TextView weekText;
    private TextView initiatorText;
    private TextView timeText;
    private TextView keyText;
    private TextView rightLeftButton;
    private TextView rightRightButton;
    private TextView ongoingText;

    /**
     * Held as a raw ActionListener, so the meeting reaches it without any check against Target.
     */
    private ActionListener listener;
    private ThrottledItemClickListener itemClickListener;


    public AppointmentComingViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AppointmentComingViewHolder(Context context) {
        super(context);
        initViews(context);
    }

    protected void initViews(Context context) {
        this.context = context;
        // attachToRoot is true, so the returned view is this layout itself and the found views are
        // its descendants.
        View v = LayoutInflater.from(context).inflate(R.layout.item_meeting_list, this, true);
        title = (TextView) v.findViewById(R.id.tv_title);
        itemBase = v.findViewById(R.id.rl_base);
        backLayout = v.findViewById(R.id.rl_back);
        icon = (ImageView) v.findViewById(R.id.iv_icon);
        iconBackground = (ImageView) v.findViewById(R.id.iv_icon_bg);
        typeIcon = (ImageView) v.findViewById(R.id.iv_type);
        ongoingText = (TextView) v.findViewById(R.id.tv_meeting_ongoing);
        separator = v.findViewById(R.id.v_separate);
        dateText = (TextView) v.findViewById(R.id.tv_date);
        weekText = (TextView) v.findViewById(R.id.tv_week);
        subjectText = (TextView) v.findViewById(R.id.tv_subject);
        initiatorText = (TextView) v.findViewById(R.id.tv_initiator);
        timeText = (TextView) v.findViewById(R.id.tv_time);
        keyText = (TextView) v.findViewById(R.id.tv_key);
        rightLeftButton = (TextView) v.findViewById(R.id.tv_right_left);
        rightRightButton = (TextView) v.findViewById(R.id.tv_right_right);

        // All three clicks go to this class's onClick, which tells them apart by view id.
        itemBase.setOnClickListener(this);
        rightLeftButton.setOnClickListener(this);
        rightRightButton.setOnClickListener(this);
    }

    /**
     * The meeting must be non-null because every update step reads its start time. preAppointment
     * is the item shown just above, or null for the first item.
     */
    public final void bind(T appointment, Meeting preAppointment, boolean isLast, boolean showTitle) {
        // Stored first because every update method below reads this field rather than a parameter.
        this.appointment = appointment;
        // 标题
        if (preAppointment != null &&
                !ShareUtils.isSameMonth(appointment.getStartTime(), preAppointment.getStartTime()) && showTitle) {
            title.setVisibility(VISIBLE);
        } else {
            title.setVisibility(GONE);
        }
        title.setText(TimeAndTextUtils.formatDateWithYear(appointment.getStartTime()));
        // 初始化右键按钮
        updateRightButtons();
        // 左边日期与星期
        boolean hideDateAndWeek = ShareUtils.isSameDay(this.appointment.getStartTime(),
                preAppointment == null ? -1L : preAppointment.getStartTime());
        updateDateAndWeek(hideDateAndWeek);
        // 内容部分
        updateDetails();
        // 分割线
        if (isLast) {
            separator.setVisibility(GONE);
        } else {
            separator.setVisibility(VISIBLE);
        }
    }


    /**
     * Each button takes 92 dp of the back layout. An upcoming meeting with recording disabled gets
     * 184 dp, a meeting meeting just one condition gets 92 dp, and one meeting neither gets 0.
     */
    private void updateRightButtons() {
        // 右键空间: 两个按钮
        int offset = 0;
        boolean addLeft = appointment.isUpcoming();
        boolean addRight = appointment.isRecordDisabled();
        if (addLeft) {
            offset += UIUtils.dip2px(context, 92);
        }
        if (addRight) {
            offset += UIUtils.dip2px(context, 92);
        }
        RelativeLayout.LayoutParams params = (LayoutParams) backLayout.getLayoutParams();
        params.width = offset;
        backLayout.setLayoutParams(params);
        // 右侧左键
        if (addLeft) {
            bindRightLeft(rightLeftButton);
            // A notify status of 1 paints the remind button green; any other value paints it grey.
            if (appointment.getNotifyStatus() == 1) {
                rightLeftButton.setBackgroundColor(context.getResources().getColor(R.color.qiju_color_41d981));
            } else {
                rightLeftButton.setBackgroundColor(context.getResources().getColor(R.color.qiju_meeting_item_right_bg_grey));
            }
            rightLeftButton.setVisibility(VISIBLE);
        } else if (addRight) {
            rightLeftButton.setVisibility(GONE);
        }
        // 右侧右键
        if (addRight) {
            bindRightRight(rightRightButton);
            rightRightButton.setVisibility(VISIBLE);
        } else {
            rightRightButton.setVisibility(GONE);
        }
    }

    /**
     * 左侧日期星期
     *
     * @param hideDate 是否隐藏日期
     */
    private void updateDateAndWeek(boolean hideDate) {
        // Past meetings are drawn in light grey, others in green.
        if (appointment.isPassed()) {
            dateText.setTextColor(context.getResources().getColor(R.color.qiju_light_grey));
            weekText.setTextColor(context.getResources().getColor(R.color.qiju_light_grey));
        } else {
            dateText.setTextColor(context.getResources().getColor(R.color.qiju_color_1cc162));
            weekText.setTextColor(context.getResources().getColor(R.color.qiju_color_1cc162));
        }
        String dayOfMonth = "", weekday = "";
        // When hidden, the texts become empty strings rather than the views being hidden, so the
        // views stay in the layout.
        if (!hideDate) {
            dayOfMonth = TimeAndTextUtils.formatDayOfMonth(appointment.getStartTime());
            weekday = TimeAndTextUtils.formatWeekday(appointment.getStartTime());
        }
        dateText.setText(dayOfMonth);
        weekText.setText(weekday);
    }

    /**
     * 1. 会议主题
     * 2. 发起人/即时会议状态
     * 3. 时间
     * 4. 会议号
     */
    private void updateDetails() {
        // 主题: 名字
        if (appointment.isPassed()) {
            subjectText.setTextColor(context.getResources().getColor(R.color.qiju_light_grey));
        } else {
            subjectText.setTextColor(context.getResources().getColor(R.color.qiju_text_grey_44));
        }
        subjectText.setText(appointment.getTopic());
        // 发起人/状态
        bindStatus(subjectText, initiatorText, iconBackground, icon, this.typeIcon);
        // 时间
        String time = TimeAndTextUtils.formatTimeLocalized(context, appointment.getStartTime());
        timeText.setText(time);
        // 会议号
        String roomNumber = appointment.getRoomName();
        // Rows without a room name hide the key text.
        if (!TextUtils.isEmpty(roomNumber)) {
            keyText.setText(roomNumber);
            keyText.setVisibility(VISIBLE);
        } else {
            keyText.setVisibility(GONE);
        }
        // A passed meeting keeps the key view's visibility from above but loses its icon and its
        // text.
        if (appointment.isPassed()) { // 已过期
            keyText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            keyText.setTextColor(context.getResources().getColor(R.color.qiju_text_meeting_passed_grey));
            keyText.setText("");
            ongoingText.setVisibility(GONE);
        } else {
            long current = System.currentTimeMillis();
            // A start time equal to the current time counts as not yet started. For example, a
            // start of 1000 ms with now at 1000 ms takes this branch.
            if (appointment.getStartTime() >= current) { // 未开始
                keyText.setCompoundDrawablesWithIntrinsicBounds(
                        context.getResources().getDrawable(R.mipmap.qiju_icon_key_lightblue),
                        null, null, null);
                keyText.setTextColor(context.getResources().getColor(R.color.qiju_text_meeting_normal_grey));
                // 我的会议正在进行中
                ongoingText.setVisibility(GONE);
            } else { // 已开始
                keyText.setCompoundDrawablesWithIntrinsicBounds(
                        context.getResources().getDrawable(R.mipmap.qiju_icon_key_green),
                        null, null, null);
                keyText.setTextColor(context.getResources().getColor(R.color.qiju_color_3aca77));
                // 我的会议正在进行中状态
                ongoingText.setVisibility(appointment instanceof BookedMeeting ? VISIBLE : GONE);
            }
        }
    }


    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setItemClickListener(ThrottledItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(View v) {
        // Each case null-checks its listener, so a click whose listener is unset does nothing.
        switch (v.getId()) {
            case R.id.rl_base:
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, appointment);
                }
                break;
            case R.id.tv_right_left:
                if (listener != null) {
                    listener.onLeftClick(v, appointment);
                }
                break;
            case R.id.tv_right_right:
                if (listener != null) {
                    listener.onRightClick(v, appointment);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tells whether a given meeting is the kind this holder renders.
     */
    public abstract boolean isAppointmentType(Meeting appointment);

    /**
     * Receives the views as parameters; implementations may also read the protected appointment
     * field set by bind.
     */
    protected abstract void bindStatus(TextView subjectText, TextView initiatorText, ImageView iconBackground, ImageView resourceIcon, ImageView typeIcon);

    protected abstract void bindRightLeft(TextView textView);

    protected abstract void bindRightRight(TextView textView);

    /**
     * Target is the type of the meeting passed back, but the holder stores the listener raw, so
     * that type is not enforced.
     */
    public interface ActionListener<Target> {

        /**
         * 左右两个按钮的监听
         */
        void onRightClick(View v, Target t);

        void onLeftClick(View v, Target t);
    }
}
