/*
 * Builder for a themed confirm dialog assembled from the dialog_confirm_root layout. create()
 * fills a header title, places either a caller-supplied view or the default title and message view
 * in the content frame, wires an optional close button and either one button or a positive and
 * negative pair, and then sets the width from the display density. A show listener can raise the
 * soft keyboard on an input view. Each create() call builds a new dialog from the builder's
 * current fields.
 */
package com.iqiyi.loginui.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.loginui.R;
import com.iqiyi.loginui.util.SoftKeyboardUtil;

public class ConfirmDialog extends StyledDialog {

    public ConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Setters return the builder for chaining; create() can be called again to get another dialog.
     */
    public static class Builder {
        private final Context context;
        private final LayoutInflater inflater;
        private String title;
        private String message;
        private boolean showCloseButton;
        private DialogInterface.OnClickListener positiveClickListener;
        private DialogInterface.OnClickListener negativeClickListener;
        private String positiveButtonText;
        private String negativeButtonText;
        private String singleButtonText;
        private DialogInterface.OnClickListener singleClickListener;
        /**
         * Only the value 1 picks the light selectors in applyButtonStyle; every other value keeps
         * the default ones.
         */
        private int buttonStyle;
        private View customView;
        private EditText inputView;
        private boolean autoShowKeyboard;
        /**
         * Defaults to true, so the dialog can be cancelled unless setCancelable(false) is called.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.buttonStyle = 0;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setShowCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public Builder setSingleButton(String buttonText, DialogInterface.OnClickListener listener) {
            this.singleButtonText = buttonText;
            this.singleClickListener = listener;
            return this;
        }

        public ConfirmDialog create() {
            // Despite its name, screenWidth holds the display density truncated to int, so a
            // density of 2.625 gives 2 and a dialog width of 600 px.
            final int screenWidth = (int) context.getResources().getDisplayMetrics().density;
            final int dialogWidth = 300 * screenWidth;
            ConfirmDialog dialog = new ConfirmDialog(context,
                    R.style.BaseDialog);
            // Inflated without a parent; the width is applied by the layout params passed to
            // setContentView below.
            View rootView = this.inflater.inflate(R.layout.dialog_confirm_root, null);
            // With no custom view and a non-empty title, the title is set both in this header and
            // in the default content view.
            bindTitle(rootView);
            FrameLayout customViewContainer = (FrameLayout) rootView.findViewById(R.id.dialog_confirm_fl_custom);
            // A custom view takes the whole content frame, so the message is not shown.
            if (this.customView != null) {
                customViewContainer.addView(this.customView);
            } else {
                inflateDefaultView(customViewContainer);
            }
            // The close button and the action buttons need the dialog instance, so they are bound
            // after the dialog exists.
            bindCloseButton(dialog, rootView);
            bindButtons(dialog, rootView);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(rootView, lp);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The listener reads autoShowKeyboard and inputView from the builder when the
                    // dialog is shown, not when it is created.
                    if (autoShowKeyboard) {
                        SoftKeyboardUtil.showKeyboard(inputView);
                    }
                }
            });
            dialog.setCancelable(cancelable);
            return dialog;
        }

        /**
         * When showCloseButton is false the button is left as the layout declares it and gets no
         * listener.
         */
        private void bindCloseButton(final DialogInterface dialog, View rootView) {
            if (this.showCloseButton) {
                ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.dialog_confirm_ib_exit);
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
        }

