/*
 * Renders one merged call-history row and routes its taps. bind stores the record, loads an avatar
 * for the first peer, writes the title and the merged-call count, colours missed calls red, and
 * shows the outgoing icon and a relative time. The title can be highlighted against a search
 * match. Taps go through one throttled listener: the time label opens a detail screen, and the
 * left area shares the record's peers. A long press hands the record to the adapter's listener. An
 * optional SelectionCallback hears true after sharing and false after opening details or a handled
 * long press. The click handlers read the stored record, so bind must run before the row is
 * tapped.
 */
package com.iqiyi.openqiju.ui.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.listener.ThrottledClickListener;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.MergedCallRecord;
import com.iqiyi.openqiju.ui.activity.HistoryCallDetailActivity;
import com.iqiyi.openqiju.ui.adapter.RecordAdapter;
import com.iqiyi.openqiju.ui.adapter.callback.SelectionCallback;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;

import java.util.List;

/**
 * Implement a viewholder which encapsulates the item for history call list
 */
public class RecordViewHolder extends RelativeLayout {

    private RelativeLayout itemLeftView;
    private ImageView iconView;
    private TextView titleView;
    private TextView titleNumberView;
    private TextView timeView;
    private TextView annotationView;
    private ImageView callOutIconView;
    /**
     * Receives long presses; when null the long press is still consumed but nothing else happens.
     */
    private RecordAdapter.RecordClickListener listener;
    private MergedCallRecord record;
    private Context context;
    /**
     * Starts empty, so bindTitle shows the plain name until a non-empty key is set. For known
     * contacts it only switches highlighting on: the record's remark is the text that gets
     * matched. The key itself is matched only for unknown peers.
     */
    private String searchKey = "";

    private SelectionCallback selectionCallback = null;

    public RecordViewHolder(Context context) {
        super(context);
        initView(context);
    }

