/*
 * Builds a modal confirmation dialog through ConfirmDialogBuilder, whose setters record a title, a
 * message, button texts and listeners, or an array of up to two items. create inflates a root
 * layout and fills its frame with either customView or the default title/message view. It then
 * wires the single or double buttons, then the item buttons, which can overwrite the texts and
 * listeners on the same buttons. Next it hides the button area when nothing was configured. Last,
 * it sizes the dialog to 262dp wide by 170dp tall with a title, or 145dp without.
 */
package com.iqiyi.openqiju.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.exception.ErrorCodeException;
import com.iqiyi.openqiju.utils.UIUtils;

public class ConfirmDialog extends ThemedDialog {
    public ConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class ConfirmDialogBuilder {
        private Context context;
        private LayoutInflater inflater;
        private String title, message;
        private String positiveText, negativeText;
        private String singleButtonText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private DialogInterface.OnClickListener singleListener;
        private String[] items;
        private DialogInterface.OnClickListener[] itemListeners;

        private boolean showInputKeyboard;
        /**
         * Defaults to true, so the dialog can be cancelled unless setCancelable(false) is called.
         */
        private boolean cancelable = true;

        // 1 selects the light button style
        private int theme = 0;

        /**
         * When non-null, create places this view in the custom frame instead of the default title
         * and message.
         */
        private View customView;

        private EditText inputEdit;
        /**
         * A value of 0 keeps the layout's own text colour, so fully transparent black cannot be
         * chosen; 0xFFFF0000 would be applied as red.
         */
        private int negativeColor;


        public ConfirmDialogBuilder(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            theme = 0;
        }

        public ConfirmDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ConfirmDialogBuilder setMessageRes(int resId) {
            // toString drops any styling spans in the resource text.
            message = context.getText(resId).toString();
            return this;
        }

        public ConfirmDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ConfirmDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ConfirmDialogBuilder setPositiveButtonRes(int resId, DialogInterface.OnClickListener listener) {
            // The cast requires a resource without styling markup; otherwise getText returns a
            // styled CharSequence that is not a String.
            positiveText = (String) context.getText(resId);
            positiveListener = listener;
            return this;
        }

        public ConfirmDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public ConfirmDialogBuilder setNegativeButtonRes(int resId, DialogInterface.OnClickListener listener) {
            negativeText = (String) context.getText(resId);
            negativeListener = listener;
            // Resets any colour from an earlier setNegativeButtonWithColor call.
            negativeColor = 0;
            return this;
        }

        public ConfirmDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            negativeColor = 0;
            return this;
        }

        public ConfirmDialogBuilder setNegativeButtonWithColor(String text, int color, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            negativeColor = color;
            return this;
        }

        /**
         * When set, the single button takes precedence in setupButtons, and the positive and
         * negative texts are not shown.
         */
        public ConfirmDialogBuilder setSingleButton(String text, DialogInterface.OnClickListener listener) {
            singleButtonText = text;
            singleListener = listener;
            return this;
        }

        /**
         * create throws ErrorCodeException if more than two items are given or if the listener
         * array length differs.
         */
        public ConfirmDialogBuilder setItems(String[] items, DialogInterface.OnClickListener[] listeners) {
            this.items = items;
            this.itemListeners = listeners;
            return this;
        }

