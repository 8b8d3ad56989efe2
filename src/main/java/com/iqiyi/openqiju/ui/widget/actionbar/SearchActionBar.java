/*
 * Search bar view that inflates R.layout.actionbar_search and wires up a text input, a clear
 * button and a cancel label. Every edit runs through textWatcher, which toggles the clear button.
 * It also reports non-blank text with the current searchType, or reports emptiness, to the
 * SearchActionBarListener. Pressing the keyboard's search action hides the keyboard and hands the
 * typed text to UserPrefs.handleSearch. Cancel finishes the hosting Activity, and the clear button
 * empties the input, which then feeds back through the watcher.
 */
package com.iqiyi.openqiju.ui.widget.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.prefs.UserPrefs;
import com.iqiyi.openqiju.utils.UIUtils;

public class SearchActionBar extends RelativeLayout implements View.OnClickListener {

    private EditText searchInput;
    private TextView cancelView;
    private RelativeLayout clearButton;
    private Context context;
    /**
     * Passed unchanged to onTextChanged2 on every non-blank edit; setType replaces it.
     */
    private int searchType = 1;
    private SearchActionBarListener listener = null;

    public SearchActionBar(Context context) {
        super(context);
        initView(context);
    }

    public SearchActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SearchActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        View layout = View.inflate(getContext(), R.layout.actionbar_search, this);
        clearButton = (RelativeLayout) layout.findViewById(R.id.rl_cancel_content);
        cancelView = (TextView) layout.findViewById(R.id.tv_cancel);
        searchInput = (EditText) layout.findViewById(R.id.et_search);

        clearButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // textWatcher is assigned by a field initializer, so it already holds its value when the
        // constructor body reaches this call.
        searchInput.addTextChangedListener(textWatcher);
        setupEditorAction();
        // Starts GONE and takes no layout space; once the text turns blank the watcher uses
        // INVISIBLE instead, which keeps the space.
        clearButton.setVisibility(View.GONE);
    }

    public void setText(String text) {
        searchInput.setText(text);
        // text must not be null; the cursor moves to the end of the new text, so "abc" puts it at
        // index 3.
        searchInput.setSelection(text.length());
    }

    public void setHint(String hint) {
        searchInput.setHint(hint);
    }

    public void setType(int type) {
        searchType = type;
        setHintByType(type);
    }

    public void setListener(SearchActionBarListener listener) {
        this.listener = listener;
    }

    private void setHintByType(int type) {
        Resources resources = getResources();
        setHint(resources.getString(R.string.qiju_hint_search_bar));
    }

    private void setupEditorAction() {
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is consumed and returns true; other actions return
                // false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    UIUtils.hideSoftKeyboard(context);

                    String phone = searchInput.getText().toString();
                    UserPrefs.handleSearch(QijuApp.getInstance(), phone);
                    return true;
                }
                return false;
            }
        });
    }

    private long lastTimestamp = 0;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String inputString = s.toString();
            // Whitespace-only input counts as empty: "  " calls onTextEmpty, while " a" passes the
            // untrimmed " a" to onTextChanged2.
            if (inputString.trim().length() > 0) {
                if (listener != null) {
                    listener.onTextChanged2(searchType, inputString);
                }
                clearButton.setVisibility(View.VISIBLE);
            } else {
                if (listener != null) {
                    listener.onTextEmpty();
                }
                clearButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.tv_cancel) {
            // Cancel acts only when the Context is an Activity: it finishes that Activity, then
            // hides the keyboard.
            if (context instanceof Activity) {
                ((Activity) context).finish();
                UIUtils.hideSoftKeyboard(context);
            }
        } else if (vId == R.id.rl_cancel_content) {
            // Clearing goes through textWatcher, so the listener hears onTextEmpty and the clear
            // button becomes INVISIBLE.
            searchInput.setText("");
        }
    }

    public interface SearchActionBarListener {
        void onTextEmpty();
        void onTextChanged2(int searchType, String text);
    }
}
