/*
 * Runs a keyword search across call records, saved contacts, phone-book entries, colleagues and
 * rooms, and shows the hits in one tab per category. The search type from the launching intent
 * decides which tab fragments are built. Each text change from the action bar goes to doSearch.
 * doSearch either narrows the previous five result lists, when the new keyword extends the old
 * one, or runs a fresh search through searchByType. It then hands the lists to the tab fragments,
 * or shows a service panel with a network-search entry or a no-data message when nothing matched.
 * Empty text brings back the recent-keyword grid. A peer-call status listener, registered in
 * onCreate and removed in onDestroy, closes the screen on hangup.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.Envelope;
import com.iqiyi.openqiju.model.MergedCallRecord;
import com.iqiyi.openqiju.model.RoomInfo;
import com.iqiyi.openqiju.model.Tag;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.PeerCallStatusListener;
import com.iqiyi.openqiju.manager.AttendeeManager;
import com.iqiyi.openqiju.manager.PeerCallStatusManager;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.adapter.ContactListAdapter;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.dialog.ConfirmDialog;
import com.iqiyi.openqiju.ui.fragment.SearchColleagueListFragment;
import com.iqiyi.openqiju.ui.fragment.SearchContactListFragment;
import com.iqiyi.openqiju.ui.fragment.SearchHistoryCallListFragment;
import com.iqiyi.openqiju.ui.fragment.SearchRoomListFragment;
import com.iqiyi.openqiju.ui.fragment.base.BaseCallFragment;
import com.iqiyi.openqiju.ui.widget.actionbar.SearchActionBar;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.SearchUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity implements View.OnClickListener, PeerCallStatusListener {

    /**
     * Tab layout selector read from the intent, defaulting to 1. searchByType switches on the mode
     * passed by the action bar instead, and the two switches use the same case values.
     */
    private int mSearchType = 1;
    /**
     * Passed unchanged to every tab fragment through the shared argument bundle.
     */
    private int mSelectMemberFromType = 201;

    /**
     * Registration key for PeerCallStatusManager, the text of a random double in [0, 65536). The
     * same string must be passed to removeListener in onDestroy.
     */
    private String mListenerTag = String.valueOf(Math.random() * 65536);
    /**
     * Created at field init and configured by initBaseCallFragment before it is placed in the
     * container; it owns the tabs and their fragments.
     */
    private BaseCallFragment callFrag = new BaseCallFragment();
    /**
     * The four tab fragments stay null unless the search type creates them; doSearch uses these
     * null checks to decide which tabs get results and colour entries.
     */
    private SearchContactListFragment contactFrag;
    private SearchHistoryCallListFragment historyCallFrag;
    private SearchColleagueListFragment colleagueFrag;
    private SearchRoomListFragment roomFrag;
    private ListView mListview;
    private TextView mNoDataText;
    private TextView mTitle;
    private View mSep;
    private ContactListAdapter mAdapter;

    private RelativeLayout mRlBase;
    private RelativeLayout mRlSearchHistory;
    private RelativeLayout mClearSearchHistory;
    private RelativeLayout mRlServiceSearch;
    private FrameLayout mFrag;
    private SearchActionBar mSearchBar;
    private SearchHistoryAdapter mHistoryAdapter;
    private GridView mSearchedGrid;

    /**
     * Results of the latest search; searchByType replaces these references with the lists
     * SearchUtils returns, and doSearch copies them as inputs for narrowing.
     */
    private List<Contact> mContactResultList = new ArrayList<>();
    private List<UserInfo> mColleagueResultList = new ArrayList<>();
    private List<RoomInfo> mRoomResultList = new ArrayList<>();
    private List<ContactInfo> mPhoneBookResultList = new ArrayList<>();
    private List<MergedCallRecord> mRecordResultList = new ArrayList<>();

    /**
     * Keyword of the previous search; while empty, the next search is always a fresh one.
     */
    private String mSearchKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Views must exist before initAdapter attaches adapters to them and before
        // showHistoryIfExist toggles them.
        initViews();
        initAdapter();
        showHistoryIfExist();

        // Registered after the UI is built so a hangup callback can finish a fully created
        // activity.
        PeerCallStatusManager.getInstance().addListener(mListenerTag, this);

    }

    @Override
    protected void onDestroy() {
        // Removed with the same tag before the base teardown so no callback reaches a destroyed
        // activity.
        PeerCallStatusManager.getInstance().removeListener(mListenerTag);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_clear_content: {
                // 清除搜索历史
                showDeleteDialog();
                break;
            }
        }
    }

    private void initViews() {
        // get initial data
        Intent intent = getIntent();
        if (intent != null) {
            // Extras are read before the fragments are built because initBaseCallFragment and the
            // action bar type both depend on them.
            mSearchType = intent.getIntExtra("searchActionbarType", 1);
            mSelectMemberFromType = intent.getIntExtra("selectMemberActivityType", 201);
        }

        mRlBase = (RelativeLayout) findViewById(R.id.rl_base);
        mSearchBar = (SearchActionBar) findViewById(R.id.actionbar);
        mFrag = (FrameLayout) findViewById(R.id.frag_container);
        mRlServiceSearch = (RelativeLayout) findViewById(R.id.rl_service_search);
        mListview = (ListView) findViewById(R.id.listview);

        mNoDataText = (TextView) findViewById(R.id.tv_err);

        mTitle = (TextView) findViewById(R.id.tv_title);
        mSep = findViewById(R.id.v_seperate);

        mRlSearchHistory = (RelativeLayout) findViewById(R.id.rl_search_history);
        mClearSearchHistory = (RelativeLayout) findViewById(R.id.rl_clear_content);
        mSearchedGrid = (GridView) findViewById(R.id.gridview);

        // add base for call
        getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, initBaseCallFragment()).commitAllowingStateLoss();

        // The action bar receives the same type; the mode it later reports is what searchByType
        // switches on.
        mSearchBar.setType(mSearchType);
        mSearchBar.setListener(new SearchActionBar.SearchActionBarListener() {

            @Override
            public void onTextChanged2(int mode, String text) {// do search
                LogUtil.logDebug("SearchActivity", "onSearch keyword = " + text);
                // Every text change searches again; narrowing in doSearch keeps typing forward
                // cheap.
                doSearch(mode, text);
            }

            @Override
            public void onTextEmpty() {// clear result list show when empty text show history list
                // Clearing the text hides results and the service panel and shows recent keywords
                // instead.
                showHistoryIfExist();
            }

        });

        mListview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                UIUtils.c(SearchActivity.this);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        // Only the clear-history button is routed to onClick.
        mClearSearchHistory.setOnClickListener(this);

    }

    /**
     * Builds the argument bundle, the tab labels and ids, and the fragment list for the current
     * search type. For each type the label array, the id array and mCallFragments are filled in
     * the same order, so tab index i shows fragment i. For types 1, 7, 8 and 9 the colleague and
     * room tabs appear only when the user's app id is positive; type 8 with app id 0 yields a
     * single contacts tab. A type without a case gets no tab views and an empty fragment list.
     */
    private BaseCallFragment initBaseCallFragment() {
        Bundle args = new Bundle();
        // Only types 1 and 7 mark the fragments as opened from the call screen.
        args.putBoolean("isFromCallFragment", mSearchType == 1 || mSearchType == 7);
        args.putInt("selectMemberActivityType", mSelectMemberFromType);

        // Order of additions here is the tab order; doSearch appends tab colours as history,
        // contacts, colleagues, rooms, which matches each case below.
        List<Fragment> mCallFragments = new ArrayList<>();
        Resources res = getResources();

        switch (mSearchType) {
            case 1:
            case 7:
                historyCallFrag = new SearchHistoryCallListFragment();
                contactFrag = new SearchContactListFragment();
                contactFrag.setArguments(args);
                mCallFragments.add(historyCallFrag);
                mCallFragments.add(contactFrag);
                // Same app-id test that searchByType uses before searching colleagues and rooms,
                // so those tabs exist exactly when their lists can be filled.
                if (QijuApp.getUserInfo().getAppId() > 0) {
                    callFrag.setTabViews(
                            new String[]{res.getString(R.string.qiju_hint_tab_history_call),
                                    res.getString(R.string.qiju_hint_tab_contacts),
                                    res.getString(R.string.qiju_hint_tab_colleagues),
                                    res.getString(R.string.qiju_hint_room)},
                            new int[]{
                                    R.id.rb_history, R.id.rb_contacts,
                                    R.id.rb_colleagues, R.id.rb_room
                            });
                    colleagueFrag = new SearchColleagueListFragment();
                    roomFrag = new SearchRoomListFragment();
                    colleagueFrag.setArguments(args);
                    roomFrag.setArguments(args);
                    mCallFragments.add(colleagueFrag);
                    mCallFragments.add(roomFrag);
                } else {
                    callFrag.setTabViews(
                            new String[]{res.getString(R.string.qiju_hint_tab_history_call), res.getString(R.string.qiju_hint_tab_contacts)},
                            new int[]{R.id.rb_history, R.id.rb_contacts});
                }
                break;
            case 2:
                callFrag.setTabViews(
                        new String[]{res.getString(R.string.qiju_hint_tab_colleagues)},
                        new int[]{R.id.rb_colleagues});
                colleagueFrag = new SearchColleagueListFragment();
                colleagueFrag.setArguments(args);
                mCallFragments.add(colleagueFrag);
                break;
            case 3:
                callFrag.setTabViews(
                        new String[]{res.getString(R.string.qiju_hint_tab_colleagues), res.getString(R.string.qiju_hint_room)},
                        new int[]{R.id.rb_colleagues, R.id.rb_room});
                colleagueFrag = new SearchColleagueListFragment();
                roomFrag = new SearchRoomListFragment();
                colleagueFrag.setArguments(args);
                roomFrag.setArguments(args);
                mCallFragments.add(colleagueFrag);
                mCallFragments.add(roomFrag);
                break;
            case 4:
            case 10:
                callFrag.setTabViews(
                        new String[]{res.getString(R.string.qiju_hint_tab_contacts)},
                        new int[]{R.id.rb_contacts});
                contactFrag = new SearchContactListFragment();
                contactFrag.setArguments(args);
                mCallFragments.add(contactFrag);
                break;
            case 5:
                callFrag.setTabViews(
                        new String[]{res.getString(R.string.qiju_hint_tab_contacts), res.getString(R.string.qiju_hint_tab_colleagues), res.getString(R.string.qiju_hint_room)},
                        new int[]{R.id.rb_contacts, R.id.rb_colleagues, R.id.rb_room});
                contactFrag = new SearchContactListFragment();
                colleagueFrag = new SearchColleagueListFragment();
                roomFrag = new SearchRoomListFragment();
                contactFrag.setArguments(args);
                colleagueFrag.setArguments(args);
                roomFrag.setArguments(args);
                mCallFragments.add(contactFrag);
                mCallFragments.add(colleagueFrag);
                mCallFragments.add(roomFrag);
                break;
            case 6:
                callFrag.setTabViews(
                        new String[]{res.getString(R.string.qiju_hint_tab_contacts), res.getString(R.string.qiju_hint_tab_colleagues)},
                        new int[]{R.id.rb_contacts, R.id.rb_colleagues});
                contactFrag = new SearchContactListFragment();
                colleagueFrag = new SearchColleagueListFragment();
                contactFrag.setArguments(args);
                colleagueFrag.setArguments(args);
                mCallFragments.add(contactFrag);
                mCallFragments.add(colleagueFrag);
                break;
            case 8:
                contactFrag = new SearchContactListFragment();
                contactFrag.setArguments(args);
                mCallFragments.add(contactFrag);
                if (QijuApp.getUserInfo().getAppId() > 0) {
                    callFrag.setTabViews(
                            new String[]{res.getString(R.string.qiju_hint_tab_contacts),
                                    res.getString(R.string.qiju_hint_tab_colleagues),
                                    res.getString(R.string.qiju_hint_room)},
                            new int[]{R.id.rb_contacts,
                                    R.id.rb_colleagues, R.id.rb_room});
                    colleagueFrag = new SearchColleagueListFragment();
                    roomFrag = new SearchRoomListFragment();
                    colleagueFrag.setArguments(args);
                    roomFrag.setArguments(args);
                    mCallFragments.add(colleagueFrag);
                    mCallFragments.add(roomFrag);
                } else {
                    callFrag.setTabViews(
                            new String[]{res.getString(R.string.qiju_hint_tab_contacts)},
                            new int[]{R.id.rb_contacts});
                }
                break;
            case 9:
                contactFrag = new SearchContactListFragment();
                contactFrag.setArguments(args);
                mCallFragments.add(contactFrag);
                if (QijuApp.getUserInfo().getAppId() > 0) {
                    callFrag.setTabViews(
                            new String[]{res.getString(R.string.qiju_hint_tab_contacts),
                                    res.getString(R.string.qiju_hint_tab_colleagues)},
                            new int[]{R.id.rb_contacts, R.id.rb_colleagues});
                    colleagueFrag = new SearchColleagueListFragment();
                    colleagueFrag.setArguments(args);
                    mCallFragments.add(colleagueFrag);
                } else {
                    callFrag.setTabViews(
                            new String[]{res.getString(R.string.qiju_hint_tab_contacts)},
                            new int[]{R.id.rb_contacts});
                }
                break;
        }

        // The fragment list is attached only after every case has set the tab views.
        callFrag.setFragments(mCallFragments);
        // The fragment's own action bar is hidden because this screen supplies the search bar.
        callFrag.setActionbarVisable(false);
        return callFrag;
    }

    /**
     * The contact adapter serves the service panel list; both item callbacks update the shared
     * attendee selection and then close the search screen. The history adapter feeds the
     * recent-keyword grid.
     */
    private void initAdapter() {
        mAdapter = new ContactListAdapter(this, mRlBase, new ItemActionCallback() {

            @Override
            public void onItemEdit(Contact contact) {
                AttendeeManager.getInstance().addContact(contact);
                finish();
            }

            @Override
            public void onItemCancel(Contact contact) {
                AttendeeManager.getInstance().removeContact(contact);
                finish();
            }
        });
        mListview.setAdapter(mAdapter);

        mHistoryAdapter = new SearchHistoryAdapter();
        mSearchedGrid.setAdapter(mHistoryAdapter);

    }

    /**
     * Chooses between narrowing and a fresh search, stores the keyword, then lays out the result.
     * Example: previous key "li", new text "lin" starts with "li", so copies of the last results
     * become the inputs and only they are searched again. If "li" matched nothing, no search runs,
     * the lists stay empty and the empty-result branch follows. Going back from "lin" to "li"
     * fails startsWith and triggers a fresh search with empty input lists.
     */
    private void doSearch(int mode, String text) {

        List<Contact> member = new ArrayList<>();
        List<UserInfo> group = new ArrayList<>();
        List<RoomInfo> chat = new ArrayList<>();
        List<ContactInfo> contactInfo = new ArrayList<>();
        List<MergedCallRecord> records = new ArrayList<>();

        if (!TextUtils.isEmpty(mSearchKey) && text.startsWith(mSearchKey)) {// do local search, search result change to smaller
            if (mContactResultList.size() != 0 || mColleagueResultList.size() != 0 || mRoomResultList.size() != 0 || mPhoneBookResultList.size() != 0 || mRecordResultList.size() != 0) {

                // Copies are needed because searchByType clears the result lists before searching;
                // passing the lists themselves would search emptied inputs.
                member.addAll(mContactResultList);
                group.addAll(mColleagueResultList);
                chat.addAll(mRoomResultList);
                contactInfo.addAll(mPhoneBookResultList);
                records.addAll(mRecordResultList);

                searchByType(mode, text, member, group, chat, contactInfo, records);
            }
        } else {// do new local search, search result different posible
            searchByType(mode, text, member, group, chat, contactInfo, records);
        }
        // Saved after searching, also when the narrowing path skipped the search, so the next
        // keystroke compares against this text.
        mSearchKey = text;

        // Nothing matched in any category: switch to the service panel.
        if (mContactResultList.size() == 0 && mColleagueResultList.size() == 0 && mRoomResultList.size() == 0 && mPhoneBookResultList.size() == 0 && mRecordResultList.size() == 0) {
            showSearchResultService();

            // a purely numeric keyword gets a network search entry
            if (text.trim().matches("[0-9]+")) {
                // Example: "12345" or " 123 " (trimmed) qualifies; "12a" does not and goes
                // straight to the no-data message.
                List<Envelope> items = new ArrayList<>();

                Tag tag = new Tag();
                tag.setValue(text);

                // Single entry built with envelope type 4 and the net-search label, carrying the
                // keyword inside a Tag as its detail.
                Envelope env = new Envelope(4, getResources().getString(R.string.qiju_hint_net_search));
                env.setDetail(tag);
                items.add(0, env);

                // If the adapter reports an empty result, the no-data text is shown with
                // isFromService true, which keeps the panel title and separator visible.
                mAdapter.setListener(new ContactListAdapter.EmptySearchListener() {

                    @Override
                    public void onEmptyResult() {
                        showSearchResultNoData(true);
                    }

                });
                mAdapter.setMode(mode);
                mAdapter.setItems(items);

            } else {
                showSearchResultNoData(false);
            }

        } else {
            // Colours are rebuilt from scratch each search, one entry per existing tab in tab
            // order, so the list index matches the tab position.
            callFrag.clearTabUnCheckedColors();
            if (historyCallFrag != null) {// search result contains HistoryCall
                // A tab is drawn in the normal colour when its list has data and in the grey
                // colour when empty.
                callFrag.addTabUnCheckedColor(filterTabColor(R.color.qiju_text_rb_unchecked, R.color.qiju_color_c5c5c5, mRecordResultList.size() != 0));
                historyCallFrag.setHistoryCallList(text, mRecordResultList);
            }
            if (contactFrag != null) {// search result contains Contact
                // Phone-book hits whose user id does not occur among the contact hits. Example:
                // phone-book ids [5, 8], contact ids [8] gives [5]; with no contact hits, all
                // phone-book hits are kept.
                List<Contact> contactInfosExceptContacts = new ArrayList<>();
                if (mContactResultList.size() == 0) {// no data on contact list, set ocntactInfosExceptContacts as contactInfo
                    contactInfosExceptContacts.addAll(mPhoneBookResultList);
                } else {// compare contactInfo and contact list, move proper element to contactInfosExceptContacts
                    for (int i = 0; i < mPhoneBookResultList.size(); i++) {
                        boolean isInContacts = false;
                        for (int j = 0; j < mContactResultList.size(); j++) {
                            if (mPhoneBookResultList.get(i).getUserId() == mContactResultList.get(j).getUserId()) {
                                isInContacts = true;
                            }
                            // The add happens on the last inner pass, so each phone-book entry is
                            // added at most once, after it was compared with every contact.
                            if (j == mContactResultList.size() - 1 && !isInContacts) {
                                contactInfosExceptContacts.add(mPhoneBookResultList.get(i));
                            }
                        }
                    }
                }
                // The contacts tab counts as having data if either contacts or the remaining
                // phone-book entries are non-empty.
                callFrag.addTabUnCheckedColor(filterTabColor(R.color.qiju_text_rb_unchecked, R.color.qiju_color_c5c5c5, mContactResultList.size() != 0 || contactInfosExceptContacts.size() != 0));
                contactFrag.setContactList(text, mContactResultList, contactInfosExceptContacts);
            }
            if (colleagueFrag != null) {// search result contains Colleague
                callFrag.addTabUnCheckedColor(filterTabColor(R.color.qiju_text_rb_unchecked, R.color.qiju_color_c5c5c5, mColleagueResultList.size() != 0));
                colleagueFrag.setColleagueList(text, mColleagueResultList);
            }
            if (roomFrag != null) {// search result contains Room
                callFrag.addTabUnCheckedColor(filterTabColor(R.color.qiju_text_rb_unchecked, R.color.qiju_color_c5c5c5, mRoomResultList.size() != 0));
                roomFrag.setRoomList(text, mRoomResultList);
            }

            // Picks the tab to show: stay on the current tab if it has data, otherwise jump to the
            // first tab with data. Example: colours [grey, normal, grey] with current 0 selects 1;
            // if no tab has the normal colour, pos stays 0.
            ArrayList<Integer> unCheckedColors = callFrag.getTabUnCheckedColors();
            int currentPos = callFrag.getCurrentPosition();

            if (unCheckedColors.get(currentPos) != R.color.qiju_text_rb_unchecked) {// current tab have no data, move current tab to first tab on which have data
                int pos = 0;
                for (int i = 0; i < unCheckedColors.size(); i++) {
                    if (unCheckedColors.get(i) == R.color.qiju_text_rb_unchecked) {
                        pos = i;
                        break;
                    }
                }
                showSearchResultLocal(pos);
            } else {// current tab have data
                showSearchResultLocal(currentPos);
            }
        }
    }

    /**
     * Empties the five result lists, then assigns fresh lists from SearchUtils for the categories
     * the mode covers; categories outside the mode stay empty. The input lists are copies from
     * doSearch, so the clear does not touch them. A mode without a case leaves all five empty,
     * which doSearch treats as no result.
     */
    private void searchByType(int mode, String text, List<Contact> lMember, List<UserInfo> lColleague, List<RoomInfo> lRoom, List<ContactInfo> lPhoneBook, List<MergedCallRecord> lRecord) {
        LogUtil.logDebug("SearchActivity", "search start");

        mContactResultList.clear();
        mColleagueResultList.clear();
        mRoomResultList.clear();
        mPhoneBookResultList.clear();
        mRecordResultList.clear();

        switch (mode) {
            case 1:
            case 7:
                // Phone book, colleagues and rooms are searched before call records because the
                // record search below is keyed on their user ids.
                mPhoneBookResultList = SearchUtils.searchRecords(this, text, lPhoneBook);
                if (QijuApp.getUserInfo().getAppId() > 0) {
                    mColleagueResultList = SearchUtils.searchGroups(this, text, lColleague);
                    mRoomResultList = SearchUtils.queryChats(this, text, lRoom);
                }
                mContactResultList = SearchUtils.searchMembers(this, text, lMember);
                if (lPhoneBook == null || lPhoneBook.size() == 0) {// no previous results to narrow, so search call records by the matched user ids
                    // The map is keyed by user id, so later calls overwrite earlier entries with
                    // the same id; contact hits, added last, win over phone-book, colleague and
                    // room hits.
                    HashMap<Long, Map<Integer, String>> validUids = new HashMap<>();
                    filterMatchedUidMap(mPhoneBookResultList, validUids);
                    filterMatchedUidMap(mColleagueResultList, validUids);
                    filterMatchedUidMap(mRoomResultList, validUids);
                    filterMatchedUidMap(mContactResultList, validUids);
                    mRecordResultList = SearchUtils.searchByIds(this, text, validUids);
                } else {
                    // When there were previous results, the previous call records are filtered by
                    // the new keyword instead of being looked up by id.
                    mRecordResultList = SearchUtils.filterMessages(this, text, lRecord);
                }
                break;
            case 8:
                // No break after this block: mode 8 adds rooms and then falls through to the mode
                // 9 searches.
                if (QijuApp.getUserInfo().getAppId() > 0) {
                    mRoomResultList = SearchUtils.queryChats(this, text, lRoom);
                }
            case 9:
                mContactResultList = SearchUtils.searchMembers(this, text, lMember);
                mPhoneBookResultList = SearchUtils.searchRecords(this, text, lPhoneBook);
                if (QijuApp.getUserInfo().getAppId() > 0) {
                    mColleagueResultList = SearchUtils.searchGroups(this, text, lColleague);
                }
                break;
            case 2:
                mColleagueResultList = SearchUtils.searchGroups(this, text, lColleague);
                break;
            case 3:
                mColleagueResultList = SearchUtils.searchGroups(this, text, lColleague);
                mRoomResultList = SearchUtils.queryChats(this, text, lRoom);
                break;
            case 4:
            case 10:
                mContactResultList = SearchUtils.searchMembers(this, text, lMember);
                mPhoneBookResultList = SearchUtils.searchRecords(this, text, lPhoneBook);
                break;
            case 5:
                mContactResultList = SearchUtils.searchMembers(this, text, lMember);
                mColleagueResultList = SearchUtils.searchGroups(this, text, lColleague);
                mRoomResultList = SearchUtils.queryChats(this, text, lRoom);
                mPhoneBookResultList = SearchUtils.searchRecords(this, text, lPhoneBook);
                break;
            case 6:
                mContactResultList = SearchUtils.searchMembers(this, text, lMember);
                mColleagueResultList = SearchUtils.searchGroups(this, text, lColleague);
                mPhoneBookResultList = SearchUtils.searchRecords(this, text, lPhoneBook);
                break;
        }
        LogUtil.logDebug("SearchActivity", "search end");
    }

    /**
     * Adds one entry per item: its user id mapped to a single-entry map of sort key to remark.
     * Duplicate user ids keep only the last item's pair; an empty input adds nothing.
     */
    private void filterMatchedUidMap(List<? extends Contact> in, HashMap<Long, Map<Integer, String>> out) {
        for (int i = 0; i < in.size(); i++) {
            Contact c = in.get(i);
            Map<Integer, String> map = new HashMap<>();
            map.put(c.getSortKey(), c.getRemark());
            out.put(c.getUserId(), map);
        }
    }

    /**
     * Returns the first colour when the tab has data and the second otherwise; doSearch passes the
     * normal tab colour first and the grey colour second.
     */
    private int filterTabColor(int res_checked, int res_unchecked, boolean hasData) {
        int retColor = 0;
        if (hasData) {
            retColor = res_checked;
        } else {
            retColor = res_unchecked;
        }
        return retColor;
    }

    /**
     * Hides the results and service panel and asks SearchUtils for recent keywords with 6 as the
     * argument. The history section is shown only when at least one keyword comes back.
     */
    private void showHistoryIfExist() {
        mFrag.setVisibility(View.GONE);
        mRlServiceSearch.setVisibility(View.GONE);

        ArrayList<String> datas = SearchUtils.loadRecentKeywords(6);
        if (datas.size() > 0) {
            mRlSearchHistory.setVisibility(View.VISIBLE);
            mHistoryAdapter.setHistoryItems(datas);
        } else {
            // setHistoryItems ignores empty lists, so the grid keeps its old items here; hiding
            // the section is what removes them from view.
            mRlSearchHistory.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the tab before making the fragment container visible, and hides the two other
     * panels so only one result view is shown.
     */
    private void showSearchResultLocal(int pos) {
        callFrag.switchTab(pos);
        mFrag.setVisibility(View.VISIBLE);
        mRlServiceSearch.setVisibility(View.GONE);
        mRlSearchHistory.setVisibility(View.GONE);
    }

    /**
     * Service panel in its list state: title, separator and list visible, no-data text hidden.
     */
    private void showSearchResultService() {
        mFrag.setVisibility(View.GONE);
        mRlServiceSearch.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        mSep.setVisibility(View.VISIBLE);
        mListview.setVisibility(View.VISIBLE);
        mNoDataText.setVisibility(View.GONE);
        mRlSearchHistory.setVisibility(View.GONE);
    }

    private void showSearchResultNoData(boolean isFromService) {
        mFrag.setVisibility(View.GONE);
        mRlServiceSearch.setVisibility(View.VISIBLE);
        // Title and separator are hidden only for a plain no-match; when the network entry came
        // back empty they keep the visibility showSearchResultService gave them.
        if (!isFromService) {
            mTitle.setVisibility(View.GONE);
            mSep.setVisibility(View.GONE);
        }
        mListview.setVisibility(View.GONE);
        mNoDataText.setVisibility(View.VISIBLE);
        mRlSearchHistory.setVisibility(View.GONE);
    }

    /**
     * Non-cancelable confirmation; only the positive button clears the stored keywords, then
     * refreshes the history view, which hides the section once the list is empty.
     */
    private void showDeleteDialog() {
        ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(this);
        ConfirmDialog confirmDialog = confirmDialogBuilder
                .setTitle(getResources().getString(R.string.qiju_hint_confirm))
                .setMessage(getResources().getString(R.string.qiju_hint_delete_search_history_msg))
                .setCancelable(false)
                .setPositiveButton(
                        getResources().getString(R.string.qiju_hint_delete_record_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // 删除搜索历史
                                SearchUtils.clearRecentKeywords();
                                showHistoryIfExist();
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.qiju_hint_delete_record_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create();

        confirmDialog.show();
    }

    @Override
    public void onPeerCallHungup() {
        finish();
    }

    /**
     * Grid adapter for recent keywords; it keeps its own copy of the strings passed to
     * setHistoryItems.
     */
    private class SearchHistoryAdapter extends BaseAdapter {
        private ArrayList<String> historyItems = new ArrayList<>();

        public void setHistoryItems(ArrayList<String> items) {
            // Null or empty input is ignored and leaves the current items in place.
            if (items == null || items.size() == 0) {
                return;
            }

            historyItems.clear();
            historyItems.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return historyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return historyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView textView;

            // Rows are built in code on first use and reused afterwards; only text and click
            // handler change per position.
            if (convertView == null) {
                textView = new TextView(SearchActivity.this);
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UIUtils.a(SearchActivity.this, 44)));
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setPadding(
                        UIUtils.a(SearchActivity.this, 20),
                        0,
                        UIUtils.a(SearchActivity.this, 20),
                        0);
                textView.setTextColor(
                        SearchActivity.this.getResources().getColor(R.color.qiju_text_grey_rename)
                );
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);

            } else {
                textView = (TextView) convertView;
            }

            // Final so the click handler below captures this row's keyword.
            final String text = historyItems.get(position);

            textView.setText(text);
            // Rebound on every call so a reused row fills the search bar with the keyword of its
            // current position, not an earlier one.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSearchBar.setText(text);
                    // The history section is hidden right after the keyword is placed in the
                    // search bar.
                    mRlSearchHistory.setVisibility(View.GONE);
                }
            });
            return textView;
        }
    }
}
