/*
 * Package-private Dialog subclass that only passes a theme resource to the platform constructor.
 */
package com.iqiyi.loginui.ui.dialog;

import android.app.Dialog;
import android.content.Context;

class StyledDialog extends Dialog {
    public StyledDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
