/*
 * Adapter for a sticky-header contact list, in which each contact's user tag decides between a
 * phone-book entry row ("GeneralHeaderView") and a normal contact row. Normal rows are grouped
 * under the uppercased first character of their pinyin. A contact goes into a "#" group when
 * DefaultAvatarUtils rejects the first character of its display name, or when its pinyin is empty
 * or does not start with A–Z. getHeaderId and getHeaderView apply the same rules, so each id
 * matches the letter shown, and the phone-book row gets a 1-pixel header with its own id. The
 * viewType field is pushed to every contact row holder and also picks the page type sent when the
 * phone-book entry opens PhoneBookListActivity.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.listener.ThrottledClickListener;
import com.iqiyi.openqiju.ui.activity.PhoneBookListActivity;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.adapter.callback.SelectionCallback;
import com.iqiyi.openqiju.ui.adapter.viewholder.ContactViewHolder;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 电话本列表适配器
 */
public class ContactAdapter<T extends Contact> extends BaseAdapter implements StickyListHeadersAdapter {
    private Context context;
    private List<T> contacts = new ArrayList<>();
    private ItemActionCallback listener; // 条目上的点击回调
    /**
     * Selection limit pushed to every row holder. No setter is shown, so it stays 8.
     */
    private int maxSelectedNum = 8;
    /**
     * Stays null when one of the constructors without a root view is used.
     */
    private View rootView; // item的父View
    /**
     * Defaults to 2. It is passed to row holders and mapped to a page type by
     * getPhoneBookPageType.
     */
    private int viewType = 2;
    private ItemLongClickListener longClickListener = null; // item的长按回调
    private SelectionCallback searchListener = null; // 筛选回调

    /**
     * 条目长按回调
     */
    public interface ItemLongClickListener {
        /**
         * 长按条目回调接口
         *
         * @param view
         * @param pos
         */
        void onItemLongClick(View view, long pos);
    }

    /**
     * 构造函数
     *
     * @param context
     * @param rootView
     * @param listener
     */
    public ContactAdapter(Context context, View rootView, ItemActionCallback listener) {
        this.context = context;
        this.listener = listener;
        this.rootView = rootView;
    }

    /**
     * 构造函数
     *
     * @param context
     * @param rootView
     * @param listener
     * @param longClickListener
     */
    public ContactAdapter(Context context, View rootView, ItemActionCallback listener, ItemLongClickListener longClickListener) {
        this.context = context;
        this.listener = listener;
        this.rootView = rootView;
        this.longClickListener = longClickListener;
    }

    /**
     * 构造函数
     *
     * @param context
     * @param listener
     */
    public ContactAdapter(Context context, ItemActionCallback listener) {
        // The constructors without rootView leave it null, and those without a long-click listener
        // leave that null too; both values are passed on to every holder unchanged.
        this.context = context;
        this.listener = listener;
    }

    /**
     * 构造函数
     *
     * @param context
     * @param listener
     * @param longClickListener
     */
    public ContactAdapter(Context context, ItemActionCallback listener, ItemLongClickListener longClickListener) {
        this.context = context;
        this.listener = listener;
        this.longClickListener = longClickListener;
    }

