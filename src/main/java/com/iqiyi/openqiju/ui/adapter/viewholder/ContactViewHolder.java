/*
 * Renders one contact row in a list, decides what tapping the row or its button does, and can add
 * the contact through the server. bind looks up a stored Contact through PeerNameUtils, by phone
 * when the user id is negative and by id otherwise. It then fills the subtitle, name and search
 * highlight, loads the avatar and picks the right-hand widget from mViewType. The click handlers
 * read the contact field, so bind must run before any click arrives. The row has no click listener
 * until setViewType is called, and setRootView must be called before the invite popup is shown.
 */
package com.iqiyi.openqiju.ui.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.ContactInfo2;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.listener.ThrottledClickListener;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.ui.activity.UserInfoDetailActivity;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.adapter.callback.SelectionCallback;
import com.iqiyi.openqiju.ui.adapter.ContactAdapter;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.dialog.BasePromptDialog;
import com.iqiyi.loginui.ui.widget.ChoicePopupWindow;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.UIUtils;
import com.iqiyi.openqiju.utils.LogUtil;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.utils.EventListUtils;
import com.iqiyi.openqiju.utils.ShareUtils;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.database.dao.ContactDaoManager;
import com.iqiyi.openqiju.api.ContactApi;

public class ContactViewHolder extends RelativeLayout implements View.OnClickListener {
    private View rootView;
    private Context context;
    private Contact contact;
    private TextView nameView, inviteView, annotationView;
    private TextView appendNameView;
    private ImageView checkIcon, portraitView;
    /**
     * Holds the most recent invite popup; each showInvitePopup call replaces it with a new window.
     */
    private ChoicePopupWindow popupWindow;
    /**
     * Used as the row's click handler for view types 1 and 4; ThrottledClickListener handles the
     * repeated-tap filtering before openUserDetail runs.
     */
    private ThrottledClickListener clickListener = new ThrottledClickListener() {
        @Override
        protected void handleClick(View view) {
            LogUtil.logDebug("ContactViewHolder", "no double click view detail");
            openUserDetail();
        }
    };
    private RelativeLayout rootLayout;
    /**
     * Selection cap checked in toggleSelection; the current user's own entry in the selected list
     * does not count toward it.
     */
    private int maxSelectedNum = 8;
    private ItemActionCallback selectionListener;
    private SelectionCallback searchListener = null;
    private ContactAdapter.ItemLongClickListener longClickListener;
    /**
     * Chooses both the action widget in updateActions and the row click behaviour; 2 is the
     * default, but the click wiring only happens in setViewType.
     */
    private int mViewType = 2;

    public ContactViewHolder(Context context) {
        super(context);
        initView(context);
    }

