/*
 * Builds a confirm dialog in code and reports button clicks and dismissal to an optional
 * OnConfirmListener. The static show methods put type, title, description, button labels and
 * optional style arrays into the arguments, then show the dialog when given a FragmentActivity.
 * When the view is needed, getDialogView builds a vertical stack from top to bottom: title,
 * description over a type-chosen image, a divider, and a row of equal-width buttons. Each button
 * click calls the listener with the button's index and then dismisses the dialog. The listener's
 * onDismiss runs from onDismiss.
 */
package com.iqiyi.openqiju.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;

/**
 * 提示框
 */
@SuppressLint("ValidFragment")
public class BaseConfirmDialog extends BaseDialog {

    /**
     * 内部dp单位
     */
    private int dp10 = (int) QijuApp.getContext().getResources().getDimension(R.dimen.qiju_dimen_dp_10);
    private int dp45 = (int) QijuApp.getContext().getResources().getDimension(R.dimen.qiju_dimen_dp_45);
    private int dp30 = (int) QijuApp.getContext().getResources().getDimension(R.dimen.qiju_dimen_dp_30);
    /**
     * Pixel sizes read once per instance from the application resources; getDimension returns a
     * float, so the cast truncates it. dp127 is the fixed height of the description text and dp41
     * the height of each button.
     */
    private int dp127= (int) QijuApp.getContext().getResources().getDimension(R.dimen.qiju_dimen_dp_127);
    private int dp41= (int) QijuApp.getContext().getResources().getDimension(R.dimen.qiju_dimen_dp_41);

    /**
     * 对话框类型 {1注销, 2网络不给力, 3版本更新}
     */
    public static final int TYPE_LOGOUT = 1;
    public static final int TYPE_INTERNET = 2;
    public static final int TYPE_VERSION_UPDATE = 3;

    /**
     * 按钮颜色 {0绿色, 1红色, 2灰色, 3白色(title颜色)}
     */
    public static final int COLOR_ID_GREEN = R.color.qiju_text_green;
    public static final int COLOR_ID_RED = R.color.qiju_text_orange;
    public static final int COLOR_ID_GRAY = R.color.qiju_text_grey;
    public static final int COLOR_ID_WHITE = R.color.qiju_white;

    /**
     * Stays null when the no-argument constructor is used; every use checks for null, so the
     * dialog then just closes.
     */
    private OnConfirmListener mListener;

    public BaseConfirmDialog() {
        super();
    }

    public BaseConfirmDialog(OnConfirmListener listener) {
        super();
        mListener = listener;
    }

    /**
     * Passes null colors, and the delegate stores specify=false, so the layout code never reads
     * the color array.
     */
    public static BaseConfirmDialog show(Context context, int type, String title, String desc, String[] arrayItems, boolean cancelable, OnConfirmListener listener) {
        return show(context, type, title, desc, arrayItems, null, cancelable, listener);
    }

    public static BaseConfirmDialog show(Context context, int type, String title, String desc, String[] arrayItems, int[] arrayColors, boolean cancelable, OnConfirmListener listener) {
        BaseConfirmDialog baseDialog = new BaseConfirmDialog(listener);
        //belong to current activity
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("desc", desc);
        args.putStringArray("arrays", arrayItems);
        args.putBoolean("cancel", cancelable);
        args.putIntArray("colors", arrayColors);
        args.putBoolean("specify", false);
        baseDialog.setArguments(args);

        // The dialog is shown only for a FragmentActivity context; for any other context it is
        // returned without being shown.
        if (context instanceof FragmentActivity) {
            FragmentActivity act = (FragmentActivity) context;
            baseDialog.show(act.getSupportFragmentManager(), "BaseConfirmDialog");
        }
        return baseDialog;
    }

