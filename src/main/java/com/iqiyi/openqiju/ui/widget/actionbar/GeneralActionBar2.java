/*
 * Title bar view like the single-menu variant, but R.layout.actionbar2 holds two menu buttons
 * beside the back button and the title. initView binds the four TextViews once per construction.
 * Each menu button reports to its own ActionBar2Listener method, and its clicks are dropped while
 * no listener is set. The back button is handled in onClick, which calls onBackClick or, with no
 * listener, finishes the hosting Activity.
 */
package com.iqiyi.openqiju.ui.widget.actionbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.listener.ThrottledClickListener;

public class GeneralActionBar2 extends RelativeLayout implements View.OnClickListener {
    /**
     * Kept so the back handler can finish the hosting Activity when no listener is registered.
     */
    private Context context;
    private TextView menuView1;
    private TextView menuView2;
    private TextView titleView;
    private TextView backView;

    private ActionBar2Listener listener = null;

    public GeneralActionBar2(Context context) {
        super(context);
        initView(context);
    }

    public GeneralActionBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GeneralActionBar2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        // Inflating with this view as root attaches the layout's children under this
        // RelativeLayout, and the four lookups below search that tree.
        View layout = View.inflate(getContext(), R.layout.actionbar2, this);
        menuView1 = (TextView) layout.findViewById(R.id.tv_menu_1);
        menuView2 = (TextView) layout.findViewById(R.id.tv_menu_2);
        titleView = (TextView) layout.findViewById(R.id.tv_title);
        backView = (TextView) layout.findViewById(R.id.tv_back);

        menuView1.setEnabled(true);
        // Each menu button gets its own ThrottledClickListener instance, which forwards to
        // onMenuClick1 here and onMenuClick2 below.
        menuView1.setOnClickListener(new ThrottledClickListener() {
            @Override
            protected void handleClick(View view) {
                if (listener != null) {
                    listener.onMenuClick1();
                }
            }
        });

        menuView2.setEnabled(true);
        menuView2.setOnClickListener(new ThrottledClickListener() {
            @Override
            protected void handleClick(View view) {
                if (listener != null) {
                    listener.onMenuClick2();
                }
            }
        });

        // Only the back view is routed to onClick; the two menu buttons never reach that method.
        backView.setOnClickListener(this);
    }

    /**
     * Sets the text first, then the size; TextView.setTextSize(float) reads the value as scaled
     * pixels.
     */
    public void setTitle(String title, float textSize) {
        setTitle(title);
        titleView.setTextSize(textSize);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setMenuButton1(int resId, String name) {
        // A resId above zero becomes a left-side drawable; zero or less clears every compound
        // drawable, so setMenuButton1(0, "Edit") shows only "Edit".
        if (resId > 0) {
            Drawable leftDrawable = getResources().getDrawable(resId);
            menuView1.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        } else {
            menuView1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        menuView1.setText(name);
    }

    public void setMenuButton2(int resId, String name) {
        if (resId > 0) {
            Drawable leftDrawable = getResources().getDrawable(resId);
            menuView2.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        } else {
            menuView2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        menuView2.setText(name);
    }

    public void setListener(ActionBar2Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.tv_back) {
            if (listener != null) {
                listener.onBackClick();
            } else {
                // Without a listener, back finishes the screen when the Context is an Activity and
                // is ignored otherwise.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        }
    }

    public interface ActionBar2Listener {
        void onBackClick();

        void onMenuClick1();
        void onMenuClick2();
    }
}
