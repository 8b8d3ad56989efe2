/*
 * Shows an Envelope list that mixes a service search row and contact rows, choosing the row by the
 * envelope's kind. Kind 6 envelopes become view type 1 and render a ContactViewHolder built from
 * the envelope's owner. Every other kind becomes view type 0 and renders a ServiceSearchViewHolder
 * bound to the envelope's detail. When the search row reports results, the adapter turns each one
 * into a kind 6 envelope and replaces its whole list with them through setItems, so the search row
 * gives way to result rows. An empty result is only passed on to the EmptySearchListener.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.manager.UserInfoManager;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.Envelope;
import com.iqiyi.openqiju.model.UserInfo;
import com.iqiyi.openqiju.ui.adapter.callback.ItemActionCallback;
import com.iqiyi.openqiju.ui.adapter.viewholder.ContactViewHolder;
import com.iqiyi.openqiju.ui.adapter.viewholder.ServiceSearchViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {
    private List<Envelope> items = new ArrayList<>();
    private ItemActionCallback contactListener;
    private View rootView;
    private Context context;
    public interface EmptySearchListener {
        void onEmptyResult();
    }
    private EmptySearchListener listener;
    private final int TYPE_SERVICE_SEARCH = 2;
    private final int TYPE_CONTACT = 0;
    private final int TYPE_HEADER = 1;

    private int displayFlag = 8;
    /**
     * Mode 1 or 7 makes contact rows use holder view type 4, and any other mode uses 2; the
     * default is 1.
     */
    private int mode = 1;


    /**
     * Returns 2, one for each of the row types 0 and 1 that getItemViewType can yield, so the list
     * recycles each kind separately.
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_SERVICE_SEARCH;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ContactListAdapter(Context context, View rootView, ItemActionCallback contactListener) {
        this.context = context;
        this.rootView = rootView;
        this.contactListener = contactListener;
    }

    /**
     * Replaces the rows with a copy of the given entries and always refreshes, even when nothing
     * changed.
     */
    public void setItems(List<Envelope> items) {
        if(this.items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setListener(EmptySearchListener listener) {
        this.listener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getCount() {
        if(this.items == null) {
            return 0;
        }else {
            return this.items.size();
        }
    }

    /**
     * Negative positions yield null; a position past the end is left to List.get, which throws.
     */
    public Envelope getItemAt(int position) {
        if(position < 0) {
            return null;
        }else {
            return this.items.get(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Envelope item = getItemAt(position);
        int type = TYPE_CONTACT;
        if (item.getKind() == 4) {
            type = TYPE_CONTACT;
        }else if(item.getKind() == 6) {
            type = TYPE_HEADER;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ContactViewHolder cHolder = null;
        ServiceSearchViewHolder sHolder = null;

        // view type 0 shows the service search row, view type 1 a contact row
        if( convertView == null ) {
            // Row views are their own holders and store themselves as their tag. That is why the
            // else branch can cast the tag straight to the holder class for the row's type, since
            // the list only hands back views of the same type.
            switch (type) {
                case 0:
                    sHolder = new ServiceSearchViewHolder(context);
                    convertView = sHolder;
                    convertView.setTag(convertView);
                    break;
                case 1:
                    cHolder = new ContactViewHolder(context);
                    convertView = cHolder;
                    convertView.setTag(convertView);
                    break;
                default:
                    break;
            }
        }else {
            switch (type) {
                case 0:
                    sHolder = (ServiceSearchViewHolder) convertView.getTag();
                    break;
                case 1:
                    cHolder = (ContactViewHolder) convertView.getTag();
                    break;
                default:
                    break;
            }
        }

        switch (type) {
            case 0:
                // A new listener is set on each bind. Because it calls this adapter's setItems, a
                // non-empty result replaces every row, including the search row itself.
                sHolder.setListener(new ServiceSearchViewHolder.ResultListener() {
                    @Override
                    public void onResults(List<ContactInfo> results) {
                        if(results.size() == 0) {
                            if(listener != null) {
                                listener.onEmptyResult();
                            }
                        }else {
                            // Each result becomes a kind 6 envelope titled with the contacts hint
                            // string. It owns a UserInfo built from the result, with status
                            // applied by UserInfoManager; the result whose user id equals the
                            // current user's is flagged as self first.
                            List<Envelope> list = new ArrayList<>();
                            for(ContactInfo c : results) {
                                if(c.getUserId() == QijuApp.getCurrentUser().getUserId()) {
                                    c.setSelfContact(true);
                                }
                                UserInfo u = new UserInfo(c);
                                UserInfoManager.getInstance().applyStatus(u);
                                Envelope e = new Envelope(6, context.getResources().getString(R.string.qiju_hint_contacts));
                                e.setOwner(u);
                                list.add(e);
                            }

                            setItems(list);
                        }
                    }
                });
                sHolder.bind(getItemAt(position).getDetail());
                break;
            case 1:
                UserInfo userInfo = getItemAt(position).getOwner();
                // For example, mode 7 gives holder view type 4 and mode 3 gives 2.
                cHolder.setViewType(mode == 1 || mode == 7 ? 4 : 2);
                cHolder.setListener(contactListener);
                cHolder.bind(userInfo);
                cHolder.setRootView(rootView);
                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
