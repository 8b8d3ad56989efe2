/*
 * Shows one contact's profile card. onCreate reads a Contact from the launching intent, renders it
 * at once (preferring the locally stored copy from PeerNameUtils), then asks the server for fresh
 * data and renders again when it arrives. The screen listens for alias changes from onCreate to
 * onDestroy, and runs a SIP status query from onStart to onStop. Status results are posted through
 * a Handler so the status text is updated on the main thread. Taps on the name, avatar and call
 * button go through a throttled click listener.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.image.ImageLoaderHelper;
import com.renvaza.sip.SipStatusManager.SipStatus;
import com.iqiyi.openqiju.sip.SipStatusListener;
import com.iqiyi.openqiju.sip.SipStatusManager;
import com.iqiyi.openqiju.listener.AliasUpdateListener;
import com.iqiyi.openqiju.listener.ThrottledClickListener;
import com.iqiyi.openqiju.manager.ListInfoManager;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.widget.actionbar.GeneralActionBar;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.iqiyi.openqiju.utils.BlurUtils;

/**
 * 用户资料卡界面
 */
public class UserInfoDetailActivity extends BaseActivity implements SipStatusListener, AliasUpdateListener {

    /**
     * Key under which this screen registers with ListInfoManager; registration and unregistration
     * must use the same value.
     */
    private final String TAG = "UserInfoDetailActivity";

    private GeneralActionBar mActionbar;

    private ImageView mIconBg;
    private View mBgMasking;
    private TextView mTvNickName;
    private ImageView mIcon;
    private TextView mTvName;
    private TextView mTvContact;
    private TextView mTvContactNum;
    private TextView mTvMailBox;
    private TextView mTvMail;
    private TextView mStatusText;
    private View mSeprate1;
    private View mSeprate2;

    /**
     * Contact passed in the intent extra "UserInfoDetail"; stays null if the extra is missing, and
     * then clicks and alias updates are ignored.
     */
    private Contact mBaseInfo;
    private Button mVideoChat;

    /**
     * Name handed to RenameActivity; kept in step with the shown name by updateUI and onUpdate.
     */
    private String mNickName = "";

    private UIControlHandler mUIControlHandler;

