/*
 * Customises the shared upcoming-appointment row for booked meetings. The type check accepts only
 * BookedMeeting items. The two right-hand actions are labelled remind and then cancel or delete,
 * depending on whether the current user organised the meeting. The status area shows a repeat
 * marker and a lock and fills in the organiser's name and avatar. Those come first from the
 * appointment nickname, then from a stored contact, or else from an async server fetch.
 */
package com.iqiyi.openqiju.ui.adapter.viewholder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.Meeting;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.model.ContactInfo;
import com.iqiyi.openqiju.model.BookedMeeting;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.utils.UIUtils;
import com.iqiyi.openqiju.utils.DefaultAvatarUtils;
import com.iqiyi.openqiju.utils.PeerNameUtils;
import com.iqiyi.openqiju.api.ContactApi;

public class MeetingComingViewHolder extends AppointmentComingViewHolder<BookedMeeting> {
    public MeetingComingViewHolder(Context context) {
        super(context);
    }

    public MeetingComingViewHolder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean isAppointmentType(Meeting meeting) {
        if (meeting == null) {
            return false;
        }

        return meeting instanceof BookedMeeting;
    }

    @Override
    protected void bindRightLeft(TextView remindView) {
        remindView.setText(context.getString(R.string.qiju_hint_conf_remind));

        Drawable drawable = context.getResources().getDrawable(R.mipmap.qiju_conf_remind);
        remindView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    @Override
    protected void bindRightRight(TextView cancelView) {
        // When the organiser's uid differs from the signed-in user, the row offers delete; only
        // the organiser gets cancel with its own icon.
        if (appointment.getUid() != QijuApp.getUserInfo().getUserId()) {
            cancelView.setText(context.getString(R.string.qiju_hint_conf_delete));
            Drawable deleteDrawable = context.getResources().getDrawable(R.mipmap.qiju_conf_delete);
            cancelView.setCompoundDrawablesWithIntrinsicBounds(null, deleteDrawable, null, null);
        } else {
            cancelView.setText(context.getString(R.string.qiju_hint_conf_cancel));
            Drawable cancelDrawable = context.getResources().getDrawable(R.mipmap.qiju_conf_cancel);
            cancelView.setCompoundDrawablesWithIntrinsicBounds(null, cancelDrawable, null, null);
        }
    }

    @Override
    protected void bindStatus(TextView confName, TextView initiatorName, ImageView lock, ImageView
            initiatorAvatar, ImageView statusIcon) {

        // Meetings never use the status icon, so it is removed from the layout rather than just
        // hidden.
        statusIcon.setVisibility(View.GONE);

        // A non-empty repeat id puts the repeat icon left of the organiser name. The else branch
        // clears it, which matters when a row is recycled from a repeating meeting.
        if (!TextUtils.isEmpty(appointment.getRepeatId())) {
            initiatorName.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.mipmap.qiju_meeting_repeat_icon),
                    null, null, null);
        } else {
            initiatorName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // The lock stays in the layout but is hidden when the attendee count is 0, and shown for
        // any other count.
        lock.setVisibility(appointment.getAttendeeCount() == 0 ? View.INVISIBLE : View.VISIBLE);
        // Meeting names are allowed 12 ems, since the status icon is gone.
        confName.setMaxEms(12);

        // Placeholder name and a default avatar with no URL, shown until a stored contact or the
        // server fetch gives better data.
        String here = appointment.getNickname();
        initiatorName.setText(here);
        DefaultAvatarUtils.loadBlueDefaultAvatar(context, here, initiatorAvatar, "");

        // A stored contact for the organiser uid wins at once; without one, a server fetch is
        // started on every bind of this row.
        Contact contact = PeerNameUtils.getContact(appointment.getUid());
        if (contact != null) {
            initiatorName.setText(contact.getNickname());
            DefaultAvatarUtils.loadBlueDefaultAvatar(context, contact.getNickname(),
                    initiatorAvatar, contact.getAvatar());
        } else {
            // The async result writes into the views passed in and is dropped if the row has been
            // rebound meanwhile. On error the sponsor nick stays.
            final BookedMeeting requested = appointment;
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
                            DefaultAvatarUtils.loadBlueDefaultAvatar(MeetingComingViewHolder.this.context, object.getNickname(),
                                    initiatorAvatar, object.getAvatar());
                        }

                        @Override
                        public void uiCallbackError(Context context, String errorTip, String response) {

                        }
                    });
        }
    }
}