    public RecordViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.item_history_call_list, this, true);
        itemLeftView = (RelativeLayout) view.findViewById(R.id.item_left);
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        titleNumberView = (TextView) view.findViewById(R.id.tv_title_number);
        timeView = (TextView) view.findViewById(R.id.tv_time);
        callOutIconView = (ImageView) view.findViewById(R.id.iv_call_out);
        annotationView = (TextView) view.findViewById(R.id.tv_annotation);

        // The left area and the time label share one throttled listener, which tells them apart by
        // view id.
        itemLeftView.setOnClickListener(itemClickListener);
        timeView.setOnClickListener(itemClickListener);
        itemLeftView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onRecordClick(v, record);
                    if (selectionCallback != null) {
                        selectionCallback.onSelectionChanged(false);
                    }
                }
                // Returning true consumes the long press, so the ordinary click on the left area
                // does not also fire.
                return true;
            }
        });
    }

    public void setListener(RecordAdapter.RecordClickListener listener) {
        this.listener = listener;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void setSearchListener(SelectionCallback callback) {
        this.selectionCallback = callback;
    }

    /**
     * Field initializers run right after the super constructor and before the constructor body, so
     * this listener already exists when initView attaches it.
     */
    private ThrottledClickListener itemClickListener = new ThrottledClickListener() {
        @Override
        public void handleClick(View v) {
            switch (v.getId()) {
                case R.id.tv_time:
                    Intent intent = new Intent(context, HistoryCallDetailActivity.class);
                    intent.putExtra("RecordInfo", record);
                    context.startActivity(intent);
                    if (selectionCallback != null) {
                        selectionCallback.onSelectionChanged(false);
                    }
                    break;

                case R.id.item_left:
                    // Group calls (flag 1) share the whole peer id list. Any other value shares
                    // only the first peer, so the list must hold at least one id.
                    if (record.getGroupCall() == 1) {
                        ShareUtils.shareRecords(context, record.getPeerIdList(), record.getType());
                    } else {
                        ShareUtils.shareRecord(context, record.getPeerIdList().get(0), record.getType());
                    }
                    if (selectionCallback != null) {
                        selectionCallback.onSelectionChanged(true);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The record field is set first because bindCallCount, bindTitle and the click handlers read
     * the field rather than the argument.
     */
    public void bind(MergedCallRecord record) {
        this.record = record;
        loadAvatar(record);
        bindCallCount(record.getGroupCall(), record.getPeerIdList(), record.getPeerNameList());
        //设置未接电话的标题颜色为红色
        if ((record.getCallAccepted() == 0 || record.getCallAccepted() == 2)
                && record.getInitiator() == 0L) {
            titleView.setTextColor(context.getResources().getColor(R.color.qiju_miss_call_red));
        } else {
            // Every other combination, including outgoing calls with initiator 1, gets the grey
            // title colour.
            titleView.setTextColor(context.getResources().getColor(R.color.qiju_history_call_list_title_grey));
        }
        updateCallOutIcon(record);
        timeView.setText(TimeAndTextUtils.formatRelativeDateTime(context, record.getFirstTimestamp()));

    }

    /**
     * With a null or empty name list it returns early, leaving the title, count and annotation
     * text from any earlier bind untouched.
     */
    private void bindCallCount(int group, List<Long> idList, List<String> nameList) {
        if (nameList == null || nameList.size() == 0) {
            return;
        }
        bindTitle(idList.get(0), nameList.get(0));
        //合并了多次通话时，追加通话数量
        if (record.getCallIdList().size() > 1) {
            // The count comes from the merged call ids, e.g. three merged calls give "(3)". A
            // single call clears the suffix.
            titleNumberView.setText("(" + formatCount(record.getCallIdList().size()) + ")");
        } else {
            titleNumberView.setText("");
        }
    }

    /**
     * 格式化通话数量
     */
    private String formatCount(long count) {
        // Values below 99 print as they are, while 99 and above become "99+"; so 98 gives "98" and
        // 99 gives "99+".
        String text;
        if (count < 99) {
            text = "" + count;
        } else {
            text = "99+";
        }
        return text;
    }

    /**
     * 是否显示打出电话的图标
     */
    private void updateCallOutIcon(MergedCallRecord callRecord) {
        // Only initiator 1 shows the icon. INVISIBLE rather than GONE keeps the icon's space, so
        // the row layout does not shift.
        if (callRecord.getInitiator() == 1L) {
            callOutIconView.setVisibility(VISIBLE);
        } else {
            callOutIconView.setVisibility(INVISIBLE);
        }
    }

    private void loadAvatar(MergedCallRecord record) {
        List<String> nameList = record.getPeerNameList();
        List<Long> idList = record.getPeerIdList();

        // Unlike bindCallCount, this reads the first peer id without checking the list, so it must
        // hold at least one entry; an empty name list falls back to an empty name.
        Contact contact = PeerNameUtils.getContact(idList.get(0));
        // The name prefers the stored contact, then the first name in the record, then an empty
        // string.
        String displayName = contact != null ? contact.getDisplayName()
                : (nameList != null && !nameList.isEmpty() ? nameList.get(0) : "");
        // Without a stored contact an empty avatar string is passed along with the name and id.
        String miniAvatar = contact != null ? contact.getAvatar() : "";
        DefaultAvatarUtils.loadDefaultAvatar(context, displayName, idList.get(0), iconView, miniAvatar);

    }

    private void bindTitle(long peerId, String defaultName) {

        // The annotation line is hidden on every bind, so only the search cases below show it
        // again.
        annotationView.setVisibility(GONE);

        Contact peer = PeerNameUtils.getContact(peerId);

        // Prefixing "" turns the chosen name into a String; a null name becomes the text "null".
        String title = "" + (peer != null ? peer.getDisplayName() : defaultName);

        titleView.setText(title);

        // Without a search key the plain title stands and nothing is highlighted.
        if (TextUtils.isEmpty(searchKey)) {
            titleView.setText(title);
            return;
        }

        // For a known contact, position tells which field matched, and the remark is the substring
        // coloured. For example, position 4 shows the phone prefix plus the phone in the
        // annotation line. Positions outside 1 to 6 keep the plain title.
        if (peer != null) {
            String remark = record.getRemark();
            switch (record.getPosition()) {
                case 1:
                    titleView.setText(highlightKeyword(peer.getAlias(), remark));
                    break;
                case 2:
                    // The phonebook nick goes to the annotation line when an alias already fills
                    // the title; otherwise it replaces the title.
                    if (!TextUtils.isEmpty(peer.getAlias())) {
                        annotationView.setVisibility(VISIBLE);
                        annotationView.setText(highlightKeyword(getResources().getString(R.string.qiju_hint_search_result_prefix_phonebook) + peer.getPhoneBookNick(), remark));
                    } else {
                        titleView.setText(highlightKeyword(peer.getPhoneBookNick(), remark));
                    }
                    break;
                case 3:
                    // The nickname becomes the title only when both alias and phonebook nick are
                    // empty; otherwise it is shown as an annotation.
                    if (TextUtils.isEmpty(peer.getAlias()) && TextUtils.isEmpty(peer.getPhoneBookNick())) {
                        titleView.setText(highlightKeyword(peer.getNickname(), remark));
                    } else {
                        annotationView.setVisibility(VISIBLE);
                        annotationView.setText(highlightKeyword(getResources().getString(R.string.qiju_hint_search_result_prefix_nickname) + peer.getNickname(), remark));
                    }
                    break;
                case 4:
                    annotationView.setVisibility(VISIBLE);
                    annotationView.setText(highlightKeyword(getResources().getString(R.string.qiju_hint_search_result_prefix_phone) + peer.getPhone(), remark));
                    break;
                case 5:
                    annotationView.setVisibility(VISIBLE);
                    annotationView.setText(highlightKeyword(getResources().getString(R.string.qiju_hint_search_result_prefix_email) + peer.getEmail(), remark));
                    break;
                case 6:
                    titleView.setText(highlightKeyword(defaultName, remark));
                    break;
            }
        } else {
            // Unknown peers are matched against the search key itself instead of the remark.
            titleView.setText(highlightKeyword(defaultName, searchKey));
        }
    }

    /**
     * Colours only the first occurrence. For example, source "Alice Wang" with keyword "Wang"
     * gives start 6 and a span over 6 to 10. With no match, the text comes back unstyled. Source
     * and keyword must both be non-null.
     */
    private SpannableStringBuilder highlightKeyword(String source, String keyword) {
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        int start = source.indexOf(keyword);
        if (start != -1) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.qiju_color_3aca77));
            // EXCLUSIVE_INCLUSIVE means text later inserted right after the match would take the
            // colour too, but text inserted before it would not.
            int flag = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
            builder.setSpan(foregroundColorSpan, start, start + keyword.length(), flag);
        }
        return builder;
    }
}