    /**
     * Empty until initData reads a contact, so onStart starts no status query when the intent had
     * none.
     */
    private String mPeerUid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo_detail);
        initViews();
        initData();
        // Lets onUpdate receive alias changes; paired with the unregister call in onDestroy.
        ListInfoManager.getInstance().registerListener(TAG, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Status queries run only while the screen is visible; onStart restarts them.
        SipStatusManager.getInstance().stopQuery();
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate, so initData has already filled mPeerUid by this point.
        if(!TextUtils.isEmpty(mPeerUid)){
            SipStatusManager.getInstance().startQuery(this, mPeerUid);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ListInfoManager.getInstance().unregisterListener(TAG);
    }

    private ThrottledClickListener mNoDoubleClickListener = new ThrottledClickListener() {

        @Override
        public void handleClick(View v) {
            // Every branch below reads mBaseInfo, so without a contact all taps do nothing.
            if (mBaseInfo == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.tv_name:
                    Intent renameIntent = new Intent(UserInfoDetailActivity.this, RenameActivity.class);
                    renameIntent.putExtra("name", mNickName);
                    renameIntent.putExtra("type", 101);
                    renameIntent.putExtra("contactId", mBaseInfo.getUserId());
                    UserInfoDetailActivity.this.startActivity(renameIntent);
                    break;
                case R.id.iv_icon:
                    // Zooming only makes sense with a real image URL; the intent copy's avatar is
                    // used, not the local contact's.
                    if(!TextUtils.isEmpty( mBaseInfo.getAvatar())){
                        Intent intent = new Intent(UserInfoDetailActivity.this, ImageZoomActivity.class);
                        intent.putExtra("imagePath", mBaseInfo.getAvatar());
                        UserInfoDetailActivity.this.startActivity(intent);
                    }
                    break;
                case R.id.btn_video_chat:
                    UserInfoManager.getInstance().addUserToList(mBaseInfo);
                    ShareUtils.shareRecord(UserInfoDetailActivity.this, mBaseInfo.getUserId(), 1);
                    break;
            }
        }
    };

    private void initViews() {
        mActionbar = (GeneralActionBar) findViewById(R.id.actionbar);
        mIconBg = (ImageView) findViewById(R.id.iv_icon_bg);
        mBgMasking = findViewById(R.id.v_masking);
        mTvNickName = (TextView) findViewById(R.id.tv_nickname_content);
        mIcon = (ImageView) findViewById(R.id.iv_icon);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvContact = (TextView) findViewById(R.id.tv_contact);
        mTvContactNum = (TextView) findViewById(R.id.tv_contact_number);
        mTvMailBox = (TextView) findViewById(R.id.tv_mailbox);
        mTvMail = (TextView) findViewById(R.id.tv_mail);
        mStatusText = (TextView) findViewById(R.id.tv_status_text);
        mSeprate1 = findViewById(R.id.v_separate_1);
        mSeprate2 = findViewById(R.id.v_separate_2);
        mVideoChat = (Button) findViewById(R.id.btn_video_chat);
        // Phone and email rows start hidden; updateUserInfo then shows each one only if its field
        // has data.
        toggleVisable(false);
        mVideoChat.setOnClickListener(mNoDoubleClickListener);
        mTvName.setOnClickListener(mNoDoubleClickListener);
        mIcon.setOnClickListener(mNoDoubleClickListener);
    }

    private void toggleVisable(boolean show) {
        // GONE rather than INVISIBLE, so hidden rows take no layout space.
        int visible = (show == true? View.VISIBLE : View.GONE);
        mTvContact.setVisibility(visible);
        mTvContactNum.setVisibility(visible);
        mTvMailBox.setVisibility(visible);
        mTvMail.setVisibility(visible);
        mSeprate1.setVisibility(visible);
        mSeprate2.setVisibility(visible);
    }

    private void initData() {
        mUIControlHandler = new UIControlHandler(UserInfoDetailActivity.this);
        // Without this extra the method returns early, leaving the rows hidden and no request
        // sent.
        mBaseInfo = getIntent().getParcelableExtra("UserInfoDetail");

        if (mBaseInfo == null) {
            return;
        }
        mActionbar.setTitle("");
        mPeerUid = String.valueOf(mBaseInfo.getUserId());
        // Draws from the data already on hand first; the server reply in getUserInfo calls
        // updateUI again, so the card is drawn twice.
        updateUI();
        getUserInfo(mBaseInfo.getUserId());
    }

    private void updateUI() {
        // 本地已有的联系人信息优先，否则使用传入的信息
        Contact baseInfo = PeerNameUtils.getContact(mBaseInfo.getUserId());
        if (baseInfo != null) {
            // The rename screen gets the same name that updateUserInfo shows.
            mNickName = baseInfo.getDisplayName();
            updateUserInfo(baseInfo);
        } else {
            mNickName = mBaseInfo.getDisplayName();
            updateUserInfo(mBaseInfo);
        }
    }

    /**
     * Background colours picked by user ID modulo 3.
     */
    private static int mIconColors[] = {R.color.qiju_default_user_icon_bg_blue_16, R.color.qiju_default_user_icon_bg_orange_16, R.color.qiju_default_user_icon_bg_purples_16};

    private void updateUserInfo(Contact contact) {
        // Negative IDs fall back to the display-name hash so the colour stays stable. Example: ID
        // 7 gives 7 % 3 = 1, orange; a hash of -4 gives -4 % 3 = -1, and abs makes it 1.
        long userId = contact.getUserId() < 0 ? contact.getDisplayName().hashCode() : contact.getUserId();
        setIconBgDefault(getResources().getColor(mIconColors[(int) (Math.abs(userId % 3))]));

        if (!TextUtils.isEmpty(contact.getAvatar())) {
            // RGB_565 bitmaps, memory and disk caching, view cleared before loading, stretched to
            // the view, EXIF orientation honoured.
            com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED).considerExifParams(true).build();
            // The avatar loads into the large background view; on success it is swapped for a
            // blurred copy.
            ImageLoaderHelper.displayImageWithOptionsAndListener(mIconBg, contact.getAvatar(), options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        // A photo background needs the light-on-dark styling: white back icon,
                        // overlay mask and white name.
                        setIconBgSpecial();
                        Bitmap output = null;
                        // The blurred copy replaces the raw image the loader placed in the view.
                        output = BlurUtils.blur(loadedImage, 100);
                        mIconBg.setImageBitmap(output);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }

        DefaultAvatarUtils.loadDefaultAvatar(UserInfoDetailActivity.this, contact.getDisplayName(), userId, mIcon, contact.getAvatar());
        mTvName.setText(contact.getDisplayName());
        // The nickname row always uses the intent contact, resolved through PeerNameUtils, not the
        // preferred local contact.
        mTvNickName.setText(PeerNameUtils.getPeerName(mBaseInfo.getDisplayName(), mBaseInfo.getUserId()));
        // The branch below decides whether this row is shown at all.
        mTvContactNum.setText(contact.getPhone());

        // The phone row and separator 2 appear together only when a phone number exists.
        if (!TextUtils.isEmpty(contact.getPhone())) {
            mTvContactNum.setText(contact.getPhone());
            mTvContact.setVisibility(View.VISIBLE);
            mTvContactNum.setVisibility(View.VISIBLE);
            mSeprate2.setVisibility(View.VISIBLE);
        } else {
            mTvContact.setVisibility(View.GONE);
            mTvContactNum.setVisibility(View.GONE);
            mSeprate2.setVisibility(View.GONE);
        }

        // The email row and separator 1 need both an app ID other than -1 and a non-empty email.
        if (!(contact.getAppId() == -1) && !TextUtils.isEmpty(contact.getEmail())) {
            mTvMailBox.setText(contact.getEmail());
            mTvMailBox.setVisibility(View.VISIBLE);
            mTvMail.setVisibility(View.VISIBLE);
            mSeprate1.setVisibility(View.VISIBLE);
        } else {
            mTvMailBox.setVisibility(View.GONE);
            mTvMail.setVisibility(View.GONE);
            mSeprate1.setVisibility(View.GONE);
        }
    }

    /**
     * 默认纯色背景模式
     */
    private void setIconBgDefault(int color) {
        // The solid colour stays underneath; dark icons and grey text keep the name readable on
        // it. setIconBgSpecial reverses these when a photo loads.
        mIconBg.setBackgroundColor(color);
        mActionbar.setBackButton(R.mipmap.qiju_navi_back_icon, "");
        mBgMasking.setVisibility(View.GONE);
        mTvName.setTextColor(getResources().getColor(R.color.qiju_actionbar_grey));
        mTvName.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.qiju_userinfo_detail_alias_edit_icon_black), null);
    }

    /**
     * 图片特殊背景模式
     */
    private void setIconBgSpecial() {
        // No background colour is set here: the blurred photo covers the colour chosen in
        // setIconBgDefault.
        mActionbar.setBackButton(R.mipmap.qiju_navi_back_white_icon, "");
        mBgMasking.setVisibility(View.VISIBLE);
        mTvName.setTextColor(getResources().getColor(R.color.qiju_white));
        mTvName.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.qiju_userinfo_detail_alias_edit_icon), null);
    }

    private void getUserInfo(Long uid) {
        // The current user's ID and token are sent with the request.
        UserInfo user = QijuApp.getCurrentUser();
        // Errors are ignored, so the card keeps showing the local or intent data.
        ContactApi.getUserInfoByUid(UserInfoDetailActivity.this, user.getUserId(), user.getToken(), uid.longValue(), new UIUtils.UIResponseCallback2<ContactInfo>() {
            @Override
            public void uiCallback(Context context, ContactInfo response) {
                handleResponse(context, response);
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String errorMsg) {
            }

            public void handleResponse(Context context, ContactInfo response) {
                // The server reply is handed to PeerNameUtils, and updateUI then re-reads the
                // contact through PeerNameUtils.getContact.
                PeerNameUtils.updateContact(response);
                updateUI();
            }
        });
    }

    @Override
    public void onUpdate(String aliaName, long contactId) {
        // Updates for other contacts, or before a contact has loaded, are dropped.
        if (mBaseInfo == null || contactId != mBaseInfo.getUserId()) {
            return;
        }
        // A non-empty alias is shown as is; an empty one falls back to the local contact's display
        // name.
        if (!TextUtils.isEmpty(aliaName)) {
            mNickName = aliaName;
            mTvName.setText(aliaName);
        } else {
            mNickName = PeerNameUtils.getContact(mBaseInfo.getUserId()).getDisplayName();
            mTvName.setText(mNickName);
        }
        // Only the generated default avatar depends on the name, so it is redrawn only when there
        // is no avatar URL.
        if(TextUtils.isEmpty(mBaseInfo.getAvatar())){
            DefaultAvatarUtils.loadBlueDefaultAvatar(UserInfoDetailActivity.this, mNickName, mIcon, "");
        }

    }

    @Override
    protected List<String> getCancelledRequestTag() {
        // Returns the one request tag this screen uses, matching the tag of the profile request.
        List<String> list = new ArrayList<String>();
        list.add("getUserInfoByUid");
        return list;
    }

    /**
     * Created in initData during onCreate, so it uses the main thread's Looper and its messages
     * update views there.
     */
    private class UIControlHandler extends Handler {
        public UIControlHandler(UserInfoDetailActivity activity) {
            // Lets handleMessage check whether the activity is gone or finishing before touching
            // views.
            activityRef = new WeakReference<UserInfoDetailActivity>(activity);
        }

        private final int statusMessageId = 1;
        private WeakReference<UserInfoDetailActivity> activityRef;

        @Override
        public void handleMessage(Message msg) {
            UserInfoDetailActivity activity = activityRef.get();
            // Status messages that arrive after the screen starts finishing are skipped.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case statusMessageId:
                        if (null != mStatusText) {
                            SipStatus status = (SipStatus)msg.obj;
                            if(null != status) {
                                // IDLE shows online in green, BUSY shows busy in yellow, and any
                                // other status shows offline in gray.
                                switch (status) {
                                    case IDLE:
                                        mStatusText.setText(getResources().getString(R.string.qiju_status_show_online));
                                        mStatusText.setTextColor(getResources().getColor(R.color.qiju_status_show_online_green));
                                        break;
                                    case BUSY:
                                        mStatusText.setText(getResources().getString(R.string.qiju_status_show_busy));
                                        mStatusText.setTextColor(getResources().getColor(R.color.qiju_status_show_busy_yellow));
                                        break;
                                    default:
                                        mStatusText.setText(getResources().getString(R.string.qiju_status_show_offline));
                                        mStatusText.setTextColor(getResources().getColor(R.color.qiju_status_show_offline_gray));
                                        break;
                                }
                            }
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }

        public void sendStatus(SipStatus status) {
            // Queues a pooled message with what = 1 and the status as obj to this handler.
            this.obtainMessage(statusMessageId, status).sendToTarget();
        }
    }

    @Override
    public void onSipQueryStatusUpdate(SipStatus status) {
        // Null statuses are dropped, and so are results that arrive before initData creates the
        // handler.
        if(null != status && null != mUIControlHandler) {
            mUIControlHandler.sendStatus(status);
        }
    }
}
