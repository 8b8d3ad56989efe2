/*
 * Package-private Dialog subclass that passes its theme resource to the framework Dialog
 * constructor.
 */
package com.iqiyi.openqiju.ui.dialog;

import android.app.Dialog;
import android.content.Context;

class ThemedDialog extends Dialog {
    public ThemedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
