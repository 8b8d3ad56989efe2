/*
 * Toast subclass that draws its own view from a ToastConfig. setConfig stores the config, and show
 * rebuilds a horizontal LinearLayout with one TextView from it, sets the duration and displays the
 * toast only if canShow allows. canShow can rate-limit repeated messages by remembering, per text,
 * when each was last shown, using a lazily created map. After a successful show the config goes
 * back to the ToastConfig pool. Subclasses can adjust the built view through onViewBuilt, or
 * override buildView and canShow.
 */
package com.iqiyi.openqiju.ui.widget.toast;

import android.app.Application;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义Toast.
 */
public class CustomToast extends Toast {
    private TextView textView;
    private LinearLayout layout;
    private Application application;
    private ToastConfig config;
    /**
     * Maps message text to the time in milliseconds it last passed the OUTLIMITTIME check; this
     * class only adds or updates entries.
     */
    private Map<CharSequence, Long> cache;

    public CustomToast(Application application) {
        super(application);
        this.application = application;
    }

    public void setConfig(ToastConfig config) {
        this.config = config;
    }

    protected Map<CharSequence, Long> getCache() {
        if (cache == null) {
            cache = new HashMap<>();
        }
        return cache;
    }

    /**
     * Builds a fresh view on every call and places the toast at the bottom, 50dp up; if buildView
     * returns null, the current view and gravity are kept.
     */
    private CustomToast prepareView() {
        View view = buildView();
        if (view != null) {
            setView(view);
            setGravity(Gravity.BOTTOM, 0, UIUtils.dip2px(application, 50));
        }
        return this;
    }

    /**
     * 构造Toast外观对应的View.
     */
    protected View buildView() {
        // With no config set while an application is present, nothing is built and prepareView
        // leaves the toast as it was.
        if (config == null && application != null) {
            return null;
        }
        layout = new LinearLayout(application);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(config.getBackgroundColor());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // This padding, the margins and the icon gap below are raw pixel values, while the text
        // size is set in dip.
        layout.setPadding(0, 5, 0, 5);
        textView = new TextView(application);
        LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tParams.gravity = Gravity.CENTER_VERTICAL;
        tParams.leftMargin = 24;
        tParams.topMargin = 4;
        tParams.bottomMargin = 4;
        tParams.rightMargin = 24;
        textView.setLayoutParams(tParams);
        textView.setGravity(config.getGravity());
        textView.setTextColor(config.getTextColor());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getTextSize());
        textView.setSingleLine(config.isSingleLine());
        textView.setText(config.getMessage());


        // A non-zero icon resource is drawn above the text, in the top compound slot.
        if (config.getIconRes() != 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, config.getIconRes(), 0, 0);
            textView.setCompoundDrawablePadding(20);
        }

        layout.addView(textView);
        onViewBuilt(layout, textView);
        return layout;
    }

    @Override
    public void show() {
        // Nothing happens without both a config and an application; the view is rebuilt before
        // canShow runs so the check reads the new message text.
        if (config != null && application != null) {
            prepareView();
            setDuration(config.getDuration());
            if (canShow()) {
                Log.i("ToastManager", "Show toast \"" + config.getMessage() + "\"");
                super.show();

                // Only a toast that was shown returns its config to the pool; a rate-limited one
                // is not recycled here.
                config.recycle();
            }
        }
    }

    /**
     * 判断当前Toast能否显示.
     */
    protected boolean canShow() {
        if (config == null || config.getType() == null) {
            return true;
        } else {
            // EVERYCALL always shows; a null type or any unmatched mode also ends in true.
            if (config.getType() == ToastConfig.DisplayMode.EVERYCALL) {
                return true;
            } else if (config.getType() == ToastConfig.DisplayMode.OUTLIMITTIME) {
                // The cache key is the built TextView's text, so with no built view there is
                // nothing to compare and the toast is suppressed.
                if (this.textView == null) {
                    return false;
                }
                if (config.getDurationLimit() > 0) {
                    Map<CharSequence, Long> cache = getCache();
                    CharSequence key = this.textView.getText();
                    if (cache.containsKey(key)) {
                        Long last = cache.get(key);
                        Long current = System.currentTimeMillis();
                        // durationLimit is in seconds. With a limit of 60 and the same text shown
                        // at t=0 ms, a call at t=30000 returns false. A call at t=60001 returns
                        // true and stores the new time.
                        if (current - last <= config.getDurationLimit() * 1000) {
                            return false;
                        } else {
                            cache.put(key, System.currentTimeMillis());
                            return true;
                        }
                    } else {
                        cache.put(key, System.currentTimeMillis());
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public void setText(CharSequence s) {
        // Before a view has been built, this falls back to Toast's own setText; afterwards it
        // updates the custom TextView directly.
        if (textView == null) {
            super.setText(s);
        } else {
            textView.setText(s);
        }
    }

    /**
     * 监听View创建过程.
     */
    protected void onViewBuilt(LinearLayout root, TextView textView) {
    }
}