        public ConfirmDialog create() {
            Resources r = context.getResources();
            // Sizes are given in dp and converted here; at density 3 the width is 786 px and the
            // height is 510 px with a title or 435 px without.
            float scale = r.getDisplayMetrics().density;

            float m262 = 262.0f;
            float m145 = 145.0f;
            float m170 = 170.0f;


            final ConfirmDialog dialog = new ConfirmDialog(context, R.style.next_version_base_dialog);
            View rootView = inflater.inflate(R.layout.next_version_dialog_root, null);

            FrameLayout customFl = (FrameLayout) rootView.findViewById(R.id.dialog_confirm_fl_custom);

            if (customView != null) {
                customFl.addView(customView);
            } else {
                inflateDefaultContent(customFl);
            }

            // The order matters: item buttons are wired after the plain buttons and reuse the same
            // views, so items win, and the empty check runs last.
            setupButtons(dialog, rootView);

            setupItemButtons(dialog, rootView);

            hideEmptyButtons(rootView);

            // A non-empty title adds 25dp to the height, choosing 170dp over 145dp.
            if (!TextUtils.isEmpty(title)) {
                dialog.setContentView(rootView, new ViewGroup.LayoutParams((int) (m262 * scale), (int) (m170 * scale)));
            } else {
                dialog.setContentView(rootView, new ViewGroup.LayoutParams((int) (m262 * scale), (int) (m145 * scale)));
            }

            // The soft keyboard is requested only after the dialog is shown, and only when
            // showInputKeyboard is set.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface arg0) {
                    if (showInputKeyboard) {
                        UIUtils.showSoftKeyboard(ConfirmDialogBuilder.this.context, ConfirmDialogBuilder.this.inputEdit);
                    }
                }
            });

            dialog.setCancelable(cancelable);

            return dialog;
        }

        /**
         * With single-button text set, only that button is wired and the method returns early. Its
         * click passes 1 as the which argument rather than a BUTTON_ constant, and it does not
         * cancel the dialog, so the listener must close it.
         */
        private void setupButtons(final DialogInterface dialog, View rootView) {
            final View buttonViews = rootView.findViewById(R.id.dialog_confirm_fl_buttons);
            Button singleBtn = (Button) rootView.findViewById(R.id.dialog_confirm_btn_single);

            if (!TextUtils.isEmpty(singleButtonText)) {
                buttonViews.setVisibility(View.VISIBLE);

                styleButton(singleBtn);

                singleBtn.setText(singleButtonText);
                singleBtn.setVisibility(View.VISIBLE);
                singleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (singleListener != null) {
                            singleListener.onClick(dialog, 1);
                        }
                    }
                });

                return;
            } else {
                // The two-button row becomes visible even when both texts are empty;
                // hideEmptyButtons later hides the whole area if nothing was configured.
                View doubleButtons = rootView.findViewById(R.id.dialog_confirm_ll_double_buttons);
                doubleButtons.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(positiveText)) {
                Button positiveBtn = (Button) rootView.findViewById(R.id.dialog_confirm_btn_positive);
                buttonViews.setVisibility(View.VISIBLE);
                singleBtn.setVisibility(View.GONE);
                positiveBtn.setText(positiveText);
                positiveBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The listener runs before cancel(), so it sees the dialog still showing;
                        // cancel then fires any cancel listener and dismisses it.
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                        }
                        dialog.cancel();
                    }
                });
            }

            if (!TextUtils.isEmpty(negativeText)) {
                Button negativeBtn = (Button) rootView.findViewById(R.id.dialog_confirm_btn_negative);
                buttonViews.setVisibility(View.VISIBLE);
                singleBtn.setVisibility(View.GONE);
                negativeBtn.setText(negativeText);
                // Only the negative button takes a custom colour; styleButton is applied only to
                // the single button.
                if (negativeColor != 0) {
                    negativeBtn.setTextColor(negativeColor);
                }
                negativeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                        }
                        dialog.cancel();
                    }
                });
            }
        }

        /**
         * The checks run in order, so three items with no listeners report 30001 and not 30002.
         * With two items, items[0] goes on the negative button and items[1] on the positive one;
         * for example {"Cancel", "OK"} puts "OK" on the positive side.
         */
        private void setupItemButtons(final DialogInterface dialog, View rootView) {
            if (items == null || items.length == 0) {
                return;
            }

            if (items.length > 2) {
                throw new ErrorCodeException(30001, "Text array exceeded " +
                        "the maximum length");
            }

            if (itemListeners == null || itemListeners.length != items.length) {
                throw new ErrorCodeException(30002, "The numbers of text " +
                        "array length and click listener array length are different");
            }

            View buttonViews = rootView.findViewById(R.id.dialog_confirm_fl_buttons);
            buttonViews.setVisibility(View.VISIBLE);
            Button singleBtn = (Button) rootView.findViewById(R.id.dialog_confirm_btn_single);

            // A single item uses the single button with which = 1 and, like setSingleButton, does
            // not close the dialog itself.
            if (items.length == 1) {
                styleButton(singleBtn);
                singleBtn.setText(items[0]);
                singleBtn.setVisibility(View.VISIBLE);
                singleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemListeners != null) {
                            itemListeners[0].onClick(dialog, 1);
                        }
                    }
                });

                return;
            } else {
                View doubleButtons = rootView.findViewById(R.id.dialog_confirm_ll_double_buttons);
                doubleButtons.setVisibility(View.VISIBLE);
            }

            Button positiveBtn = (Button) rootView.findViewById(R.id.dialog_confirm_btn_positive);
            singleBtn.setVisibility(View.GONE);
            positiveBtn.setText(items[1]);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListeners != null) {
                        itemListeners[1].onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                    dialog.cancel();
                }
            });

            Button negativeBtn = (Button) rootView.findViewById(R.id.dialog_confirm_btn_negative);
            negativeBtn.setText(items[0]);
            if (negativeColor != 0) {
                negativeBtn.setTextColor(negativeColor);
            }
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListeners != null) {
                        itemListeners[0].onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                    }
                    dialog.cancel();
                }
            });
        }

        /**
         * Hides both the button area and its divider only when no button text and no item were
         * given.
         */
        private void hideEmptyButtons(View rootView) {
            if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText) && TextUtils.isEmpty
                    (singleButtonText) && (items == null || items.length == 0)) {
                View buttonViews = rootView.findViewById(R.id.dialog_confirm_fl_buttons);
                View buttonDivider = rootView.findViewById(R.id.dialog_confirm_divider_line);
                buttonDivider.setVisibility(View.GONE);
                buttonViews.setVisibility(View.GONE);
            }
        }

        /**
         * Any theme value other than 1 gets the default selectors, and 1 gets the light ones.
         */
        private void styleButton(Button btn) {
            if (theme != 1) {
                btn.setTextColor(btn.getResources().getColorStateList(R.color.dialog_button_text_selector));
                btn.setBackgroundResource(R.drawable.dialog_button_background_selector_single);
            } else {
                btn.setTextColor(btn.getResources().getColorStateList(R.color.dialog_button_text_selector_light));
                btn.setBackgroundResource(R.drawable.dialog_button_background_selector_single_light);
            }
        }

        private View inflateDefaultContent(FrameLayout parent) {
            // Inflating with attachToRoot true returns the parent FrameLayout, so the lookups
            // below search the parent, which now contains the default view.
            View v = inflater.inflate(R.layout.next_version_dialog_confirm_view_default, parent, true);

            if (!TextUtils.isEmpty(title)) {
                TextView titleText = (TextView) v.findViewById(R.id.dialog_confirm_tv_title);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);

                View tv = v.findViewById(R.id.v_separate);
                tv.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(message)) {
                TextView msgText = (TextView) v.findViewById(R.id.dialog_confirm_tv_message);
                msgText.setText(message);
                if (!TextUtils.isEmpty(title)) {
                    // setPadding replaces all four sides, leaving only a 25dp top gap below the
                    // title and zero on the other sides.
                    msgText.setPadding(0, v.getResources().getDimensionPixelSize(R.dimen.qiju_dimen_dp_25), 0, 0);
                }
            }
            return v;
        }
    }
}
