/*
 * Shows a TYPE_LOGOUT BaseConfirmDialog in a bare FragmentActivity and checks that the color
 * resource ids passed in reach the views: the first colors the title, the last the button.
 */
package com.iqiyi.openqiju.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iqiyi.openqiju.app.QijuApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class BaseConfirmDialogTest {

    @Test
    public void theStyledDialogShowsTheColorsItsResourceIdsName() {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The color id array holds green then red, matched against the title and the single OK
        // button below.
        BaseConfirmDialog dialog = BaseConfirmDialog.show(screen, BaseConfirmDialog.TYPE_LOGOUT, "Title", "",
                new String[]{"OK"}, new int[]{Gravity.CENTER, Gravity.CENTER}, new int[]{17, 17},
                new int[]{BaseConfirmDialog.COLOR_ID_GREEN, BaseConfirmDialog.COLOR_ID_RED}, true, null);
        // Runs pending main-looper work so the dialog's views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.getDialog().findViewById(android.R.id.content)).getChildAt(0);
        TextView title = (TextView) layout.getChildAt(0);
        assertEquals(screen.getResources().getColor(BaseConfirmDialog.COLOR_ID_GREEN), title.getCurrentTextColor());
        // The button is the first child of the layout's last child.
        TextView button = (TextView) ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(0);
        assertEquals(screen.getResources().getColor(BaseConfirmDialog.COLOR_ID_RED), button.getCurrentTextColor());
    }
}