    public ContactViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact_list, this, true);
        rootLayout = (RelativeLayout) view.findViewById(R.id.rl_base);
        nameView = (TextView) view.findViewById(R.id.tv_user_name);
        appendNameView = (TextView) view.findViewById(R.id.tv_user_name_append);
        checkIcon = (ImageView) view.findViewById(R.id.iv_icon);
        portraitView = (ImageView) view.findViewById(R.id.iv_portrait);
        annotationView = (TextView) view.findViewById(R.id.tv_user_annotation);
        inviteView = (TextView) view.findViewById(R.id.tv_invite);
        inviteView.setOnClickListener(this);
        // The long click always returns true, so it is consumed even without a listener; the
        // search callback is told false only when a long-click listener exists.
        rootLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(v, contact.getUserId());
                    if (searchListener != null) {
                        searchListener.onSelectionChanged(false);
                    }
                }
                return true;
            }
        });
    }

    public void setViewType(int typeView) {
        mViewType = typeView;
        LogUtil.logDebug("ContactViewHolder", "mViewType = " + mViewType);
        // types 1 and 4 open the user detail on click, the others toggle the selection
        if (mViewType != 1 && mViewType != 4) {
            rootLayout.setOnClickListener(this);
        } else {
            rootLayout.setOnClickListener(clickListener);
        }
    }

    public void setMaxSelectedNum(int num) {
        this.maxSelectedNum = num;
    }

    public void setListener(ItemActionCallback listener) {
        selectionListener = listener;
    }

    public void setLongClickListener(ContactAdapter.ItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void setSearchListener(SelectionCallback listener) {
        searchListener = listener;
    }

    public void setRootView(View view) {
        rootView = view;
    }


    /**
     * The order matters here: bindSubtitle writes the phone or email into the annotation first,
     * and bindSearchHint's phone and email cases read that text back. updateActions runs last, so
     * it overrides any row background set earlier.
     */
    public void bind(final Contact info) {
        contact = info;
        Contact self;
        if (contact.getUserId() < 0) {
            self = PeerNameUtils.findRemoteByName(contact.getPhone());
        } else {
            self = PeerNameUtils.getContact(contact.getUserId());
        }

        bindSubtitle(this.contact, self);

        bindSearchHint(self);

        loadAvatar(this.contact, self, portraitView);

        updateActions(this.contact.isSelected(), this.contact.isInvited());
    }

    /**
     * For a phone-book entry (ContactInfo), the phone-book nickname is the main name, and the
     * alias or nickname is appended only for a real user (id above 0). With an append, the main
     * name is limited to 120 dp instead of 180 dp to leave room for it and its icon.
     */
    private void bindName(Contact info, Contact self) {
        Contact target;

        if (self != null) {
            target = self;
        } else {
            target = info;
        }

        String name = target.getDisplayName();
        String append = "";
        // Every other Contact subtype just shows the display name of the stored record, or of the
        // row's contact when no record was found.
        if (info instanceof ContactInfo) {
            name = target.getPhoneBookNick();
            if (info.getUserId() > 0) {
                if (!TextUtils.isEmpty(target.getAlias())) {
                    append = target.getAlias();
                } else {
                    append = target.getNickname();
                }
            }
        }

        // Clearing the drawable and padding matters on recycled rows; otherwise the phone-book
        // icon from a previous item would stay next to an empty append.
        if (TextUtils.isEmpty(append)) {
            appendNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            appendNameView.setCompoundDrawablePadding(0);
        } else {
            appendNameView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.qiju_contact_phone_book_nick_append_icon, 0, 0, 0);
            appendNameView.setCompoundDrawablePadding(UIUtils.dipToPx(context, 5));
        }

        int maxWidth = 180;
        if (!TextUtils.isEmpty(append)) {
            maxWidth = 120;
        }

        nameView.setMaxWidth(UIUtils.dipToPx(context, maxWidth));
        nameView.setText(name);
        appendNameView.setText(append);
    }

    /**
     * The sort key tells which field matched the search, and remark holds the searched text. Keys
     * 1 to 3 highlight the alias, phone-book nick or nickname in the name or the annotation. Keys
     * 4 and 5 show the phone or email with a prefix. Any other key falls back to bindName's normal
     * layout.
     */
    private void bindSearchHint(Contact self) {
        // Reset first, because only the default branch fills the appended name.
        appendNameView.setText("");

        Contact target;
        if (self != null) {
            target = self;
        } else {
            target = contact;
        }

        nameView.setText(target.getDisplayName());

        String hit = contact.getRemark();
        switch (contact.getSortKey()) {
            case 1: {
                nameView.setText(highlightKeyword(target.getAlias(), hit));
                break;
            }
            case 2: {
                // With no alias, the phone-book nick becomes the main name. Otherwise the alias
                // stays the name, and the nick moves to the annotation line behind its prefix.
                if (TextUtils.isEmpty(target.getAlias())) {
                    nameView.setText(highlightKeyword(target.getPhoneBookNick(), hit));
                } else {
                    annotationView.setVisibility(View.VISIBLE);
                    annotationView.setText(highlightKeyword(getResources().getString(R.string.qiju_hint_search_result_prefix_phonebook) + target.getPhoneBookNick(), hit));
                }
                break;
            }
            case 3: {
                // If an alias or phone-book nick is present it already takes the name slot, so the
                // matched nickname goes to the annotation with a prefix.
                if (!TextUtils.isEmpty(target.getAlias()) || !TextUtils.isEmpty(target.getPhoneBookNick())) {
                    annotationView.setVisibility(View.VISIBLE);
                    annotationView.setText(highlightKeyword(getResources().getString(R.string.qiju_hint_search_result_prefix_nickname) + target.getNickname(), hit));
                } else {
                    nameView.setText(highlightKeyword(target.getNickname(), hit));
                }
                break;
            }
            case 4: {
                annotationView.setVisibility(View.VISIBLE);
                String prefix = "";

                String phone = target.getPhone();
                // The phone number was already placed in the annotation by bindSubtitle; the
                // prefix is added only when the current annotation text does not equal the phone
                // string.
                if (!phone.equals(annotationView.getText())) {
                    prefix += getResources().getString(R.string.qiju_hint_search_result_prefix_phone);
                }
                prefix += phone;
                annotationView.setText(highlightKeyword(prefix, hit));
                break;
            }
            case 5: {
                annotationView.setVisibility(View.VISIBLE);
                String prefix = "";

                String email = target.getEmail();
                if (!email.equals(annotationView.getText())) {
                    prefix += getResources().getString(R.string.qiju_hint_search_result_prefix_email);
                }

                prefix += email;
                annotationView.setText(highlightKeyword(prefix, hit));
                break;
            }
            default: {
                bindName(contact, self);
                break;
            }
        }
    }

    /**
     * Colours only the first occurrence of the keyword. For example, source "Alice" and keyword
     * "li" give start 1, so characters 1 to 3 are coloured. If the keyword is absent, the text is
     * returned without a span.
     */
    private SpannableStringBuilder highlightKeyword(String source, String keyword) {
        SpannableStringBuilder style = new SpannableStringBuilder(source);
        int start = source.indexOf(keyword);
        if (start == -1) {
            return style;
        }
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.qiju_color_3aca77)), start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }

    /**
     * The row's own avatar URL wins over the stored record's. For a negative id, the display
     * name's hashCode stands in as the numeric id that DefaultAvatarUtils receives with the name
     * for its default avatar.
     */
    private void loadAvatar(Contact info, Contact self, ImageView view) {
        String avatar = "";
        if (!TextUtils.isEmpty(info.getAvatar())) {
            avatar = info.getAvatar();
        } else {
            if (self != null) {
                avatar = self.getAvatar();
            }
        }

        long uid = info.getUserId() < 0 ? info.getDisplayName().hashCode() : info.getUserId();
        DefaultAvatarUtils.loadDefaultAvatar(context, info.getDisplayName(), uid, view, avatar);
    }

    private void bindSubtitle(Contact info, Contact self) {
        // The phone number is shown when present, otherwise the email; this text is also what
        // bindSearchHint's phone and email cases compare against.
        String number = TextUtils.isEmpty(info.getPhone()) ? info.getEmail() : info.getPhone();
        annotationView.setText(number);
    }

    /**
     * Type 1 shows no widget. Type 2 shows invite for non-users (negative id) and a check mark for
     * everyone else. Type 3 shows only check marks. Type 4 shows invite, add or added. In each
     * check case, invited beats selected, so an invited contact shows the disabled check even if
     * it is also selected.
     */
    private void updateActions(boolean isSelected, boolean isInvited) {
        switch (mViewType) {
            case 1: {
                hideActions();
                break;
            }

            case 2: {
                if (contact.getUserId() < 0) {
                    showInviteButton();
                } else if (isInvited){
                    showCheckedUnableIcon();
                } else if (isSelected) {
                    showCheckedIcon();
                } else {
                    showCheckIcon();
                }
                break;
            }

            case 3: {
                if (isInvited){
                    showCheckedUnableIcon();
                } else if (isSelected) {
                    showCheckedIcon();
                } else {
                    showCheckIcon();
                }
                break;
            }

            case 4: {
                if (contact.getUserId() < 0) {
                    showInviteButton();
                } else if (!contact.isQijuContact() &&
                         !PeerNameUtils.hasContact(contact.getUserId())) {
                    showAddButton();
                } else {
                    showAddedButton();
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    private void showAddButton() {
        inviteView.setVisibility(View.VISIBLE);
        checkIcon.setVisibility(View.GONE);
        inviteView.setText(getResources().getString(R.string.qiju_hint_add));
        inviteView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.qiju_contacts_phone_book_add_icon, 0, 0, 0);
        inviteView.setTextColor(getResources().getColor(R.color.qiju_color_3aca77));
        rootLayout.setBackgroundResource(R.color.qiju_white);
    }

    private void showInviteButton() {
        inviteView.setVisibility(View.VISIBLE);
        checkIcon.setVisibility(View.GONE);
        inviteView.setText(getResources().getString(R.string.qiju_hint_invite));
        inviteView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.qiju_contacts_phone_book_invite_icon, 0, 0, 0);
        inviteView.setTextColor(getResources().getColor(R.color.qiju_color_0a8297));
        rootLayout.setBackgroundResource(R.color.qiju_white);
    }

    private void showAddedButton() {
        inviteView.setVisibility(View.VISIBLE);
        checkIcon.setVisibility(View.GONE);
        inviteView.setText(getResources().getString(R.string.qiju_hint_added));
        inviteView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        inviteView.setTextColor(getResources().getColor(R.color.qiju_color_d6d6d6));
        rootLayout.setBackgroundResource(R.color.qiju_white);
    }

    private void showCheckIcon() {
        inviteView.setVisibility(View.GONE);
        checkIcon.setVisibility(View.VISIBLE);
        checkIcon.setImageResource(R.mipmap.qiju_add_normal_icon);
        rootLayout.setBackgroundResource(R.color.qiju_white);
    }

    private void showCheckedIcon(){
        inviteView.setVisibility(View.GONE);
        checkIcon.setVisibility(View.VISIBLE);
        checkIcon.setImageResource(R.mipmap.qiju_check_pitch);
        rootLayout.setBackgroundResource(R.color.qiju_home_item_pressed_grey);
    }

    private void showCheckedUnableIcon(){
        inviteView.setVisibility(View.GONE);
        checkIcon.setVisibility(View.VISIBLE);
        checkIcon.setImageResource(R.mipmap.qiju_check_pitched_unable);
        rootLayout.setBackgroundResource(R.color.qiju_bg_item_grey_selected);
    }

    private void hideActions() {
        inviteView.setVisibility(View.GONE);
        checkIcon.setVisibility(View.GONE);
        rootLayout.setBackgroundResource(R.color.qiju_white);
    }

    @Override
    public void onClick(View v) {
        // The row id leads here only for view types other than 1 and 4; those types use
        // clickListener instead.
        switch (v.getId()) {
            case R.id.rl_base: {
                LogUtil.logDebug("ContactViewHolder", "general click add select member");
                toggleSelection();
                break;
            }
            case R.id.tv_invite: {
                // A negative id means the contact has no account, so it can only be invited by
                // share or SMS; otherwise the button adds the user as a contact.
                if (contact.getUserId() < 0) {
                    showInvitePopup();
                } else {
                    inviteContact();
                }
                break;
            }
        }
    }

    /**
     * Nothing changes for invited contacts, or for non-users in type 2, where they show an invite
     * button instead of a check. The cap is maxSelectedNum plus one when the current user is
     * already in the selected list: with a cap of 8, a list of 8 that includes the user still
     * allows one more pick, but 9 does not. Deselecting is never blocked.
     */
    private void toggleSelection() {
        if (contact.isInvited()) {
            return;
        }

        if (contact.getUserId() < 0 && mViewType == 2) {
            return;
        }

        boolean hasMySelf = EventListUtils.containsId(UserInfoManager.getInstance().getUserList(),
                QijuApp.getUserInfo().getUserId());
        int selectedCount = UserInfoManager.getInstance().getUserList().size();

        if ((!contact.isSelected() && selectedCount >= maxSelectedNum && !hasMySelf)
                || (!contact.isSelected() && selectedCount >= maxSelectedNum + 1 && hasMySelf)) {
            ToastManager.show(context.getResources().getString(R.string.qiju_hint_selected_maximum),
                    Toast.LENGTH_SHORT);
            return;
        }

        // Without a selection listener the tap changes nothing. The icon is picked from the state
        // before the flip, so a selected row gets the empty add icon and an unselected one gets
        // the check.
        if (selectionListener != null) {
            int iconResId = R.mipmap.qiju_check_pitch;
            if (contact.isSelected()) {
                iconResId = R.mipmap.qiju_add_normal_icon;
            }
            checkIcon.setImageResource(iconResId);
            contact.setSelected(!contact.isSelected());
            if (contact.isSelected()) {
                selectionListener.onItemEdit(contact);
                rootLayout.setBackgroundResource(R.color.qiju_bg_item_grey_selected);
            } else {
                selectionListener.onItemCancel(contact);
                rootLayout.setBackgroundResource(R.color.qiju_white);
            }
        }
    }

    private void openUserDetail() {
        // Contacts with a negative id have no user account, so there is no detail page to open.
        if (contact.getUserId() < 0) {
            return;
        }

        Intent i = new Intent(context, UserInfoDetailActivity.class);
        i.putExtra("UserInfoDetail", contact);
        context.startActivity(i);

        if (searchListener != null) {
            searchListener.onSelectionChanged(false);
        }
    }

    /**
     * Position 0 shares the invite title, message, web link and app icon to WeChat. Position 1
     * sends an SMS to the contact's phone, with the same three strings joined as "title, message!
     * link". The popup is anchored at the bottom centre of rootView.
     */
    private void showInvitePopup() {
        popupWindow = new ChoicePopupWindow(context, null,
                new String[]{context.getResources().getString(R.string.qiju_dialog_invite_wechat),
                        context.getResources().getString(R.string.qiju_dialog_invite_sms)},
                new ChoicePopupWindow.OnChoiceClickListener() {
                    @Override
                    public void onItemClick(Context context, int position) {
                        switch (position) {
                            case 0:
                                ShareUtils.shareToWechat(context, context.getString(R.string.qiju_invite_new_title),
                                        context.getString(R.string.qiju_invite_new_message),
                                        context.getString(R.string.qiju_conf_web_url),
                                        context.getResources().getDrawable(R.mipmap.qiju_icon_108_108));
                                break;
                            case 1:
                                ShareUtils.sendSms(context, contact.getContactPhone(), String.format("%s, %s! %s", context.getString(R.string
                                        .qiju_invite_new_title), context.getString(R.string
                                        .qiju_invite_new_message), context.getString(R.string.qiju_conf_web_url)));
                                break;
                        }
                    }
                });

        popupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        if (searchListener != null) {
            searchListener.onSelectionChanged(false);
        }
    }

    private void inviteContact() {
        // This is the same test updateActions uses for the add button, so an already known contact
        // causes no server call.
        if (contact.isQijuContact() ||
                PeerNameUtils.hasContact(contact.getUserId())) {
            return;
        }

        final BaseProgressDialog progressDialog = BaseProgressDialog.show(context, null,
                context.getResources().getString(R.string.qiju_hint_loading), false);

        UserInfo info = QijuApp.getUserInfo();
        ContactApi.addContact(context, info.getUserId(), info.getAuthCookie(), contact.getUserId(),
                new UIUtils.UIResponseCallback2() {
                    @Override
                    public void uiCallback(Context context, Object object) {
                        onSuccess(context, (Contact) object);
                    }

                    // Once the server confirms the add, the row switches to "added" and the
                    // contact is stored locally; the search callback gets true and a toast, but
                    // only when a search listener is set.
                    public void onSuccess(Context context, Contact result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        onContactAdded();

                        if (searchListener != null) {
                            searchListener.onSelectionChanged(true);
                            ToastManager.show(ContactViewHolder.this.context.getResources().getString(
                                    R.string.qiju_hint_prompt_added), Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void uiCallbackError(Context context, String errorTip, String response) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // Error tip "254" is handled the same as a success, so the row still
                        // switches to added; any other tip shows its mapped message. In both cases
                        // the search callback then gets false.
                        if ("254".equalsIgnoreCase(errorTip)) {
                            onContactAdded();
                        } else {
                            ToastManager.show(ErrorMessages.getErrorMessage(errorTip),
                                    Toast.LENGTH_SHORT);
                        }

                        if (searchListener != null) {
                            searchListener.onSelectionChanged(false);
                        }
                    }
                });
    }

    /**
     * Marks the contact as a Qiju contact, adds it to UserInfoManager's contact group wrapped in
     * ContactInfo2, and for phone-book entries upserts it in the local contact table, keyed by the
     * current user and stamped with the current time. A confirmation dialog then closes itself
     * after 1500 ms.
     */
    private void onContactAdded() {
        showAddedButton();

        contact.setQijuContact(true);
        UserInfoManager.getInstance().addContactGroup(new ContactInfo2(contact));
        if (contact instanceof ContactInfo) {
            ContactDaoManager.contactDao.upsertContact(QijuApp.getUserInfo().getUserId(), (ContactInfo) contact,
                    System.currentTimeMillis());
        }

        final BasePromptDialog promptDialog = BasePromptDialog.show(context,
                context.getResources().getString(R.string.qiju_hint_prompt_added), true);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (promptDialog != null) {
                    promptDialog.dismiss();
                }
            }
        }, 1500);
    }
}
