/*
 * Title bar view that inflates R.layout.actionbar into itself and offers a back button, a title
 * and one menu button. Every constructor runs initView, which binds the three TextViews and their
 * click handlers. Callers then fill in text and icons through the setters and register an
 * ActionBarListener. Menu clicks reach the listener only when one is set. Back clicks fall back to
 * finishing the hosting Activity when no listener is registered.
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

public class GeneralActionBar extends RelativeLayout implements View.OnClickListener {
    /**
     * Kept so the back handler can finish the hosting Activity; it is whatever Context the view
     * was created with, which need not be an Activity.
     */
    private Context context;
    private TextView menuView;
    private TextView titleView;
    private TextView backView;

    private ActionBarListener listener = null;

    public GeneralActionBar(Context context) {
        super(context);
        initView(context);
    }

    public GeneralActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GeneralActionBar(Context context, AttributeSet attrs , int defStyle ) {
        super(context, attrs , defStyle );
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        // Inflating with this view as root attaches the layout's children directly under this
        // RelativeLayout, so the lookups below search that inflated tree.
        View layout = View.inflate(getContext(), R.layout.actionbar, this);
        menuView = (TextView) layout.findViewById(R.id.tv_menu);
        titleView = (TextView) layout.findViewById(R.id.tv_title);
        backView = (TextView) layout.findViewById(R.id.tv_back);

        menuView.setEnabled(true);
        // Menu clicks pass through ThrottledClickListener into handleClick; while no listener is
        // set the click does nothing.
        menuView.setOnClickListener(new ThrottledClickListener() {
            @Override
            protected void handleClick(View view) {
                if (listener != null) {
                    listener.onMenuClick();
                }
            }
        });

        // Only the back view is routed to onClick, so that method has a single id to handle.
        backView.setOnClickListener(this);
    }

    public void setTitle(String title, float textSize) {
        setTitle(title);
        titleView.setTextSize(textSize);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setBackButton(int resId, String name) {
        // Any resId above zero is loaded as a drawable on the left side; zero or less clears all
        // compound drawables, e.g. setBackButton(0, "Back") shows text only.
        if (resId > 0) {
            Drawable leftDrawable = getResources().getDrawable(resId);
            backView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        } else {
            backView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        backView.setText(name);
    }

    public void setMenuButton(int resId, String name) {
        if (resId > 0) {
            Drawable leftDrawable = getResources().getDrawable(resId);
            menuView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        } else {
            menuView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        menuView.setText(name);
    }

    public void setListener(ActionBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.tv_back) {
            if (listener != null) {
                listener.onBackClick();
            } else {
                // Without a listener, back closes the screen when the Context is an Activity;
                // otherwise the click is ignored.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        }
    }

    public interface ActionBarListener {
        void onBackClick();
        void onMenuClick();
    }
}