        private void bindTitle(View rootView) {
            if (!TextUtils.isEmpty(this.title)) {
                RelativeLayout rl_title = (RelativeLayout) rootView.findViewById(R.id.rl_title);
                rl_title.setVisibility(View.VISIBLE);
                TextView tv_title = (TextView) rootView.findViewById(R.id.tv_title);
                tv_title.setText(title);
                tv_title.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A non-empty single-button text takes priority and the positive and negative buttons are
         * ignored. The single button passes the literal 1 as which and leaves the dialog open,
         * while the pair buttons pass the DialogInterface constants and cancel the dialog after
         * their listener runs.
         */
        private void bindButtons(final DialogInterface dialog, View rootView) {
            View layoutPanel = rootView.findViewById(R.id.dialog_confirm_fl_buttons);
            Button singleButton = (Button) rootView.findViewById(R.id.dialog_confirm_btn_single);
            if (!TextUtils.isEmpty(this.singleButtonText)) {
                layoutPanel.setVisibility(View.VISIBLE);
                applyButtonStyle(singleButton);
                singleButton.setText(this.singleButtonText);
                singleButton.setVisibility(View.VISIBLE);
                singleButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (ConfirmDialog.Builder.this.singleClickListener != null) {
                            ConfirmDialog.Builder.this.singleClickListener.onClick(dialog, 1);
                        }
                    }
                });
            } else {
                View doubleButtonsPanel = rootView.findViewById(R.id.dialog_confirm_ll_double_buttons);
                // The pair panel becomes visible even when both of its texts are empty.
                doubleButtonsPanel.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(this.positiveButtonText)) {
                    Button positiveButton = (Button) rootView.findViewById(R.id.dialog_confirm_btn_positive);
                    layoutPanel.setVisibility(View.VISIBLE);
                    singleButton.setVisibility(View.GONE);
                    positiveButton.setText(this.positiveButtonText);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (ConfirmDialog.Builder.this.positiveClickListener != null) {
                                ConfirmDialog.Builder.this.positiveClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            }
                            // Cancel runs after the listener, so the listener still sees the
                            // dialog showing.
                            dialog.cancel();
                        }
                    });
                }
                if (!TextUtils.isEmpty(this.negativeButtonText)) {
                    Button negativeButton = (Button) rootView.findViewById(R.id.dialog_confirm_btn_negative);
                    layoutPanel.setVisibility(View.VISIBLE);
                    singleButton.setVisibility(View.GONE);
                    negativeButton.setText(this.negativeButtonText);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (ConfirmDialog.Builder.this.negativeClickListener != null) {
                                ConfirmDialog.Builder.this.negativeClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            }
                            dialog.cancel();
                        }
                    });
                }
                // With no button text at all, only the divider line is hidden; the panel keeps the
                // visibility the layout gives it.
                if (TextUtils.isEmpty(this.negativeButtonText) && TextUtils.isEmpty(this.positiveButtonText) && TextUtils.isEmpty(this.singleButtonText)) {
                    rootView.findViewById(R.id.dialog_confirm_divider_line).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Only the single button is restyled; the pair buttons keep their layout styling.
         */
        private void applyButtonStyle(Button button) {
            if (this.buttonStyle != 1) {
                button.setTextColor(button.getResources().getColorStateList(R.color.dialog_button_text_selector));
                button.setBackgroundResource(R.drawable.dialog_button_background_selector_single);
            } else {
                button.setTextColor(button.getResources().getColorStateList(R.color.dialog_button_text_selector_light));
                button.setBackgroundResource(R.drawable.dialog_button_background_selector_single_light);
            }
        }

        private View inflateDefaultView(FrameLayout customViewContainer) {
            // With attachToRoot true, inflate returns the container itself, so the lookups below
            // search the whole container.
            View layout = this.inflater.inflate(R.layout.dialog_confirm_view_default, customViewContainer, true);
            if (!TextUtils.isEmpty(this.title)) {
                TextView tv_title = (TextView) layout.findViewById(R.id.dialog_confirm_tv_title);
                tv_title.setVisibility(View.VISIBLE);
                tv_title.setText(this.title);
            }
            // An empty message leaves whatever text the layout supplies.
            if (!TextUtils.isEmpty(this.message)) {
                TextView tv_message = (TextView) layout.findViewById(R.id.dialog_confirm_tv_message);
                tv_message.setText(this.message);
            }
            return layout;
        }
    }
}
