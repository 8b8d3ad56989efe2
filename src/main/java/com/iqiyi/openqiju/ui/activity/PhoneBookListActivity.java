/*
 * Hosts a PhoneBookListFragment in R.id.container and passes it the page type taken from the
 * "phoneBookPageType" extra. The action bar's back button finishes the activity. Its search button
 * opens SearchActivity with two extras, both chosen from that same stored page type.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.fragment.PhoneBookListFragment;
import com.iqiyi.openqiju.ui.widget.actionbar.GeneralActionBar;
import com.iqiyi.openqiju.utils.UIUtils;

public class PhoneBookListActivity extends BaseActivity {
    private static final String TAG = "PhoneBookListActivity";

    private FrameLayout mContainer;
    /**
     * Set once in onCreate from the intent and read later by the menu click handler.
     */
    private int mPageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_book);

        initViews();

        // This runs after initViews, which works because the listener reads mPageType only when
        // clicked. A missing extra gives 400, which takes the else branch in onMenuClick.
        mPageType = getIntent().getIntExtra("phoneBookPageType", 400);
        PhoneBookListFragment fragment = new PhoneBookListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("phoneBookPageType", mPageType);
        fragment.setArguments(bundle);
        // After recreation the fragment manager restores the earlier fragment, so adding only when
        // there is no saved state keeps a second copy out of the container. In that case the
        // fragment built above is never used.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
        }
        UIUtils.hideSoftKeyboard(this);
    }

    private void initViews() {
        GeneralActionBar actionBar = (GeneralActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(getResources().getString(R.string.qiju_hint_title_phone_book));
        actionBar.setMenuButton(R.mipmap.qiju_topbar_search_icon, "");
        actionBar.setListener(new GeneralActionBar.ActionBarListener() {
            @Override
            public void onBackClick() {
                finish();
            }

            @Override
            public void onMenuClick() {
                // search page variant and member selection type depend on the phone book page type
                int searchActionbarType;
                int selectMemberType;
                // For example, page type 401 sends 9 and 200, and 402 sends 8 and 201. Any other
                // value, including the default 400, sends 7 and 201.
                if (mPageType == 401) {
                    searchActionbarType = 9;
                    selectMemberType = 200;
                } else if (mPageType == 402) {
                    searchActionbarType = 8;
                    selectMemberType = 201;
                } else {
                    searchActionbarType = 7;
                    selectMemberType = 201;
                }
                Intent intent = new Intent(PhoneBookListActivity.this, SearchActivity.class);
                intent.putExtra("searchActionbarType", searchActionbarType);
                intent.putExtra("selectMemberActivityType", selectMemberType);
                startActivity(intent);
            }
        });
    }

}
