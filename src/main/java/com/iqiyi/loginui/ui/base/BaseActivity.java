/*
 * Base activity for screens that drop the title bar and inflate the layout each subclass names.
 */
package com.iqiyi.loginui.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the window raises an
        // error.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());
    }

    protected abstract int getLayoutResId();
}
