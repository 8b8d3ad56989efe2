/*
 * Builds, in onCreate, a BaseCallFragment whose tabs depend on the signed-in user's appId and puts
 * it into R.id.container. One argument Bundle is shared by that fragment and all of its child list
 * fragments. The tab titles, radio ids and fragment list are built side by side and must stay in
 * the same order.
 */
package com.iqiyi.openqiju.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.fragment.ColleagueListFragment;
import com.iqiyi.openqiju.ui.fragment.ContactListFragment;
import com.iqiyi.openqiju.ui.fragment.HistoryCallListFragment;
import com.iqiyi.openqiju.ui.fragment.RoomListFragment;
import com.iqiyi.openqiju.ui.fragment.base.BaseCallFragment;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The "start a call" screen of the home page: tabs of the call history, the contacts and, for a
 * company account, the colleagues and rooms, with the search bar and scan of BaseCallFragment
 * (its search is type 1, the same tabs). Opening it clears the missed-calls dot on the home page.
 */
public class CallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // commitAllowingStateLoss lets the replace go through even if the activity state was
        // already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, initBaseCallFragment()).commitAllowingStateLoss();
        UIUtils.hideKeyboard(this);
    }

    private BaseCallFragment initBaseCallFragment() {
        BaseCallFragment fragment = new BaseCallFragment();
        Bundle bundle = new Bundle();
        // This same Bundle object becomes the arguments of every fragment built below, so a change
        // to it reaches all of them.
        bundle.putBoolean("isFromCallFragment", true);
        fragment.setArguments(bundle);

        List<Fragment> fragments = new ArrayList<Fragment>();
        Fragment history = new HistoryCallListFragment();
        Fragment contacts = new ContactListFragment();
        history.setArguments(bundle);
        contacts.setArguments(bundle);
        fragments.add(history);
        fragments.add(contacts);
        // An appId above zero gives four tabs (history, contacts, colleagues, rooms); zero or
        // below gives only history and contacts.
        if (QijuApp.getUserInfo().getAppId() > 0) {
            Fragment colleagues = new ColleagueListFragment();
            Fragment rooms = new RoomListFragment();
            colleagues.setArguments(bundle);
            rooms.setArguments(bundle);
            fragments.add(colleagues);
            fragments.add(rooms);
            // Title i and radio id i belong to fragments.get(i): for example, index 2 is the
            // colleagues title, rb_colleagues and the ColleagueListFragment.
            fragment.setTabViews(new String[]{getString(R.string.qiju_hint_tab_history_call),
                            getString(R.string.qiju_hint_tab_contacts), getString(R.string.qiju_hint_tab_colleagues),
                            getString(R.string.qiju_hint_room)},
                    new int[]{R.id.rb_history, R.id.rb_contacts, R.id.rb_colleagues, R.id.rb_room});
        } else {
            fragment.setTabViews(new String[]{getString(R.string.qiju_hint_tab_history_call),
                    getString(R.string.qiju_hint_tab_contacts)}, new int[]{R.id.rb_history, R.id.rb_contacts});
        }
        // The search type and the fragment list are set before the fragment is returned, so they
        // are in place before it is attached.
        fragment.setSearchType(1);
        fragment.setFragments(fragments);
        return fragment;
    }
}
