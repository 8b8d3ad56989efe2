/*
 * Lets the logged-in user create an instant two-hour meeting by shaking the device (ShakeListener
 * calls onShake) or by swiping the flag view (the SwipeToRotateLayout callbacks). Both paths stop
 * shake detection, disable the join button, animate the flag away, widen the info panel and then
 * call reserveInstantConference. That method books through ContactApi and either shows the session
 * id or switches the button to retry. mType decides what the button does next, and
 * mMeetingCreateType tells resetShakeLay which animation to undo. bCanShake keeps onResume from
 * re-arming the listener while a meeting is pending or shown.
 */
package com.iqiyi.openqiju.ui.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.analytics.event.MeetingEventDao;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.GeneralActionCallback;
import com.iqiyi.openqiju.listener.ShakeListener;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.widget.SpaceKeyTextView;
import com.iqiyi.openqiju.ui.widget.SwipeToRotateLayout;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.List;

public class ShakeOffActivity extends BaseActivity implements View.OnClickListener, ShakeListener.OnShakeListener {

    private TextView mMeetingTopic;     //会议名称
    private TextView mMeetingCreating;      //会议状态
    private SpaceKeyTextView mMeetingPwd;       //会议主题密码
    private TextView mMeetingJoin;     //进入会议
    private ImageView mCancel;     //取消
    private SwipeToRotateLayout mRlShake;     //摇旗布局
    private RelativeLayout mRlMeetingInfo;    //摇旗后会议主题上的背景

    /**
     * Created in registerListener during onCreate. The lifecycle methods null-check it, but
     * startShakeListener and stopShakeListener do not, so they rely on onCreate having run.
     */
    private ShakeListener mShakeListener = null;
    private SoundPool mSndPool;
    private int mSndRes;
    /**
     * CLICK_TYPE_JOIN_ROOM makes the join button call ShareUtils.joinRoom, and
     * CLICK_TYPE_RECREATE_ROOM makes it reset the layout so the user can shake or swipe again.
     * Only the booking callback changes it, and the button stays disabled until that callback
     * runs.
     */
    private int mType = CLICK_TYPE_JOIN_ROOM;   //用于记录摇摆完后应该点击哪种按钮
    /**
     * Set to SHAKE or SWIPE after a creation starts and cleared by resetShakeLay. The shake path
     * moved the flag with its own animators, so resetShakeLay must reverse them; the swipe path
     * did not.
     */
    private int mMeetingCreateType = MEETING_CREATE_TYPE_NO_CREATE;      //用于记录创建房间的方式

    private BookedMeeting mMeetingInfo;     //会议信息

    private static final int MEETING_CREATE_TYPE_NO_CREATE = 0;      //没有创建房间的操作
    private static final int MEETING_CREATE_TYPE_BY_SHAKE = 1;    //摇旗创建房间操作
    private static final int MEETING_CREATE_TYPE_BY_SWIPE = 2;    //快滑创建房间操作
    private static final int CLICK_TYPE_JOIN_ROOM = 100;     //点击进入房间
    private static final int CLICK_TYPE_RECREATE_ROOM = 101;    //再次创建房间
    /**
     * 2 h × 60 min × 60 s × 1000 ms = 7,200,000 ms, which is added to the start time to give the
     * end time.
     */
    private static final long SIMPLE_MEETING_DURATION = 7200000L;       //临时会议2小时
    /**
     * Cleared while a meeting is being created, so returning to the screen does not start a second
     * creation by shaking.
     */
    private boolean bCanShake = false;

