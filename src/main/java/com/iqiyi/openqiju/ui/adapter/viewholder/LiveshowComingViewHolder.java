/*
 * Customises the shared upcoming-appointment row for booked live shows. The type check accepts
 * only BookedLiveshow items. The two right-hand actions are labelled remind and then cancel or
 * delete, depending on whether the current user owns the show. The status area fills in the host's
 * name and avatar, first from the appointment nickname, then from a stored contact, or else from
 * an async server fetch.
 */
package com.iqiyi.openqiju.ui.adapter.viewholder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.Meeting;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.BookedLiveshow;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.utils.UIUtils;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.api.ContactApi;

public class LiveshowComingViewHolder extends AppointmentComingViewHolder<BookedLiveshow> {
    public LiveshowComingViewHolder(Context context) {
        super(context);
    }

    public LiveshowComingViewHolder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean isAppointmentType(Meeting meeting) {
        if (meeting == null) {
            return false;
        }

        return meeting instanceof BookedLiveshow;
    }

    @Override
    protected void bindRightLeft(TextView remindView) {
        remindView.setText(context.getString(R.string.qiju_hint_live_remind));

        Drawable drawable = context.getResources().getDrawable(R.mipmap.qiju_conf_remind);
        remindView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    @Override
    protected void bindRightRight(TextView cancelView) {
        // Only the owner, whose uid matches the signed-in user, can cancel the show; anyone else
        // gets a delete action that uses the delete icon.
        if (appointment.getUid() != QijuApp.getUserInfo().getUserId()) {
            cancelView.setText(context.getString(R.string.qiju_hint_live_delete));
            Drawable deleteDrawable = context.getResources().getDrawable(R.mipmap.qiju_conf_delete);
            cancelView.setCompoundDrawablesWithIntrinsicBounds(null, deleteDrawable, null, null);
        } else {
            cancelView.setText(context.getString(R.string.qiju_hint_live_cancel));
            Drawable cancelDrawable = context.getResources().getDrawable(R.mipmap.qiju_conf_cancel);
            cancelView.setCompoundDrawablesWithIntrinsicBounds(null, cancelDrawable, null, null);
        }
    }

    @Override
    protected void bindStatus(TextView confName, TextView initiatorName, ImageView lock, ImageView
            initiatorAvatar, ImageView statusIcon) {
        // Live shows never show the repeat drawable or the lock, so both are cleared here for rows
        // recycled from another item; the status icon is always visible.
        initiatorName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        lock.setVisibility(View.INVISIBLE);
        statusIcon.setVisibility(View.VISIBLE);

        // The appointment's own nickname and a default avatar without a URL are shown first, so
        // the row is filled while the lookups below run.
        String here = appointment.getNickname();
        initiatorName.setText(here);
        DefaultAvatarUtils.loadBlueDefaultAvatar(context, here, initiatorAvatar, "");
        // Limits the show name to 10 ems to leave room for the status icon next to it.
        confName.setMaxEms(10);

        // Past shows get the history icon and upcoming ones the live label.
        if (appointment.isPassed()) {
            statusIcon.setImageResource(R.mipmap.qiju_live_history_icon);
        } else {
            statusIcon.setImageResource(R.mipmap.qiju_live_label_icon);
        }

        // A stored contact replaces the nickname and avatar at once. Otherwise the server is asked
        // for this uid each time the row is bound.
        Contact contact = PeerNameUtils.getContact(appointment.getUid());
        if (contact != null) {
            initiatorName.setText(contact.getNickname());
            DefaultAvatarUtils.loadBlueDefaultAvatar(context, contact.getNickname(),
                    initiatorAvatar, contact.getAvatar());
        } else {
            // This async fetch writes into the views passed in, unless the row has been bound to
            // another item before it returns. A failed fetch keeps the appointment nickname.
            final BookedLiveshow requested = appointment;
            ContactApi.fetchContact(QijuApp.getContext(), QijuApp.getUserInfo().getUserId(),
                    QijuApp.getUserInfo().getAuthCookie(), appointment.getUid(),
                    new UIUtils.UIResponseCallback2() {
                        @Override
                        public void uiCallback(Context context, Object object) {
                            onSuccess(context, (ContactInfo) object);
                        }

                        public void onSuccess(Context context, ContactInfo object) {
                            if (appointment != requested) {
                                return;
                            }
                            initiatorName.setText(object.getNickname());
                            DefaultAvatarUtils.loadBlueDefaultAvatar(LiveshowComingViewHolder.this.context, object.getNickname(),
                                    initiatorAvatar, object.getAvatar());
                        }

                        @Override
                        public void uiCallbackError(Context context, String errorTip, String response) {

                        }
                    });
        }
    }
}