    /**
     * 设置数据
     *
     * @param contacts
     */
    public void setContacts(List<T> contacts) {
        // The field is always initialised, so the argument is always copied. A null argument makes
        // addAll throw.
        if (this.contacts != null) {
            this.contacts.clear();
            this.contacts.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    /**
     * 设置列表类型
     *
     * @param viewType
     */
    @SuppressWarnings("unused")
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * 设置筛选回调
     *
     * @param listener
     */
    public void setSearchListener(SelectionCallback listener) {
        this.searchListener = listener;
    }

    @Override
    public int getCount() {
        if (contacts == null) {
            return 0;
        }
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return getContact(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * 获取条目数据
     *
     * @param position
     * @return
     */
    public Contact getContact(int position) {
        // A negative position returns null, while a position past the end throws from List.get.
        if (position < 0) {
            return null;
        }
        return contacts.get(position);
    }

    /**
     * 获取 view 的类别
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // The tag is compared ignoring case. A null tag gives type 1, because
        // equalsIgnoreCase(null) returns false.
        String tag = getContact(position).getUserTag();
        if ("GeneralHeaderView".equalsIgnoreCase(tag)) {
            return 0;
        }
        return 1;
    }

    /**
     * 获取 view 的类别的总个数
     *
     * @return
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View rowView = convertView;
        switch (type) {
            case 0:
                //展示【通讯录】这一条，点击跳转到通讯录页面
                if (convertView == null) {
                    rowView = createPhoneBookHeader();
                    rowView.setTag(rowView);
                } else {
                    rowView = (View) convertView.getTag();
                }
                break;
            case 1:
                ContactViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ContactViewHolder(context);
                    rowView = viewHolder;
                    rowView.setTag(viewHolder);
                } else {
                    viewHolder = (ContactViewHolder) convertView.getTag();
                }
                Contact ct = getContact(position);
                // A ContactInfo with a non-zero sort key, in a list of type 1, is shown with
                // holder type 4. Every other contact uses the adapter's viewType.
                if (ct.getSortKey() != 0 && ct instanceof ContactInfo && viewType == 1) {
                    viewHolder.setViewType(4);
                } else {
                    viewHolder.setViewType(viewType);
                }
                // All settings are pushed on every bind, because holders are recycled across
                // positions.
                viewHolder.setMaxSelectedNum(maxSelectedNum);
                viewHolder.setListener(listener);
                viewHolder.setLongClickListener(longClickListener);
                viewHolder.setSearchListener(searchListener);
                viewHolder.setRootView(rootView);
                viewHolder.bind(ct);
                break;
            default:
                break;
        }
        return rowView;
    }

    /**
     * 得到header，即 Stick header view.
     * 此处的功能为：有几个字母表中的字母（排序字母）时，就有几个（类别）Header。
     *
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View rowView;
        // A new TextView is made on every call, and convertView is not reused.
        TextView textView = new TextView(context);
        //With item view type 1 is the normal item view,need to render this.
        if (getItemViewType(position) == 1) {
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dip2px(context, 28)));
            //设置填充区域
            textView.setPadding(UIUtils.dip2px(context, 15), 0, 0, 0);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setBackgroundColor(context.getResources().getColor(R.color.qiju_pinned_head_bg_grey));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            textView.setTextColor(context.getResources().getColorStateList(R.color.qiju_pinned_head_text_grey));
            rowView = textView;
            //判断具体是什么字母

            //取得 displayPinyin
            String headerCharacter;
            // The header letter is the first character of the uppercased pinyin, so "zhang" gives
            // "Z".
            if (contacts.get(position).getDisplayPinyin() == null || contacts.get(position).getDisplayPinyin().length() <= 0) {
                headerCharacter = "";
            } else {
                headerCharacter = contacts.get(position).getDisplayPinyin().toUpperCase().substring(0, 1);
            }

            // 验证displayName的第一个字符
            if (!DefaultAvatarUtils.isValidXmlChar(contacts.get(position).getDisplayName().toUpperCase().subSequence(0, 1).charAt(0))) {
                textView.setText("#");
            } else if (headerCharacter.length() == 0 || headerCharacter.charAt(0) < 'A' || headerCharacter.charAt(0) > 'Z') {
                // 如果首字母为空或不是A-Z的字符，显示 #
                textView.setText("#");
            } else {
                textView.setText("" + headerCharacter);
            }
        } else {
            //0: Phone book, height is set to 1 pixel  电话本
            //设置一个高度为1的
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            rowView = textView;
        }
        return rowView;
    }

    /**
     * 得到 headerId
     *
     * @param position
     * @return
     */
    @Override
    public long getHeaderId(int position) {
        //用于关联pinned section上要显示的数据。相同id的数据会绑定到同一个stickyhead上
        if (getItemViewType(position) == 0) {
            // -1 keeps the phone-book row apart from every contact group.
            return -1L;
        } else {
            String headerCharacterId;
            if (contacts.get(position).getDisplayPinyin() == null || contacts.get(position).getDisplayPinyin().length() <= 0) {
                headerCharacterId = "";
            } else {
                headerCharacterId = contacts.get(position).getDisplayPinyin().toUpperCase().substring(0, 1);
            }
            // 验证displayName的第一个字符
            if (!DefaultAvatarUtils.isValidXmlChar(contacts.get(position).getDisplayName().toUpperCase().subSequence(0, 1).charAt(0))) {
                // 1L marks the "#" group. Letters return their character code, from 'A' = 65 to
                // 'Z' = 90, so 1 never collides with a letter group.
                return 1L;
            }
            if (headerCharacterId.length() == 0 || headerCharacterId.charAt(0) < 'A' || headerCharacterId.charAt(0) > 'Z') {
                // 如果首字母为空或不是A-Z的字符，归入 # 分组
                return 1L;
            } else {
                // The char is widened to a long, so 'Z' becomes 90.
                return headerCharacterId.charAt(0);
            }
        }
    }

    /**
     * 创建电话本 Header
     *
     * @return
     */
    private View createPhoneBookHeader() {
        // Builds a 70dp row with the phone-book icon on the left and the phone-book title string.
        View rowView;
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dip2px(context, 70)));
        textView.setPadding(UIUtils.dip2px(context, 25), 0, 0, 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setBackgroundColor(context.getResources().getColor(R.color.qiju_white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        textView.setTextColor(context.getResources().getColorStateList(R.color.qiju_text_external));
        textView.setText(context.getString(R.string.qiju_hint_title_phone_book));
        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.qiju_contact_phone_book_icon, 0, 0, 0);
        textView.setCompoundDrawablePadding(UIUtils.dip2px(context, 24));
        rowView = textView;
        //条目点击监听
        rowView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void handleClick(View v) {
                Intent intent = new Intent(context, PhoneBookListActivity.class);
                // viewType is read when the click happens, so a later setViewType changes the page
                // type that is sent.
                intent.putExtra("phoneBookPageType", getPhoneBookPageType(viewType));
                context.startActivity(intent);
            }
        });
        return rowView;
    }

    /**
     * 获取电话本的类型
     *
     * @param type int 获取页面类型
     * @return int 获取电话本页面类型
     */
    private int getPhoneBookPageType(int type) {
        // Type 1 maps to 400 and type 3 to 401. Any other type, including the default 2, maps to
        // 402.
        switch (type) {
            case 1:
                return 400;
            case 3:
                return 401;
            default:
                return 402;
        }
    }
}