    private final float mShakeAngle = -25f;     //摇旗动画中左边旋转角度
    /**
     * Rotation timeline in startShakeAnim: 0 to -25° over 150 ms, -25° to 25° over 300 ms, then
     * 25° to 0 over 150 ms, ending at 600 ms.
     */
    private final int mShakeLeftAnimDuration = 150;    //旋转到左边动画的过程
    private final int mShakeDisappearAnimDuration = 200;    //抖动后消失动画的过程
    private final int mMeetingAnimDuration = 100;    //抖动后上移动画过程
    private final float mTranslationX = -800;       //消失的距离

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake_off);
        // Set before registerListener so that the first onResume starts listening.
        bCanShake = true;
        initViews();
        registerListener();
        loadSound();
        // Holds the request fields until a successful booking replaces it with the server's first
        // meeting.
        mMeetingInfo = new BookedMeeting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShakeListener != null && bCanShake) {
            mShakeListener.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mShakeListener != null) {
            mShakeListener.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mShakeListener != null) {
            mShakeListener.stop();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                finish();
                break;

            case R.id.tv_join_room:
                // result is cast to Boolean, but handleSuccess finishes the activity whatever its
                // value is; on failure the screen stays open and shows the message.
                if (mType == CLICK_TYPE_JOIN_ROOM) {
                    ShareUtils.joinRoom(this, mMeetingInfo.getRoomId(),
                        mMeetingInfo.getSessionId(), mMeetingInfo.getAccess(), new GeneralActionCallback() {

                            @Override
                            public void onSuccess(Object result) {
                                handleSuccess((Boolean) result);
                            }

                            public void handleSuccess(Boolean result) {
                                finish();
                            }

                            @Override
                            public void onFailure(String message) {
                                ToastManager.show(message, 0);
                            }
                        }
                    );
                } else {
                    // Retry path: resetShakeLay does nothing if no creation was recorded.
                    resetShakeLay();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onShake() {
        // Same UI change as onSwipeStart. Stopping the listener and disabling swiping prevents a
        // second shake or swipe from booking again while the first request is pending.
        mMeetingCreating.setVisibility(View.VISIBLE);
        mMeetingCreating.setText(getResources().getString(R.string.qiju_hint_meeting_creating));
        mMeetingCreating.setTextColor(getResources().getColor(R.color.qiju_color_cccccc));
        mMeetingJoin.setEnabled(false);
        mMeetingJoin.setText(getResources().getString(R.string.qiju_meetings_join_meeting_btn));
        stopShakeListener();
        mRlShake.setCanSwipe(false);

        startShakeAnim();
        try {
            // Arguments are sound id, left volume 1, right volume 1, priority 0, loop 0 and rate
            // 1.2. Any exception is caught so that a sound failure cannot stop the booking below.
            mSndPool.play(mSndRes, 1, 1, 0, 0, 1.2f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reserveInstantConference();
        mMeetingCreateType = MEETING_CREATE_TYPE_BY_SHAKE;
    }

    private void initViews() {
        mRlMeetingInfo = (RelativeLayout) findViewById(R.id.rl_create_quick_meeting);
        mMeetingTopic = (TextView) findViewById(R.id.tv_quick_meeting_name);
        mMeetingCreating = (TextView) findViewById(R.id.tv_creating_desc);
        mMeetingPwd = (SpaceKeyTextView) findViewById(R.id.tv_simple_key_content);
        mMeetingJoin = (TextView) findViewById(R.id.tv_join_room);
        mRlShake = (SwipeToRotateLayout) findViewById(R.id.rl_shake);
        mCancel = (ImageView) findViewById(R.id.iv_close);

        // The panel shows the default topic with the user's nickname before anything is booked.
        mMeetingTopic.setText(String.format(getString(R.string.qiju_meetings_default_simple_meeting_name), QijuApp.getLoginUser().getNickname()));
        mMeetingPwd.setRectColor(R.color.qiju_color_66d3a3);
        mMeetingPwd.setRectRadius(5);
        // The "****" mask stays until the session id arrives in onMeetingsReceived.
        mMeetingPwd.setTextWithColor("****", 27, R.color.qiju_color_2cc984);
        mCancel.setOnClickListener(this);
        mMeetingJoin.setOnClickListener(this);

        mRlShake.setListener(new SwipeToRotateLayout.SwipeListener() {

            @Override
            public void onSwipeStart() {
                mMeetingCreating.setVisibility(View.VISIBLE);
                mMeetingCreating.setText(getResources().getString(R.string.qiju_hint_meeting_creating));
                mMeetingCreating.setTextColor(getResources().getColor(R.color.qiju_color_cccccc));
                mMeetingJoin.setEnabled(false);
                mMeetingJoin.setText(getResources().getString(R.string.qiju_meetings_join_meeting_btn));
                stopShakeListener();
                //设置背景颜色为白色
                mRlMeetingInfo.setBackgroundResource(R.mipmap.qiju_shake_off_bg_white);
            }

            @Override
            public void onDismiss() {
                //动画之后调整大小
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlMeetingInfo.getLayoutParams();
                lp.width = UIUtils.dp2px(ShakeOffActivity.this, 322);
                lp.height = UIUtils.dp2px(ShakeOffActivity.this, 460);
                mRlMeetingInfo.setLayoutParams(lp);
                ObjectAnimator animator = ObjectAnimator.ofFloat(mRlMeetingInfo, "translationY", 0f, UIUtils.dp2px(ShakeOffActivity.this, 5));
                animator.setDuration(mMeetingAnimDuration);
                animator.start();
                reserveInstantConference();
                mMeetingCreateType = MEETING_CREATE_TYPE_BY_SWIPE;
            }

            @Override
            public void onReset() {
                //动画之后恢复背景
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRlMeetingInfo.setBackgroundResource(R.mipmap.qiju_shake_off_bg_grey);
                        startShakeListener();
                    }
                }, mMeetingAnimDuration);
            }
        });
    }

    /**
     * 重力感应摇动监听
     */
    public void registerListener() {
        mShakeListener = new ShakeListener(this);
        mShakeListener.setOnShakeListener(this);
    }

    private void stopShakeListener() {
        // Clearing the flag stops onResume from restarting detection until startShakeListener sets
        // it again.
        bCanShake = false;
        mShakeListener.stop();

    }

    private void startShakeListener() {
        bCanShake = true;
        mShakeListener.start();
    }

    /**
     * 摇旗动画
     */
    private void startShakeAnim() {
        // Rotations run in sequence: the first at 0–150 ms, the second at 150–450 ms and the third
        // at 450–600 ms. The fade, the slide and the panel drop are tied to the third rotation, so
        // their own start delays count from 450 ms. For example, the alpha delay is 200 × 2 = 400,
        // so the fade runs at 850–950 ms.
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());

        ObjectAnimator mShakeRotation1 = ObjectAnimator.ofFloat(mRlShake, "rotation", 0, mShakeAngle);
        mShakeRotation1.setDuration(mShakeLeftAnimDuration);

        ObjectAnimator mShakeRotation2 = ObjectAnimator.ofFloat(mRlShake, "rotation", mShakeAngle, -mShakeAngle);
        mShakeRotation2.setDuration(mShakeLeftAnimDuration * 2);

        ObjectAnimator mShakeRotation3 = ObjectAnimator.ofFloat(mRlShake, "rotation", -mShakeAngle, 0);
        mShakeRotation3.setDuration(mShakeLeftAnimDuration);

        ObjectAnimator alpha = ObjectAnimator.ofFloat(mRlShake, "alpha", 1f, 0f);
        alpha.setDuration(mShakeDisappearAnimDuration / 2);
        alpha.setStartDelay(mShakeDisappearAnimDuration * 2);
        ObjectAnimator translationX = ObjectAnimator.ofFloat(mRlShake, "translationX", 0f, mTranslationX);
        translationX.setDuration(mShakeDisappearAnimDuration);
        // The flag slides 800 px left starting at 450 + 300 = 750 ms and finishes at 950 ms.
        translationX.setStartDelay(mShakeLeftAnimDuration * 2);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(mRlMeetingInfo, "translationY", 0f, UIUtils.dp2px(ShakeOffActivity.this, 5));
        translationY.setDuration(mMeetingAnimDuration);
        // The panel moves down 5 dp starting at 450 + 500 = 950 ms, after the flag has left.
        translationY.setStartDelay(mShakeLeftAnimDuration * 2 + mShakeDisappearAnimDuration);

        set.play(mShakeRotation3).with(alpha).with(translationX).with(translationY).after(mShakeRotation2);
        set.play(mShakeRotation2).after(mShakeRotation1);
        set.start();

        // These timers run beside the animator set: the white background is set at 100 ms, and the
        // panel is resized at 150 × 3 + 200 = 650 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRlMeetingInfo.setBackgroundResource(R.mipmap.qiju_shake_off_bg_white);
            }
        }, mMeetingAnimDuration);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //动画之后调整大小
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlMeetingInfo.getLayoutParams();
                lp.width = UIUtils.dp2px(ShakeOffActivity.this, 322);
                lp.height = UIUtils.dp2px(ShakeOffActivity.this, 460);
                mRlMeetingInfo.setLayoutParams(lp);
            }
        }, mShakeLeftAnimDuration * 3 + mShakeDisappearAnimDuration);
    }

    /**
     * 重置摇动布局
     */
    private void resetShakeAnim() {
        // Reverses the shake exit. The rotation, slide and fade run together over 100 ms, and only
        // then does the panel rise 5 dp. The rotation starts from -25°, not from the 0° the shake
        // ended at.
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());

        ObjectAnimator mShakeRotation5 = ObjectAnimator.ofFloat(mRlShake, "rotation", mShakeAngle, 0);
        mShakeRotation5.setDuration(mMeetingAnimDuration);
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(mRlShake, "alpha", 0f, 1f);
        alpha2.setDuration(mMeetingAnimDuration);
        ObjectAnimator trantranslationX2 = ObjectAnimator.ofFloat(mRlShake, "translationX", mTranslationX, 0f);
        trantranslationX2.setDuration(mMeetingAnimDuration);
        ObjectAnimator translationY2 = ObjectAnimator.ofFloat(mRlMeetingInfo, "translationY", UIUtils.dp2px(ShakeOffActivity.this, 5), 0f);
        translationY2.setDuration(mMeetingAnimDuration);

        set.play(mShakeRotation5).with(trantranslationX2).with(alpha2).before(translationY2);
        set.start();
    }

    private void resetShakeLay() {
        // If no creation is recorded, the method returns before touching the layout or re-arming
        // the listener.
        if (mMeetingCreateType == MEETING_CREATE_TYPE_NO_CREATE) {
            return;
        } else if (mMeetingCreateType == MEETING_CREATE_TYPE_BY_SHAKE) {
            resetShakeAnim();
        } else {
            // After a swipe only the panel drop needs undoing, because mRlShake.reset below
            // restores the flag itself.
            ObjectAnimator translationY = ObjectAnimator.ofFloat(mRlMeetingInfo, "translationY", UIUtils.dp2px(ShakeOffActivity.this, 5), 0f);
            translationY.setDuration(mMeetingAnimDuration);
            translationY.start();
        }

        final Handler handler2 = new Handler();
        // At 100 ms, after the reverse animations, swiping is re-enabled, the flag is reset, and
        // the panel goes back to grey at 312×446 dp, its size before creation.
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRlShake.setCanSwipe(true);
                mRlShake.reset();
                mRlMeetingInfo.setBackgroundResource(R.mipmap.qiju_shake_off_bg_grey);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlMeetingInfo.getLayoutParams();
                lp.width = UIUtils.dp2px(ShakeOffActivity.this, 312);
                lp.height = UIUtils.dp2px(ShakeOffActivity.this, 446);
                mRlMeetingInfo.setLayoutParams(lp);
            }
        }, mMeetingAnimDuration);
        final Handler handler = new Handler();
        // Shake detection returns only at 100 × 5 = 500 ms, once the layout has settled, so an
        // early shake cannot start another creation during the reset.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startShakeListener();
            }
        }, mMeetingAnimDuration * 5);
        mMeetingCreateType = MEETING_CREATE_TYPE_NO_CREATE;
    }

    public void loadSound() {
        // At most one stream plays at a time, on the system stream. SoundPool.load is
        // asynchronous, so a shake that comes before loading finishes may play nothing; mSndRes is
        // the sound id used by play.
        mSndPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        mSndRes = mSndPool.load(this, R.raw.shake_sound, 1);
    }

    /**
     * 创建快速会议
     */
    private void reserveInstantConference() {

        // One timestamp is used for both fields, so the end time is exactly 2 hours after the
        // start. For example, a start of 1,000 ms gives an end of 7,201,000 ms.
        long currentTimeMillis = System.currentTimeMillis();
        String topic = String.format(getResources().getString(R.string.qiju_meetings_default_simple_meeting_name),
            QijuApp.getLoginUser().getNickname());

        mMeetingTopic.setText(topic);
        mMeetingPwd.setText("****");
        // The close button is hidden until either callback branch shows it again, so the user
        // cannot leave mid-request.
        mCancel.setVisibility(View.GONE);
        mMeetingInfo.setUid(QijuApp.getLoginUser().getUserId());
        mMeetingInfo.setInitiator(QijuApp.getLoginUser().getUserId());
        mMeetingInfo.setTopic(topic);
        mMeetingInfo.setStartTime(currentTimeMillis);
        mMeetingInfo.setEndTime(currentTimeMillis + SIMPLE_MEETING_DURATION);
        ContactApi.reserveMeeting(
            this,
            QijuApp.getLoginUser().getUserId(),
            QijuApp.getLoginUser().getToken(),
            mMeetingInfo.getStartTime(),
            mMeetingInfo.getEndTime(),
            "1",
            "0",
            mMeetingInfo.getTopic(),
            null,
            -1L,
            "",
            0,
            new UIUtils.UIResponseCallback2() {

                @Override
                public void uiCallback(Context context, Object result) {
                    onMeetingsReceived(context, (List) result);
                }

                public void onMeetingsReceived(Context context, List<BookedMeeting> result) {
                    // Only the first meeting in the list is kept. It gets a creation time, is
                    // saved through MeetingEventDao, and its session id replaces the mask; that
                    // same id is later passed to joinRoom. A null or empty list gets the same
                    // retry UI as uiCallbackError.
                    if (result != null && !result.isEmpty()) {
                        mMeetingInfo = result.get(0);
                        mMeetingInfo.setCreateTime(System.currentTimeMillis());
                        MeetingEventDao.save(mMeetingInfo);
                        String meetingPwd = mMeetingInfo.getSessionId();
                        mType = CLICK_TYPE_JOIN_ROOM;
                        mMeetingCreating.setVisibility(View.GONE);
                        mMeetingPwd.setText(meetingPwd);
                        mMeetingJoin.setEnabled(true);
                        mMeetingJoin.setText(getResources().getString(R.string.qiju_meetings_join_meeting_btn));
                        mCancel.setVisibility(View.VISIBLE);
                    } else {
                        mType = CLICK_TYPE_RECREATE_ROOM;
                        mMeetingCreating.setVisibility(View.VISIBLE);
                        mMeetingCreating.setText(getResources().getString(R.string.qiju_meetings_create_failure));
                        mMeetingCreating.setTextColor(getResources().getColor(R.color.qiju_miss_call_red));
                        mMeetingJoin.setEnabled(true);
                        mMeetingJoin.setText(getResources().getString(R.string.qiju_meetings_create_again_btn));
                        mCancel.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void uiCallbackError(Context context, String errorCode, String statusDesc) {
                    // A server error leads to the same retry state as an empty result: a red
                    // failure text, and an enabled button whose next click calls resetShakeLay.
                    mType = CLICK_TYPE_RECREATE_ROOM;
                    mMeetingCreating.setVisibility(View.VISIBLE);
                    mMeetingCreating.setText(getResources().getString(R.string.qiju_meetings_create_failure));
                    mMeetingCreating.setTextColor(getResources().getColor(R.color.qiju_miss_call_red));
                    mMeetingJoin.setEnabled(true);
                    mMeetingJoin.setText(getResources().getString(R.string.qiju_meetings_create_again_btn));
                    mCancel.setVisibility(View.VISIBLE);
                }
            }
        );
    }
}
