/*
 * First-run guide that shows four full-screen pages built in code, a row of page dots with a
 * sliding highlight dot, and several ways out to PortActivity. onCreate calls initViews, initData
 * and initViewPager in that order, because the adapter and the dot measurement depend on the pages
 * and dots that initData creates. After the first layout, the spacing between the first two dots
 * is stored in mPaintDis, and onPageScrolled uses it to move the highlight dot with the finger.
 * Leaving by the skip label, by the last page's button, or by dragging past the last page starts
 * PortActivity with the incoming isPush flag and finishes this screen.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.utils.UIUtils;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {
    private ArrayList<RelativeLayout> mPagerList;       // data source of viewpager
    private ViewPager                 mViewPager;       
    private LinearLayout              mDotContainer;    // point container layout
    private ImageView                 mSelectedPoint;   // selected point
    private int                       mPaintDis;        // paint distance between two points 

    /**
     * The three arrays are read together by page index; mImageIds sets the page count, so
     * mDescIds1 and mDescIds2 need at least as many entries.
     */
    private int[] mImageIds =
            new int[]{
                    R.mipmap.qiju_guide_bg_1, R.mipmap.qiju_guide_bg_2, R.mipmap.qiju_guide_bg_3, R.mipmap.qiju_guide_bg_4
            };
    private int[] mDescIds1 = new int[]{
            R.string.qiju_hint_guide_desc_1, R.string.qiju_hint_guide_desc_3, R.string.qiju_hint_guide_desc_5,
            R.string.qiju_hint_guide_desc_7};

    private int[] mDescIds2 = new int[]{
            R.string.qiju_hint_guide_desc_2, R.string.qiju_hint_guide_desc_4, R.string.qiju_hint_guide_desc_6,
            R.string.qiju_hint_guide_desc_8};

    /**
     * Set to false when a drag starts and to true once the pager settles or goes idle; if the
     * pager goes idle while it is still false, the drag moved to no other page.
     */
    private boolean mIsScrolled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        initViews();
        initData();
        initViewPager();

        mSelectedPoint.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed first so the distance is measured only once,
                        // after the dots have positions. Until then mPaintDis is 0 and the
                        // highlight dot stays at the start. The measurement needs at least two
                        // dots in the container.
                        mSelectedPoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mPaintDis = mDotContainer.getChildAt(1)
                                                .getLeft() - mDotContainer.getChildAt(0)
                                                                            .getLeft();
                    }
                });
    }

    private void initViews(){
        mViewPager = (ViewPager)findViewById(R.id.vp_guide);
        mDotContainer = (LinearLayout)findViewById(R.id.ll_container);
        mSelectedPoint = (ImageView)findViewById(R.id.iv_dot_selected);

        findViewById(R.id.tv_skip).setOnClickListener(mListener);
    }

    private void initData() {
        // Extra lift, in dp, applied only to the last page's two text lines so they clear the
        // button added below them.
        int dp = 20;

        mPagerList = new ArrayList<RelativeLayout>();
        for (int i = 0; i < mImageIds.length; i++) {
            RelativeLayout layoutFrame = new RelativeLayout(this);
            layoutFrame.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // Add Background Image
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(mImageIds[i]);

            layoutFrame.addView(imageView);

            // Add Description Line 1
            RelativeLayout.LayoutParams paramDesc1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            paramDesc1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramDesc1.bottomMargin = UIUtils.dpToPx(this, 140);
            if (i == mImageIds.length - 1) {
                paramDesc1.bottomMargin += UIUtils.dpToPx(this, dp);
            }
            paramDesc1.leftMargin = UIUtils.dpToPx(this, 54);
            paramDesc1.rightMargin = UIUtils.dpToPx(this, 54);

            TextView tvDesc1 = new TextView(this);
            tvDesc1.setLayoutParams(paramDesc1);
            tvDesc1.setGravity(Gravity.LEFT);
            tvDesc1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            tvDesc1.setTextColor(getResources().getColor(R.color.qiju_keyboard_password_black));
            tvDesc1.setText(getResources().getString(mDescIds1[i]));

            layoutFrame.addView(tvDesc1);
            // Add Description Line 2
            RelativeLayout.LayoutParams paramDesc2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            paramDesc2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            paramDesc2.bottomMargin = UIUtils.dpToPx(this, 110);
            if (i == mImageIds.length - 1) {
                paramDesc2.bottomMargin += UIUtils.dpToPx(this, dp);
            }
            paramDesc2.leftMargin = UIUtils.dpToPx(this, 54);
            paramDesc2.rightMargin = UIUtils.dpToPx(this, 54);
            TextView tvDesc2 = new TextView(this);
            tvDesc2.setLayoutParams(paramDesc2);
            tvDesc2.setGravity(Gravity.RIGHT);
            tvDesc2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            tvDesc2.setTextColor(getResources().getColor(R.color.qiju_keyboard_password_black));
            tvDesc2.setText(setSpan(getResources().getString(mDescIds2[i])));

            layoutFrame.addView(tvDesc2);

            // Only the last page gets the try-now button, and it shares mListener with the skip
            // label.
            if (i == mImageIds.length - 1) {
                Button btnImmediately = new Button(this);
                RelativeLayout.LayoutParams paramButton = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, UIUtils.dpToPx(this, 45));
                paramButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramButton.bottomMargin = UIUtils.dpToPx(this, 70);
                paramButton.leftMargin = UIUtils.dpToPx(this, 32);
                paramButton.rightMargin = UIUtils.dpToPx(this, 32);
                btnImmediately.setLayoutParams(paramButton);
                btnImmediately.setBackgroundColor(getResources().getColor(
                        R.color.qiju_color_78e394));
                btnImmediately.setText(getResources().getString(
                        R.string.qiju_hint_try_immediately));
                btnImmediately.setTextColor(getResources().getColor(R.color.qiju_white));
                btnImmediately.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                btnImmediately.setGravity(Gravity.CENTER);
                btnImmediately.setOnClickListener(mListener);

                layoutFrame.addView(btnImmediately);
            }
            mPagerList.add(layoutFrame);

            // Add point of viewpager
            ImageView point = new ImageView(this);
            point.setImageResource(R.drawable.qiju_bg_dot_light_green);
            LinearLayout.LayoutParams pointParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each dot after the first gets a 10dp left margin; this gap plus the dot width is
            // what onGlobalLayout later measures as mPaintDis.
            if (i > 0) {
                pointParam.leftMargin = UIUtils.dpToPx(this, 10);
            }
            point.setLayoutParams(pointParam);
            mDotContainer.addView(point);
        }
    }

    private void initViewPager() {
        GuidePagerAdapter adapter = new GuidePagerAdapter();
        mViewPager.setAdapter(adapter);

        mViewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener(){
                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                            int positionOffsetPixels) {
                        // Calculate the total distance, determined by the current page pages, page scrolling ratio and spacing between two neighboring points:
                        int leftMargin = (int)(mPaintDis * positionOffset) + position * mPaintDis;

                        // For example, with mPaintDis at 40px, scrolling from page 1 halfway to
                        // page 2 gives position 1 and offset 0.5, so leftMargin = 20 + 40 = 60px.
                        // The cast requires the highlight dot's parent to be a RelativeLayout.
                        RelativeLayout.LayoutParams pointParam =
                                (RelativeLayout.LayoutParams) mSelectedPoint.getLayoutParams();
                        pointParam.leftMargin = leftMargin;
                        mSelectedPoint.setLayoutParams(pointParam);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        switch (state) {
                            case ViewPager.SCROLL_STATE_IDLE:
                                // a drag on the last page that did not settle on another page leaves the guide
                                if (mViewPager.getCurrentItem() == mViewPager.getAdapter()
                                                                             .getCount() - 1) {
                                    // The states run DRAGGING (flag false), then optionally
                                    // SETTLING (flag true), then IDLE, so this check passes only
                                    // when IDLE follows DRAGGING directly while the pager is on
                                    // the last page.
                                    if (!mIsScrolled) {
                                        Intent i = new Intent(GuideActivity.this, PortActivity.class);
                                        i.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
                                        startActivity(i);
                                        finish();
                                    }
                                }
                                // Resetting to true after every idle state stops a later idle
                                // state without a new drag from leaving the guide.
                                mIsScrolled = true;
                                break;
                            case ViewPager.SCROLL_STATE_DRAGGING:
                                mIsScrolled = false;
                                break;
                            case ViewPager.SCROLL_STATE_SETTLING:
                                mIsScrolled = true;
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }
                });

    }

    /**
     * Serves the prebuilt views in mPagerList instead of creating new pages, so each page keeps
     * its views when it is scrolled away and back.
     */
    class GuidePagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key object, so a plain identity
            // check is the correct match.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return mPagerList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A view can have only one parent, so re-adding a stored page depends on destroyItem
            // having removed it from the container first.
            container.addView(mPagerList.get(position));
            return mPagerList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both exits forward the incoming isPush extra, with false as the default, and call
            // finish so the guide is closed behind PortActivity.
            Intent i = new Intent(GuideActivity.this, PortActivity.class);
            i.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
            startActivity(i);
            finish();
        }
    };

    /**
     * Colours the text after the first full-width comma "，" in the confirm green, leaving the
     * comma and everything before it in the line's normal colour; text without that comma is
     * returned unstyled. For "ab，cd" the index is 2 and the span covers 3 to 5, which is "cd".
     */
    private SpannableString setSpan(String text) {
        SpannableString ss = new SpannableString(text);
        int mThumbnailSpanIndex = text.indexOf("，");
        if (mThumbnailSpanIndex != -1) {
            ForegroundColorSpan colorSpan =
                    new ForegroundColorSpan(getResources().getColor(R.color.qiju_btn_bg_green_confirm));
            ss.setSpan(colorSpan, mThumbnailSpanIndex + 1, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }
}