    /**
     * 对话框可以定制按钮颜色，样式，字号大小等
     *
     * @param context        上下文
     * @param type           图片类型
     * @param title          标题
     * @param desc           描述
     * @param arrayItems     按钮标题,
     * @param arrayGravities 对齐方式, 使用Gravity.CENTER等常量, {0-标题和描述, 之后依次为各按钮}
     * @param arraySizes     字号, {0-标题, 之后依次为各按钮}
     * @param arrayColors    颜色, {0-标题, 之后依次为各按钮}
     * @param cancelable     可取消
     * @param listener       按钮点击及关闭回调
     * @return 创建的对话框
     */
    public static BaseConfirmDialog show(Context context, int type, String title, String desc, String[] arrayItems, int[] arrayGravities, int[] arraySizes, int[] arrayColors, boolean cancelable, OnConfirmListener listener) {
        BaseConfirmDialog baseDialog = new BaseConfirmDialog(listener);
        //belong to current activity
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("desc", desc);
        args.putStringArray("arrays", arrayItems);
        args.putBoolean("cancel", cancelable);
        args.putIntArray("gravities", arrayGravities);
        args.putIntArray("textSizes", arraySizes);
        args.putIntArray("colors", arrayColors);
        // With specify=true, every style array is read at index 0 for the title and at i+1 for
        // button i. Each array therefore needs at least one more entry than there are buttons: two
        // buttons need length 3.
        args.putBoolean("specify", true);
        baseDialog.setArguments(args);

        if (context instanceof FragmentActivity) {
            FragmentActivity act = (FragmentActivity) context;
            baseDialog.show(act.getSupportFragmentManager(), "BaseConfirmDialog");
        }
        return baseDialog;
    }

    @Override
    protected View getDialogView(String title, String desc) {
        // Button labels and colors come from the arguments set by show, so a dialog rebuilt from
        // its arguments gets the same buttons.
        return initConfirmLayout(title, desc, getArrayItems(), getArrayColors());
    }

    @Override
    public Dialog getDialogBuilder() {
        return new Dialog(getActivity(), R.style.base_confirm_dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after super, and it runs whether the dialog closed through a button or by being
        // cancelled.
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    /**
     * BaseDialog 的直接子类,定义具体样式
     */
    private View initConfirmLayout(String title, String desc, String[] arrayItems, int[] arrayColors) {
        // Children are added in this order: title, description, divider, buttons. Each of the
        // first two is skipped when its text is empty.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        //add title
        if (!TextUtils.isEmpty(title)) {
            TextView viewTitle = initTextView(title);
            if (getSpecify()) {
                // The colors are resource ids, such as the COLOR_ID_* constants.
                viewTitle.setTextColor(getResources().getColor(arrayColors[0]));
                viewTitle.setGravity(getTextGravities()[0]);
                viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSizes()[0]);
            }
            layout.addView(viewTitle);
        }
        //add desc
        if (!TextUtils.isEmpty(desc)) {
            RelativeLayout viewDesc = initTextDesc(desc);
            if (getSpecify()) {
                // The description has no entry of its own and reuses the title's index 0 gravity.
                viewDesc.setGravity(getTextGravities()[0]);
            }
            layout.addView(viewDesc);
        }
        //add divider, 标题为空，分割线不显示
        View view = initDivider();
        layout.addView(view);
        // INVISIBLE rather than GONE, so the 1px line still takes up space and the button row
        // stays in the same place when there is no title.
        view.setVisibility(TextUtils.isEmpty(title) ? View.INVISIBLE : View.VISIBLE);
        //add all item buttons
        LinearLayout viewItems = initButtons(arrayItems, arrayColors);
        layout.addView(viewItems);
        return layout;
    }

    /**
     * button titles
     */
    private String[] getArrayItems() {
        return getArguments().getStringArray("arrays");
    }

    /**
     * colors
     */
    private int[] getArrayColors() {
        return getArguments().getIntArray("colors");
    }

    /**
     * init with array items
     */
    private LinearLayout initButtons(String[] arrayItems, int[] arrayColors) {
        LinearLayout layout = new LinearLayout(getActivity());
        // A weightSum of 1 and a weight of 1/n per button split the row evenly. For example, three
        // buttons get about 0.333 each.
        layout.setWeightSum(1.0f);
        layout.setGravity(Gravity.CENTER);

        for (int i = 0; i < arrayItems.length; i++) {
            TextView item = initButton(i, arrayItems[i], 1.0f / arrayItems.length, arrayItems.length);
            if (getSpecify()) {
                // The offset is i+1 because index 0 of the color, gravity and size arrays belongs
                // to the title.
                item.setTextColor(getResources().getColor(arrayColors[i + 1]));
                item.setGravity(getTextGravities()[i + 1]);
                item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSizes()[i + 1]);
            }
            layout.addView(item);
            // A divider goes only between neighbours, so n buttons get n-1 dividers and a single
            // button gets none.
            if (arrayItems.length > 1 && i < arrayItems.length - 1) {
                layout.addView(initVerticalDivider());
            }
        }

        return layout;
    }

