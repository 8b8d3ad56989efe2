/*
 * Shows an in-app rating prompt with three choices: feedback, rating in the app store, and
 * dismiss. Feedback and dismiss call AppRatingManager.setRatingDismissed with false and return
 * RESULT_CANCELED; rating returns RESULT_OK and opens the market page. Every choice finishes this
 * activity, feedback after starting the feedback screen.
 */
package com.iqiyi.openqiju.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.manager.AppRatingManager;

/**
 * 用于App内部打分
 */
public class RateActivity extends Activity implements View.OnClickListener {
    private Button feedbackButton;
    private Button rateButton;
    private ImageView dismissImage;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        initViews();
    }

    private void initViews() {
        feedbackButton = (Button) findViewById(R.id.btn_feedback);
        rateButton = (Button) findViewById(R.id.btn_goto_rate);
        dismissImage = (ImageView) findViewById(R.id.iv_dismiss);
        feedbackButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        dismissImage.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_feedback:
                AppRatingManager.setRatingDismissed(this, false);
                // The result is set before finish so the caller receives it.
                setResult(RESULT_CANCELED);
                openFeedback();
                break;
            case R.id.btn_goto_rate:
                // Only this choice reports RESULT_OK to the caller.
                setResult(RESULT_OK);
                goToRate();
                break;
            case R.id.iv_dismiss:
                AppRatingManager.setRatingDismissed(this, false);
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }

    private void openFeedback() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToRate() {
        // finish follows the market launch, so back from the store skips this prompt.
        AppRatingManager.openMarketPage(this);
        finish();
    }
}
