/*
 * Builds a dialog that lists live programs, with a start-stream action on each row and
 * switch-account and exit buttons, and that the back key does not dismiss. The nested builder
 * collects the program list and three optional callbacks through chained setters. build() then
 * inflates the layout, binds its views, wires the adapter and buttons to the new dialog, and fixes
 * the content width. A row click passes the dialog and the chosen program to the stream listener
 * and leaves the dialog open. Each button calls its listener, if set, and then cancels the dialog.
 */
package com.iqiyi.openqiju.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.listener.StartStreamListener;
import com.iqiyi.openqiju.model.LiveInfo2;
import com.iqiyi.openqiju.ui.adapter.ProgramListAdapter;

import java.util.List;

public class ProgramListDialog extends Dialog {

    public ProgramListDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The program list is read once, inside build(). The three listener fields are read only when
     * a click happens, so a listener set after build() still takes effect.
     */
    public static class ProgramListDialogBuilder {

        private Context context;
        private ListView listView;
        private Button exitButton;
        private Button switchAccountButton;
        private ProgramListAdapter adapter;
        private LayoutInflater inflater;
        private List<LiveInfo2> programs;

        private StartStreamListener streamListener;
        private DialogInterface.OnClickListener exitListener;
        private DialogInterface.OnClickListener switchAccountListener;

        public ProgramListDialogBuilder(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        public ProgramListDialogBuilder setPrograms(List<LiveInfo2> programs) {
            this.programs = programs;
            return this;
        }

        public ProgramListDialogBuilder setStreamListener(StartStreamListener listener) {
            this.streamListener = listener;
            return this;
        }

        public ProgramListDialogBuilder setExitListener(DialogInterface.OnClickListener listener) {
            this.exitListener = listener;
            return this;
        }

        public ProgramListDialogBuilder setSwitchAccountListener(DialogInterface.OnClickListener listener) {
            this.switchAccountListener = listener;
            return this;
        }

        public ProgramListDialog build() {
            // The display density is truncated to a whole number before use, so at density 3.0 the
            // dialog is 298 * 3 = 894 pixels wide.
            int density = (int) context.getResources().getDisplayMetrics().density;
            final ProgramListDialog dialog = new ProgramListDialog(context, R.style.program_list_dialog);

            // The view is inflated with no parent, so its size comes only from the layout params
            // passed to setContentView below.
            View view = inflater.inflate(R.layout.dialog_view_program_list, null);
            // bindViews must run first, because setupAdapter and setupButtons dereference the list
            // view and buttons it assigns.
            bindViews(view);
            setupAdapter(dialog);
            setupButtons(dialog);

            dialog.setContentView(view, new ViewGroup.LayoutParams(298 * density, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Back presses and outside touches do not close the dialog, so the two buttons or
            // caller code are the only way out.
            dialog.setCancelable(false);
            return dialog;
        }

        private void bindViews(View view) {
            listView = (ListView) view.findViewById(R.id.lv_programs);
            switchAccountButton = (Button) view.findViewById(R.id.btn_switch_account);
            exitButton = (Button) view.findViewById(R.id.btn_exit);
        }

        private void setupAdapter(final ProgramListDialog dialog) {
            adapter = new ProgramListAdapter(context, new ProgramListAdapter.ProgramClickListener() {
                @Override
                public void onStartStreamClick(LiveInfo2 info) {
                    // Starting a stream does not close the dialog; the listener receives the
                    // dialog so it can dismiss it itself.
                    if (streamListener != null) {
                        streamListener.onStartStream(dialog, info);
                    }
                }
            });
            listView.setAdapter(adapter);

            adapter.setPrograms(programs);
        }

        private void setupButtons(final ProgramListDialog dialog) {
            switchAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (switchAccountListener != null) {
                        // Switch-account reports BUTTON_NEGATIVE and exit reports BUTTON_POSITIVE.
                        // Each listener runs before cancel(), so the dialog is still showing
                        // during the callback.
                        switchAccountListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.cancel();
                }
            });
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (exitListener != null) {
                        exitListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.cancel();
                }
            });
        }
    }
}