    /**
     * 标题title
     */
    private TextView initTextView(String title) {
        TextView textView = new TextView(getActivity());
        // Padding is 3×dp10 on the top and right and zero on the left and bottom.
        textView.setPadding(0, dp10 * 3, dp10 * 3, 0);
        textView.setTextColor(getActivity().getResources().getColor(R.color.qiju_white));
        textView.setGravity(Gravity.CENTER);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        return textView;
    }


    /**
     * 描述内容text
     */
    private RelativeLayout initTextDesc(String desc) {
        TextView textView = new TextView(getActivity());
        textView.setTextColor(getActivity().getResources().getColor(R.color.qiju_white));
        textView.setGravity(Gravity.CENTER);
        textView.setText(desc);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp127);
        textView.setLayoutParams(lp);
        ImageView img = new ImageView(getActivity());
        // The image sits centered in the RelativeLayout, and the text is added after it, so the
        // description is drawn on top of the icon.
        img.setImageResource(getTypeImgResource(getType()));
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.addView(img, lp1);
        layout.addView(textView);
        return layout;
    }

    /**
     * line
     */
    private View initDivider() {
        View view = new View(getActivity());
        view.setBackgroundColor(getResources().getColor(R.color.qiju_seperate_line_grey));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        view.setLayoutParams(lp);
        return view;
    }

    private View initVerticalDivider() {
        View view = new View(getActivity());
        view.setBackgroundColor(getResources().getColor(R.color.qiju_seperate_line_grey));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = dp10;
        lp.bottomMargin = dp10;
        view.setLayoutParams(lp);
        return view;
    }

    private TextView initButton(final int index, String item, float weight, int count) {
        TextView button = new TextView(getActivity());
        // Default size, pressed-state color and centering apply only without specify. In specify
        // mode, initButtons sets these values after this call.
        if (!getSpecify()) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            button.setTextColor(getResources().getColorStateList(R.color.qiju_text_color_selector_press));
            button.setGravity(Gravity.CENTER);
        }
        button.setClickable(true);
        button.setText(item);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp41);
        lp.gravity = Gravity.CENTER;
        lp.weight = weight;
        button.setLayoutParams(lp);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(getActivity(), index);
                }
                dismiss();
            }
        });
        return button;
    }


    /**
     * TYPE_INTERNET uses the internet-error icon, TYPE_LOGOUT and TYPE_VERSION_UPDATE share the
     * logout icon, and any other value gets the version-update icon.
     */
    private int getTypeImgResource(int type) {
        int resId;
        switch (type) {
            case TYPE_INTERNET:
                resId = R.mipmap.qiju_dialog_internet_err_ic;
                break;
            case TYPE_LOGOUT:
            case TYPE_VERSION_UPDATE:
                resId = R.mipmap.qiju_dialog_logout_ic;
                break;
            default:
                resId = R.mipmap.qiju_dialog_version_update_ic;
                break;
        }
        return resId;
    }


    /**
     * A class with empty methods rather than an interface, so callers override only the callbacks
     * they need.
     */
    public static class OnConfirmListener {

        public void onClick(Context context, int index) {

        }

        public void onDismiss() {

        }
    }

}
