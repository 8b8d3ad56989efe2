/*
 * The builder collects the subject, start time, initiator, meeting key, duration and a confirm
 * listener, and create writes them into an inflated layout. The initiator string is parsed as a
 * long and looked up through PeerNameUtils; the raw string is shown when no contact is found. The
 * confirm button calls the listener with BUTTON_POSITIVE and then cancels the dialog. The dialog
 * wraps its content and is always cancelable.
 */
package com.iqiyi.openqiju.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.model.Contact;
import com.iqiyi.openqiju.utils.PeerNameUtils;

/**
 * Dialog showing the details of a meeting.
 */
public class MeetingDetailDialog extends ThemedDialog {

    public MeetingDetailDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Every field is optional except the initiator, which create parses as a number.
     */
    public static class MeetingDetailDialogBuilder {
        private Context context;
        private LayoutInflater inflater;
        private String subject, startTime, initiator, meetingKey, duration;
        private DialogInterface.OnClickListener confirmListener;

        public MeetingDetailDialogBuilder(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public MeetingDetailDialogBuilder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public MeetingDetailDialogBuilder setStartTime(String startTime) {
            this.startTime = startTime;
            return this;
        }

        public MeetingDetailDialogBuilder setInitiator(String initiator) {
            this.initiator = initiator;
            return this;
        }

        public MeetingDetailDialogBuilder setMeetingKey(String meetingKey) {
            this.meetingKey = meetingKey;
            return this;
        }

        public MeetingDetailDialogBuilder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public MeetingDetailDialogBuilder setConfirmListener(DialogInterface.OnClickListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public MeetingDetailDialog create() {
            final MeetingDetailDialog dialog = new MeetingDetailDialog(context, R.style.next_version_base_dialog);
            View rootView = inflater.inflate(R.layout.dialog_missing_meeting_detail, null);

            TextView subjectTV = (TextView) rootView.findViewById(R.id.tv_subject_content);
            subjectTV.setText(subject);

            TextView startTimeTV = (TextView) rootView.findViewById(R.id.tv_start_time_content);
            startTimeTV.setText(startTime);

            TextView initiatorTV = (TextView) rootView.findViewById(R.id.tv_initiator_content);
            // The initiator must be a decimal long: "10086" becomes 10086L, while null or
            // non-numeric text throws NumberFormatException from create.
            Contact initiatorContact = PeerNameUtils.getContact(Long.parseLong(initiator));
            // With no contact found, the raw id string is shown in place of a display name.
            initiatorTV.setText(initiatorContact==null? initiator:initiatorContact.getDisplayName());

            TextView keyTV = (TextView) rootView.findViewById(R.id.tv_meeting_key_content);
            keyTV.setText(meetingKey);

            TextView durationTV = (TextView) rootView.findViewById(R.id.tv_duration_content);
            durationTV.setText(duration);

            Button confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmListener != null) {
                        // The listener runs before cancel(), which then triggers any cancel
                        // listener and dismissal.
                        confirmListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                    dialog.cancel();
                }
            });

            // Wrap-content sizing, unlike the fixed dp sizes in ConfirmDialog.
            dialog.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setCancelable(true);
            return dialog;
        }

    }
}
