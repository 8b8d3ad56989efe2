/*
 * Copies selected ids of R into nested classes, one for each resource kind: layouts, view ids,
 * colors, dimensions, drawables, strings and styles. Each constant is assigned from the matching R
 * field, so it holds the same value. A resource is reachable here only once its R reference is
 * added under the class of its kind.
 */
package com.iqiyi.loginui;

/**
 * The resource ids of this library under the nested names its widgets use; each is the id in {@link R}.
 */
public final class R2 {

    /**
     * The two layouts, of the captcha dialog and of the popup window, whose views IdRes names.
     */
    public static final class LayoutRes {
        public static final int dialog_confirm_view_captcha = R.layout.dialog_confirm_view_captcha;
        public static final int dialog_popup_window = R.layout.dialog_popup_window;
    }

    /**
     * View ids inside those two layouts. Each must exist in one of them, or the R reference does
     * not resolve.
     */
    public static final class IdRes {
        public static final int dialog_captcha_et_hide = R.id.dialog_captcha_et_hide;
        public static final int dialog_captcha_ib_refresh = R.id.dialog_captcha_ib_refresh;
        public static final int dialog_captcha_iv_code = R.id.dialog_captcha_iv_code;
        public static final int dialog_captcha_tv_alert = R.id.dialog_captcha_tv_alert;
        /**
         * Four separate input ids, one per slot of the captcha entry; inputs 1 to 4 follow the
         * same naming pattern.
         */
        public static final int dialog_captcha_tv_input_1 = R.id.dialog_captcha_tv_input_1;
        public static final int dialog_captcha_tv_input_2 = R.id.dialog_captcha_tv_input_2;
        public static final int dialog_captcha_tv_input_3 = R.id.dialog_captcha_tv_input_3;
        public static final int dialog_captcha_tv_input_4 = R.id.dialog_captcha_tv_input_4;
        public static final int pop_layout = R.id.pop_layout;
    }

    /**
     * Colors used by the popup and the password views; the names are kept exactly as R declares
     * them.
     */
    public static final class ColorRes {
        public static final int hint_grey_88 = R.color.hint_grey_88;
        public static final int passwordStrokeGray = R.color.passwordStrokeGray;
        public static final int pop_btn_green = R.color.pop_btn_green;
        public static final int pop_red = R.color.pop_red;
        public static final int pop_transparent_102 = R.color.pop_transparent_102;
    }

    /**
     * The dimension values come from R.dimen; the numbers in the names are part of the names only,
     * and this class does not check them against the values.
     */
    public static final class DimenRes {
        public static final int vr_dimen_dp_10 = R.dimen.vr_dimen_dp_10;
        public static final int vr_dimen_dp_15 = R.dimen.vr_dimen_dp_15;
        public static final int vr_dimen_dp_44 = R.dimen.vr_dimen_dp_44;
        public static final int vr_dimen_dp_50 = R.dimen.vr_dimen_dp_50;
    }

    /**
     * Top, middle, bottom and button backgrounds, so a popup can give its first, inner and last
     * rows different shapes.
     */
    public static final class DrawableRes {
        public static final int bg_popup_window_bottom = R.drawable.bg_popup_window_bottom;
        public static final int bg_popup_window_btn = R.drawable.bg_popup_window_btn;
        public static final int bg_popup_window_middle = R.drawable.bg_popup_window_middle;
        public static final int bg_popup_window_top = R.drawable.bg_popup_window_top;
    }

    /**
     * The single string shared here, used for cancelling.
     */
    public static final class StringRes {
        public static final int hint_cancel = R.string.hint_cancel;
    }

    /**
     * Animation style applied to the popup window.
     */
    public static final class StyleRes {
        public static final int popwindow_anim_style = R.style.popwindow_anim_style;
    }
}
