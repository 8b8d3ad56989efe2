/*
 * Shows one search tag value and, on tap, runs a contact search for it. The tap saves the keyword
 * to user prefs and shows a progress dialog. It then calls ContactApi with the current user's id
 * and token. Whichever callback fires dismisses the dialog and passes a list to the
 * ResultListener. Errors and empty results both hand over a new empty list, and found contacts are
 * also added to UserInfoManager's pending users.
 */
package com.iqiyi.openqiju.ui.adapter.viewholder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.api.ContactApi;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.errors.ErrorMessages;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.Tag;
import com.iqiyi.openqiju.ui.dialog.BaseProgressDialog;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the viewholder which encapsulate a list item
 */
public class ServiceSearchViewHolder extends RelativeLayout implements View.OnClickListener {

    private Tag service;
    private RelativeLayout rootView;
    private TextView prefixView;
    private TextView keyPhoneView;

    private Context context;

    /**
     * Null until setListener is called; results are then dropped, though the dialog still closes.
     */
    private ResultListener resultListener = null;

    public ServiceSearchViewHolder(Context context) {
        super(context);
        initView(context);
    }

    public ServiceSearchViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.item_service_search, this, true);

        rootView = (RelativeLayout) view.findViewById(R.id.rl_base);
        prefixView = (TextView) view.findViewById(R.id.tv_prefix);
        keyPhoneView = (TextView) view.findViewById(R.id.tv_key_phone);

        rootView.setOnClickListener(this);

    }

    /**
     * The tag is stored so the click handler can read its value, so bind must run before a tap.
     */
    public void bind(Tag service) {
        this.service = service;

        keyPhoneView.setText(service.getValue());
    }

    public void setListener(ResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rl_base:
                // The keyword is saved before the request, so it is kept even when the search
                // fails.
                UserPrefs.saveSearchKeyword(QijuApp.getContext(), service.getValue());
                // Declared final so both callbacks can dismiss it; each callback path below calls
                // dismiss.
                final BaseProgressDialog progressDialog = BaseProgressDialog.show(context, null, getResources().getString(R.string.qiju_hint_loading), false);
                ContactApi.searchContacts(QijuApp.getContext(), QijuApp.getUserInfo().getUserId(), QijuApp.getUserInfo().getToken(), service.getValue(), new UIUtils.UIResponseCallback2() {

                    @Override
                    public void uiCallback(Context context, Object result) {
                        // The result is cast unchecked to a list of ContactInfo.
                        handleResults(context, (List<ContactInfo>) result);
                    }


                    @Override
                    public void uiCallbackError(Context context, String errorCode, String errorMsg) {
                        progressDialog.dismiss();
                        // Only this network error code shows a toast; other errors end quietly
                        // with an empty result.
                        if ("NETWORK001".equals(errorCode)) {
                            ToastManager.show(ErrorMessages.getErrorMessage(errorCode), Toast.LENGTH_SHORT);
                        }
                        if (resultListener != null) {
                            resultListener.onResults(new ArrayList<ContactInfo>());
                        }
                    }

                    // A null or empty result becomes a new empty list, so the listener never
                    // receives null from here.
                    public void handleResults(Context context, List<ContactInfo> retObj) {
                        UserInfoManager.getInstance().addPendingUsers(retObj);
                        progressDialog.dismiss();
                        if (retObj == null || retObj.size() == 0) {
                            if (resultListener != null) {
                                resultListener.onResults(new ArrayList<ContactInfo>());
                            }
                        } else {
                            UserInfoManager.getInstance().addPendingUsers(retObj);
                            if (resultListener != null) {
                                resultListener.onResults(retObj);
                            }
                        }
                    }
                });

                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the owner to receive the contacts found, or an empty list on error.
     */
    public interface ResultListener {
        void onResults(List<ContactInfo> result);
    }
}
