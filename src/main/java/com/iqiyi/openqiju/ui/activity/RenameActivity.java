/*
 * Lets the user edit either their own nickname or a contact's alias in one text field, with the
 * mode taken from the "type" extra. Confirming by the menu button or the keyboard's Done action
 * runs doConfirm, which compares the trimmed input with the current value. It then either just
 * closes the screen or sends an update or delete request through ContactApi. Each request shows a
 * progress dialog. On success the local name is updated and the screen finishes; on failure a
 * toast is shown and the keyboard reopens so the user can retry.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.UIUtils;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.api.ContactApi;

import java.util.ArrayList;
import java.util.List;

/**
 * mType, mContactId and name are read once from the launching intent in onCreate. Every later
 * branch depends on those values.
 */
public class RenameActivity extends BaseActivity implements View.OnClickListener {

    public static final int TYPE_EDIT_RENAME = 100;
    public static final int TYPE_EDIT_ALIAS = 101;
    private int mType;
    private EditText mRenameEdit;
    private RelativeLayout mRlClear;
    private TextView mTvCancel;
    private TextView mTvConfirm;
    private String name;
    /**
     * Used only in alias mode. -1 is also the fallback when the intent has no "contactId" extra.
     */
    private long mContactId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);

        // The prefilled text comes from the "name" extra after it passes through nullToEmpty.
        // initViews then puts it into the field.
        name = TimeAndTextUtils.nullToEmpty(getIntent().getStringExtra("name"));
        // Only an exact match with TYPE_EDIT_RENAME (100) selects nickname mode. Every other
        // value, not just 101, falls into the alias branches of initViews and doConfirm.
        mType = getIntent().getIntExtra("type", TYPE_EDIT_RENAME);
        mContactId = getIntent().getLongExtra("contactId",-1);

        initViews();
        // The keyboard is opened only after initViews, because it targets mRenameEdit, which is
        // assigned there.
        UIUtils.showSoftInput(RenameActivity.this, mRenameEdit);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                UIUtils.hideSoftInput(RenameActivity.this);
                finish();
                break;
            case R.id.tv_menu:
                // The same trimmed-text path as the keyboard's Done action, so both triggers
                // behave the same.
                doConfirm(mRenameEdit.getText().toString().trim());
                break;
            case R.id.rl_clear_rename:
                // Clearing the text fires mRenameWatcher, which hides this clear button again.
                mRenameEdit.setText("");
                break;
            default:
                break;
        }
    }

    private void initViews() {
        mRenameEdit = (EditText) findViewById(R.id.et_rename);
        mRenameEdit.setText(name);
        Editable edit = mRenameEdit.getText();
        // Puts the caret after the prefilled name, so typing appends to it instead of inserting at
        // the start.
        Selection.setSelection(edit, edit.length());

        if (mType == TYPE_EDIT_RENAME) {
            mRenameEdit.setHint(R.string.qiju_hint_rename_input);
        } else {
            mRenameEdit.setHint(R.string.qiju_hint_add_alias_input);
        }

        mTvConfirm = (TextView) findViewById(R.id.tv_menu);
        mTvCancel = (TextView) findViewById(R.id.tv_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        mRlClear = (RelativeLayout) findViewById(R.id.rl_clear_rename);

        // The initial visibility uses the raw length, while mRenameWatcher later uses the trimmed
        // text.
        mRlClear.setVisibility(mRenameEdit.getText().length() == 0 ? View.GONE : View.VISIBLE);

        tvTitle.setText(mType==TYPE_EDIT_RENAME ? getResources().getString(R.string.qiju_hint_title_rename):getResources().getString(R.string.qiju_hint_alias));
        mTvCancel.setText(getResources().getString(R.string.qiju_hint_cancel));
        // Removes the back button's drawables so it shows only the "cancel" text.
        mTvCancel.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        mTvConfirm.setText(getResources().getString(R.string.qiju_hint_confirm));
        // Confirm is always enabled, even with empty input, because doConfirm treats empty input
        // as close, or as delete in alias mode.
        mTvConfirm.setEnabled(true);

        mRenameEdit.addTextChangedListener(mRenameWatcher);
        mTvConfirm.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
        mRlClear.setOnClickListener(this);

        initKeyBoardListener();
    }

    private void initKeyBoardListener() {
        mRenameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    UIUtils.hideSoftInput(RenameActivity.this);
                    doConfirm(mRenameEdit.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    private void doConfirm(String name) {
        if (mType == TYPE_EDIT_RENAME){
            // Empty input, or input equal to the current display name ignoring case, closes
            // without a request. For example, display name "Alice" and input "alice" just
            // finishes, so a nickname cannot be cleared here.
            if (TextUtils.isEmpty(name) || QijuApp.getUserInfo().getDisplayName().equalsIgnoreCase(name)) {
                UIUtils.hideSoftInput(RenameActivity.this);
                finish();
            } else {
                rename(name);
            }
        } else {
            String localAliasName = UserInfoManager.getInstance().getAliasName(mContactId);
            // Both "no change" cases close the screen: the stored alias "Bob" with input "bob", or
            // no stored alias with empty input. A stored alias with empty input goes to
            // deleteAlias. Any other input goes to modifyAlias. TextUtils.isEmpty also covers a
            // null alias.
            if ((!TextUtils.isEmpty(localAliasName) && localAliasName.equalsIgnoreCase(name))
                    || (TextUtils.isEmpty(localAliasName) && TextUtils.isEmpty(name))) {
                UIUtils.hideSoftInput(RenameActivity.this);
                finish();
            } else if (TextUtils.isEmpty(name)) {
                deleteAlias();
            } else {
                modifyAlias(name);
            }
        }
    }

    private void rename(final String name) {
        final UserInfo user = QijuApp.getUserInfo();
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(this, null,
                getString(R.string.qiju_hint_loading), false);

        ContactApi.updateNickname(RenameActivity.this, name, user.getUserId(), user.getToken(), new UIUtils.UIResponseCallback2() {

            @Override
            public void uiCallback(Context context, Object result) {
                onSuccess(context, (UserInfo) result);
            }

            // A plain helper reached through uiCallback, not an override. It expects the callback
            // result to be a UserInfo.
            public void onSuccess(Context context, UserInfo result) {
                progressDialog.dismiss();
                // Copies only the nickname from the server result onto the app's current user,
                // then stores that user back through QijuApp.setUser.
                UserInfo user = QijuApp.getUserInfo();
                user.setNickname(result.getNickname());
                QijuApp.setUser(user);
                ToastManager.show(getString(R.string.qiju_hint_setting_success), Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String extra) {
                progressDialog.dismiss();
                // Only the code "NETWORK001" gets the network message. Every other code gets the
                // generic try-later message.
                if ("NETWORK001".equals(errorCode)) {
                    ToastManager.show(getString(R.string.qiju_hint_network_error),
                            Toast.LENGTH_SHORT);

                } else {
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later),
                            Toast.LENGTH_SHORT);
                }

                // The activity stays open on error, and the keyboard is reshown so the user can
                // edit and resubmit.
                UIUtils.showSoftInput(context, mRenameEdit);
            }
        });
    }

    private void modifyAlias(final String name) {
        final UserInfo user = QijuApp.getUserInfo();
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(this, null,
                getString(R.string.qiju_hint_loading), false);

        ContactApi.updateContactAlias(RenameActivity.this, user.getUserId(), user.getToken(), mContactId, name, new UIUtils.UIResponseCallback2() {

            @Override
            public void uiCallback(Context context, Object result) {
                onSuccess(context, (Boolean) result);
            }

            public void onSuccess(Context context, Boolean result) {
                progressDialog.dismiss();
                // Records the new alias for this contact locally through PeerNameUtils, after the
                // server has accepted it.
                PeerNameUtils.setPeerName(name, mContactId);
                ToastManager.show(getString(R.string.qiju_hint_setting_success), Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String extra) {
                progressDialog.dismiss();
                if ("NETWORK001".equals(errorCode)) {
                    ToastManager.show(getString(R.string.qiju_hint_network_error),
                            Toast.LENGTH_SHORT);

                } else {
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later),
                            Toast.LENGTH_SHORT);
                }
                UIUtils.showSoftInput(context, mRenameEdit);
            }
        });
    }

    private void deleteAlias() {
        final UserInfo user = QijuApp.getUserInfo();
        final BaseProgressDialog progressDialog = BaseProgressDialog.show(this, null,
                getString(R.string.qiju_hint_loading), false);

        ContactApi.deleteContactAlias(RenameActivity.this, user.getUserId(), user.getToken(), mContactId, new UIUtils.UIResponseCallback2() {

            @Override
            public void uiCallback(Context context, Object result) {
                onSuccess(context, (Boolean) result);
            }

            public void onSuccess(Context context, Boolean result) {
                progressDialog.dismiss();
                // Deletion is recorded locally as an empty peer name for the contact.
                PeerNameUtils.setPeerName("", mContactId);
                ToastManager.show(getString(R.string.qiju_hint_setting_success), Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void uiCallbackError(Context context, String errorCode, String extra) {
                progressDialog.dismiss();
                if ("NETWORK001".equals(errorCode)) {
                    ToastManager.show(getString(R.string.qiju_hint_network_error),
                            Toast.LENGTH_SHORT);

                } else {
                    ToastManager.show(getString(R.string.qiju_hint_error_try_later),
                            Toast.LENGTH_SHORT);
                }
                UIUtils.showSoftInput(context, mRenameEdit);
            }
        });
    }

    /**
     * Despite its name, this only toggles the clear button's visibility.
     */
    private void changeBtnBackground(boolean flag) {
        if (flag) {
            mRlClear.setVisibility(View.VISIBLE);
        } else {
            mRlClear.setVisibility(View.GONE);
        }
    }

    private TextWatcher mRenameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field's trimmed text rather than s, so whitespace-only input hides the
            // clear button.
            boolean flag = !TextUtils.isEmpty(mRenameEdit.getText().toString().trim());
            changeBtnBackground(flag);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected List<String> getCancelledRequestTag() {
        // Supplies request tags through the BaseActivity hook: "changeProfile" and
        // "updateContactAlias".
        List<String> tags = new ArrayList<String>();
        tags.add("changeProfile");
        tags.add("updateContactAlias");
        return tags;
    }
}
