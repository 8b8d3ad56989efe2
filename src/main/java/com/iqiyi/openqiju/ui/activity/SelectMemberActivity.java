/*
 * Hosts a tabbed member picker and returns the chosen contacts to the caller. Intent extras decide
 * which tabs appear (contacts, colleagues, rooms) and give a source type that is forwarded to the
 * contact list and the host fragment. The select callbacks mirror each contact into
 * mMoreSelctedList and into the bottom bar, which is shown only while it holds a selection.
 * Confirm rebuilds the result from the bottom bar's list and returns it; cancel returns no data; a
 * peer hang-up closes the screen unless confirm has already run. Listeners are registered with
 * three managers under one tag in onCreate and removed under that tag in onDestroy.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.listener.ListInfoStatusListener;
import com.iqiyi.openqiju.listener.PeerCallStatusListener;
import com.iqiyi.openqiju.listener.SelectBottomListener;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.manager.PeerCallStatusManager;
import com.iqiyi.openqiju.manager.SelectBottomManager;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.fragment.ColleagueListFragment;
import com.iqiyi.openqiju.ui.fragment.ContactListFragment;
import com.iqiyi.openqiju.ui.fragment.RoomListFragment;
import com.iqiyi.openqiju.ui.fragment.base.BaseCallFragment;
import com.iqiyi.openqiju.ui.widget.MemberSelectBottomView;
import com.iqiyi.openqiju.ui.widget.MemberSelectBottomView.OnSelectListener;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectMemberActivity extends BaseActivity implements ListInfoStatusListener, PeerCallStatusListener, SelectBottomListener,
        OnSelectListener {

    private static final String TAG = "SelectMemberActivity";

    /* 选择类型 */
    public static final int SELECT_TYPE_CONTACT_COLLEAGUE_ROOM = 100;
    /**
     * These type values pick the tab set in initBaseCallFragment: 100 gives contacts, colleagues
     * and rooms; 101 gives colleagues and rooms; 102 gives contacts and colleagues; 103 gives
     * contacts only.
     */
    public static final int SELECT_TYPE_COLLEAGUE_ROOM = 101;
    public static final int SELECT_TYPE_CONTACT_COLLEAGUE = 102;
    public static final int SELECT_TYPE_CONTACT = 103;

    /**
     * 0 equals Activity.RESULT_CANCELED, while confirm is 1 (RESULT_FIRST_USER) and not RESULT_OK,
     * so callers must compare with these constants.
     */
    public static final int SELECT_ACTIVITY_RESULT_CANCEL = 0;
    public static final int SELECT_ACTIVITY_RESULT_CONFIRM = 1;

    private int mSelectType = SELECT_TYPE_CONTACT_COLLEAGUE_ROOM;
    /**
     * Source type from the "selectMemberActivityType" extra, default 201. Besides being forwarded,
     * only the value 200 changes anything here: it picks search type 4 for the contacts-only
     * picker.
     */
    private int mSelectMemberFromType = 201;

    private MemberSelectBottomView mRlBottom;

    // 监听者tag
    private String mListenerTag = String.valueOf(Math.random() * ((Short.MAX_VALUE + 1) << 1));

    /**
     * Kept in step with the bottom bar by the select callbacks and replaced from it on confirm; it
     * is the list put into the result.
     */
    private ArrayList<Contact> mMoreSelctedList = new ArrayList<Contact>();

    /**
     * Set by onConfirm so that a hang-up arriving after confirm neither shows a toast nor calls
     * finish again.
     */
    private boolean bConfirm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_member);
        // The tag is Math.random() times 65536 ((32767 + 1) << 1), as a decimal string; e.g. 0.25
        // gives "16384.0". The same string must be passed to each removeListener in onDestroy.
        AttendeeManager.getInstance().addListener(mListenerTag, this);
        PeerCallStatusManager.getInstance().addListener(mListenerTag, this);
        SelectBottomManager.getInstance().addListener(mListenerTag, this);

        // Extras must be read before initViews, because the tab layout and the fragment arguments
        // depend on them.
        getExtra();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AttendeeManager.getInstance().removeListener(mListenerTag);
        PeerCallStatusManager.getInstance().removeListener(mListenerTag);
        SelectBottomManager.getInstance().removeListener(mListenerTag);
    }

    private void getExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            mSelectType = intent.getIntExtra("selectMemberType", SELECT_TYPE_CONTACT_COLLEAGUE_ROOM);
            mSelectMemberFromType = intent.getIntExtra("selectMemberActivityType", 201);
        }
    }

    /*********************************************************************************************/
    /* 界面 */
    /*********************************************************************************************/

    private void initViews() {
        // commitAllowingStateLoss lets the replace run even after state has been saved, at the
        // cost that it may not be restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, initBaseCallFragment()).commitAllowingStateLoss();
        mRlBottom = (MemberSelectBottomView) findViewById(R.id.rl_bottom);
        mRlBottom.setViewType(4);
        // The bar stays hidden unless it already reports a selection.
        setBottomViewVisiable(mRlBottom.hasSelection());
        mRlBottom.setListener(this);

        UIUtils.hideKeyboard(this);
    }

    private void setBottomViewVisiable(boolean visiable) {
        if (visiable) {
            mRlBottom.setVisibility(View.VISIBLE);
        } else {
            mRlBottom.setVisibility(View.GONE);
        }
    }

    private BaseCallFragment initBaseCallFragment() {
        BaseCallFragment fragment = new BaseCallFragment();

        ContactListFragment contactListFragment = new ContactListFragment();
        ColleagueListFragment colleagueListFragment = new ColleagueListFragment();
        RoomListFragment roomListFragment = new RoomListFragment();

        Bundle bundle = new Bundle();
        // One Bundle object goes to both the host and the contact list; the colleague and room
        // fragments get no arguments.
        bundle.putInt("selectMemberActivityType", mSelectMemberFromType);
        contactListFragment.setArguments(bundle);
        fragment.setArguments(bundle);

        List<Fragment> fragments = new ArrayList<Fragment>();
        // There is no default branch: an unknown select type returns the host with no tabs and no
        // child fragments set.
        switch (mSelectType) {
        case SELECT_TYPE_CONTACT_COLLEAGUE_ROOM:
            // Labels, radio ids and the fragments list line up by index, so their orders must
            // match.
            fragment.setTabViews(new String[] { getResources().getString(R.string.qiju_hint_tab_contacts),
                    getResources().getString(R.string.qiju_hint_tab_colleagues), getResources().getString(R.string.qiju_hint_room), },
                    new int[] { R.id.rb_contacts, R.id.rb_colleagues, R.id.rb_room, });
            fragments.add(contactListFragment);
            fragments.add(colleagueListFragment);
            fragments.add(roomListFragment);
            fragment.setSearchType(5);
            fragment.setFragments(fragments);
            break;
        case SELECT_TYPE_COLLEAGUE_ROOM:
            fragment.setTabViews(new String[] { getResources().getString(R.string.qiju_hint_tab_colleagues),
                    getResources().getString(R.string.qiju_hint_room), }, new int[] { R.id.rb_colleagues, R.id.rb_room, });
            fragments.add(colleagueListFragment);
            fragments.add(roomListFragment);
            fragment.setSearchType(3);
            fragment.setFragments(fragments);
            break;
        case SELECT_TYPE_CONTACT_COLLEAGUE:
            fragment.setTabViews(new String[] { getResources().getString(R.string.qiju_hint_tab_contacts),
                    getResources().getString(R.string.qiju_hint_tab_colleagues), }, new int[] { R.id.rb_contacts, R.id.rb_colleagues, });
            fragments.add(contactListFragment);
            fragments.add(colleagueListFragment);
            fragment.setSearchType(6);
            fragment.setFragments(fragments);
            break;
        case SELECT_TYPE_CONTACT:
            fragment.setTabViews(new String[] { getResources().getString(R.string.qiju_hint_tab_contacts) }, new int[] { R.id.rb_contacts, });
            fragments.add(contactListFragment);
            // For contacts only, a caller type of 200 gives search type 4 and any other value
            // gives 10.
            fragment.setSearchType(mSelectMemberFromType == 200 ? 4
                    : 10);
            fragment.setFragments(fragments);
            break;
        }

        return fragment;
    }

    /*********************************************************************************************/
    /* SelectListener Implement */
    /*********************************************************************************************/

    @Override
    public void onSelect(Contact contact) {
        mMoreSelctedList.add(contact);
        mRlBottom.addMember(contact);
        setBottomViewVisiable(mRlBottom.hasSelection());
    }

    @Override
    public void onUnSelect(Contact contact) {
        // List.remove uses Contact.equals, so only an equal contact is dropped; if none is found
        // the list is unchanged.
        mMoreSelctedList.remove(contact);
        mRlBottom.removeMember(contact);
        setBottomViewVisiable(mRlBottom.hasSelection());
    }

    @Override
    public void onInvited(Contact contact) {
        // An invited contact leaves the selection just as it would on unselect.
        mMoreSelctedList.remove(contact);
        mRlBottom.removeMember(contact);
        setBottomViewVisiable(mRlBottom.hasSelection());
    }

    @Override
    public void onUnInvited(Contact contact) {

    }

    @Override
    public void onClearAllSelect() {
        mMoreSelctedList.clear();
        mRlBottom.clearSelection();
        // Hidden directly, since clearSelection has just emptied the bar.
        setBottomViewVisiable(false);
    }

    /*********************************************************************************************/
    /* SelectBottomListener Implement */
    /*********************************************************************************************/

    @Override
    public void onConfirmSelect() {
        // Confirm and cancel from the bottom bar route to the same handlers that OnSelectListener
        // uses.
        this.onConfirm();
    }

    @Override
    public void onCancelSelect() {
        this.onCancel();
    }

    @Override
    public void onCancel() {
        setResult(SELECT_ACTIVITY_RESULT_CANCEL);
        finish();
    }

    @Override
    public void onConfirm() {
        bConfirm = true;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // The bottom bar's list is the source of truth: the local list is cleared and refilled
        // from it, so any drift from the callbacks is dropped.
        mMoreSelctedList.clear();
        List<Contact> moreSelectResultList = mRlBottom.getMoreSelectList();
        for (Contact contact : moreSelectResultList) {
            mMoreSelctedList.add(contact);
        }

        // The caller reads the "selectMember" extra as a Bundle, then reads the "members"
        // parcelable list from it.
        bundle.putParcelableArrayList("members", mMoreSelctedList);
        intent.putExtra("selectMember", bundle);
        setResult(SELECT_ACTIVITY_RESULT_CONFIRM, intent);
        finish();
    }

    /*********************************************************************************************/
    /* PeerCallStatusListener Implement */
    /*********************************************************************************************/

    @Override
    public void onPeerCallHungup() {
        // Without a confirm, a hang-up closes the picker with a toast; after a confirm, the
        // activity is already finishing.
        if (!bConfirm) {
            ToastManager.show(getString(R.string.videotime_call_hungup), 0);
            finish();
        }
    }

    @Override
    public void onStatusChange(List memberList) {

    }
}
