/*
 * A bottom bar inflated from a layout: it lists selected contacts in a horizontal RecyclerView and
 * shows the action buttons chosen by setViewType. addMember, addMembers and removeMember change
 * the selectedMembers list, notify the adapter and refresh the confirm button's count label.
 * clearSelection only empties the list and notifies. Clicks on the chat, cancel and confirm
 * buttons arrive in onClick, and cancel and confirm are forwarded to an optional OnSelectListener.
 * getMoreSelectList hands out the same list object the adapter was given.
 */
package com.iqiyi.openqiju.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.ui.adapter.AttendeeAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @brief 成员选择后底部View
 */
public class MemberSelectBottomView extends RelativeLayout implements View.OnClickListener {

    public interface OnSelectListener {
        public void onConfirm();
        public void onCancel();
    }

    private Context context;
    private ImageView dialButton;
    private RecyclerView recyclerView;
    private TextView rightButton;
    private TextView leftButton;
    private TextView chatButton;
    private AttendeeAdapter adapter;

    //View的展现类型：1聊天按钮，2拨号按钮，3、4取消/确认按钮
    private int viewType = 1;

    /**
     * A CopyOnWriteArrayList lets removeMember remove entries inside its for-each loop, because
     * the iterator walks a snapshot and never throws ConcurrentModificationException.
     */
    private List<Contact> selectedMembers = new CopyOnWriteArrayList<>();

    private OnSelectListener listener;

    private String groupId = "";

    public MemberSelectBottomView(Context context) {
        super(context);
        init(context);
    }

    public MemberSelectBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public MemberSelectBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        this.context = context;

        // Inflating with this view as the root attaches the layout's children to it, so the
        // lookups below search its own hierarchy.
        View v = View.inflate(getContext(), R.layout.member_select_bottom_view, this);
        dialButton = (ImageView)v.findViewById(R.id.iv_dial);
        chatButton = (TextView) v.findViewById(R.id.tv_chat);
        recyclerView = (RecyclerView)v.findViewById(R.id.gridview);
        leftButton = (TextView) v.findViewById(R.id.tv_left);
        rightButton = (TextView) v.findViewById(R.id.tv_right);

        dialButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        // 0: horizontal
        layoutManager.setOrientation(0);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives selectedMembers itself. Each change below is followed by
        // notifyDataSetChanged so the list shows it.
        adapter = new AttendeeAdapter(this.context, selectedMembers);
        recyclerView.setAdapter(adapter);
    }

    /**设置View展现类型
     *
     * @param viewType View的展现类型：1聊天按钮，2拨号按钮，3、4取消/确认按钮
     */
    public void setViewType(int viewType){
        // Types 3 and 4 produce the same button set. Any other value stores the type but leaves
        // visibilities as they were. INVISIBLE keeps each hidden button's space in the layout.
        this.viewType = viewType;
        if(viewType==1){
            chatButton.setVisibility(VISIBLE);
            dialButton.setVisibility(INVISIBLE);
            leftButton.setVisibility(INVISIBLE);
            rightButton.setVisibility(INVISIBLE);
        }else if(viewType==2){
            chatButton.setVisibility(INVISIBLE);
            dialButton.setVisibility(VISIBLE);
            leftButton.setVisibility(INVISIBLE);
            rightButton.setVisibility(INVISIBLE);
        }else if(viewType == 3){
            chatButton.setVisibility(INVISIBLE);
            dialButton.setVisibility(INVISIBLE);
            leftButton.setVisibility(VISIBLE);
            rightButton.setVisibility(VISIBLE);
        }else if(viewType == 4){
            chatButton.setVisibility(INVISIBLE);
            dialButton.setVisibility(INVISIBLE);
            leftButton.setVisibility(VISIBLE);
            rightButton.setVisibility(VISIBLE);
        }

    }

    /**
     * 设置选择监听器
     * @param listener 监听器
     */
    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * 批量添加
     * @param contacts 联系人
     */
    public void addMembers(List<Contact> contacts) {
        // Appends in order without checking for duplicates, so a contact already present is listed
        // twice.
        selectedMembers.addAll(contacts);
        adapter.notifyDataSetChanged();
        // Scrolls to the newest entry. For example, after adding 2 contacts to an empty list,
        // position 1 is brought into view.
        recyclerView.scrollToPosition(selectedMembers.size() - 1);
        // The count is formatted into the confirm string, for example 3 after three selections.
        // The button is recoloured and made clickable on every add.
        rightButton.setText(String.format(getResources().getString(R.string.qiju_hint_confirm_with_number),selectedMembers.size()));
        rightButton.setTextColor(getResources().getColor(R.color.qiju_color_3aca77));
        rightButton.setClickable(true);
    }

    /**
     * 获取已选中添加列表
     * @return
     */
    public List<Contact> getMoreSelectList() {
        // Returns the live list, not a copy. Changes made through it show in the adapter only
        // after the next notify.
        return selectedMembers;
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id; ids other than these three reach no branch.
        int id = v.getId();
        if (id == R.id.tv_chat) {
            this.onChatClicked();
        } else if (id == R.id.tv_left) {
            if (this.listener != null) {
                this.listener.onCancel();
            }
        } else if (id == R.id.tv_right) {
            if(this.listener != null){
                this.listener.onConfirm();
            }
        }
    }

    /**
     * 添加成员
     * @param contact 成员
     */
    public void addMember(Contact contact) {
        selectedMembers.add(contact);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(selectedMembers.size() - 1);
        rightButton.setText(String.format(getResources().getString(R.string.qiju_hint_confirm_with_number),selectedMembers.size()));
        rightButton.setTextColor(getResources().getColor(R.color.qiju_color_3aca77));
        rightButton.setClickable(true);
    }

    /**
     * 删除已选中成员
     * @param contact 成员
     */
    public void removeMember(Contact contact) {
        for (Contact ef : selectedMembers) {
            // A negative user id means the contact is matched by phone number, compared ignoring
            // case; otherwise it is matched by user id. Every matching entry is removed, so
            // duplicates go too.
            if (contact.getUserId() < 0) {
                if (ef.getPhone().equalsIgnoreCase(contact.getPhone())) {
                    selectedMembers.remove(ef);
                }
            } else if (ef.getUserId() == contact.getUserId()) {
                selectedMembers.remove(ef);
            }
        }
        adapter.notifyDataSetChanged();
        // When the last member is removed, the confirm button keeps its previous label, colour and
        // clickable state; only the chat button is disabled below.
        if (selectedMembers.size() > 0) {
            rightButton.setText(String.format(getResources().getString(R.string.qiju_hint_confirm_with_number), selectedMembers.size()));
            rightButton.setTextColor(getResources().getColor(R.color.qiju_color_3aca77));
            rightButton.setClickable(true);
        }
        chatButton.setEnabled(selectedMembers.size()!=0);
    }

    /**
     * 清除已经选择的成员
     */
    public void clearSelection(){
        // Leaves the buttons' labels and states untouched.
        selectedMembers.clear();
        adapter.notifyDataSetChanged();
    }

    public boolean hasSelection() {
        return selectedMembers.size() > 0;
    }

    private void onChatClicked(){}
}
