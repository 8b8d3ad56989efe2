/*
 * Shows a swipeable full-screen preview of images, in which the user can mark up to nine of them
 * as selected and toggle a full-size flag. initData reads the selected list, the folder's whole
 * list, the entry type and the start index from the intent. initAdapter then picks which list the
 * pager shows: every image in the folder when entered from a grid item, or only the selected ones
 * when entered from the preview button. The per-page checkbox flags the current item, notifies
 * MultiImageCheckedManager, and adds the item to or removes it from mSelectedImageList, whose size
 * drives the counter and the send button. The back button returns RESULT_OK with the full-size
 * flag.
 */
package com.iqiyi.openqiju.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.image.ImageLoaderHelper;
import com.iqiyi.openqiju.image2.ImageItem;
import com.iqiyi.openqiju.manager.MultiImageCheckedManager;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.adapter.PhotoPagerAdapter;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;

import java.util.ArrayList;
import java.util.List;

public class MultiImagePreviewActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private List<ImageItem> mAllImageList;//当前目录下所有图片
    private List<ImageItem> mSelectedImageList;//已经选择的图片
    /**
     * The list the pager shows. It holds the same ImageItem objects as mAllImageList or
     * mSelectedImageList, depending on mType, so setSelected on a page changes the item in that
     * list.
     */
    private List<ImageItem> mImageList = new ArrayList<>();
    private ViewPager mViewPager;
    private PhotoPagerAdapter mAdapter;
    /**
     * The page currently shown. onCheckedChanged and getCurrentImageSize look up their item in
     * mImageList by this index.
     */
    private int mCurrentPosition;

    private CheckBox mCheckBox;
    private TextView mSelectedNum;
    private CheckBox mSelected;
    private TextView mSend;
    private int mIndex;
    private int mType;

    /**
     * Both values arrive in the "from" extra and choose which list initAdapter pages through.
     */
    public static final int FROM_TYPE_PREVIEW_CLICK = 0x64;//从预览按钮进入
    public static final int FROM_TYPE_ITEM_CLICK = 0x65;//从点击选择列表Item进入

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_preview);

        // initViews must come first, because initData ends up setting the adapter on mViewPager
        // and the state of mSelected.
        initViews();
        initData();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_back) {
            Intent intent = new Intent();
            // Under "SEND_FULL_SIZE", the caller receives whether the full-size checkbox is
            // ticked.
            intent.putExtra("SEND_FULL_SIZE", mCheckBox.isChecked());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void initViews() {
        mSend = (TextView) findViewById(R.id.tv_send_images);
        mSelectedNum = (TextView) findViewById(R.id.tv_selected_image_number);
        mCheckBox = (CheckBox) findViewById(R.id.cb_original_image);
        mSelected = (CheckBox) findViewById(R.id.cb_multiimage_check);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);


        // Taps on mSend and mSelectedNum also reach onClick, but it acts only on tv_back.
        mSend.setOnClickListener(this);
        mSelectedNum.setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        // Both checkboxes share one listener, and onCheckedChanged tells them apart by view id.
        mCheckBox.setOnCheckedChangeListener(this);
        mSelected.setOnCheckedChangeListener(this);
        mViewPager.setOnPageChangeListener(this);
    }

    private void initAdapter() {
        // Selected items arrive as separate objects, so they are matched to the folder's items by
        // path, ignoring case, and each match is flagged. For example, a selected "/DCIM/a.jpg"
        // flags the folder item "/dcim/A.JPG".
        if (mType == FROM_TYPE_ITEM_CLICK) {
            for (int i = 0; i < mSelectedImageList.size(); i++) {
                for (int j = 0; j < mAllImageList.size(); j++) {
                    if (mSelectedImageList.get(i).getPath().equalsIgnoreCase(mAllImageList.get(j).getPath())) {
                        mAllImageList.get(j).setSelected(true);
                    }
                }
            }
            mImageList.addAll(mAllImageList);
        } else {
            // In preview mode every page shows a selected image, so each item is flagged before
            // paging.
            for (int i = 0; i < mSelectedImageList.size(); i++) {
                mSelectedImageList.get(i).setSelected(true);
            }
            mImageList.addAll(mSelectedImageList);
        }
        mAdapter = new PhotoPagerAdapter(this);

        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                SimpleDraweeView img = new SimpleDraweeView(MultiImagePreviewActivity.this);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoaderHelper.displayUri(img, Uri.parse("file://" + mImageList.get(position).getPath()));
                container.addView(img);
                return img;
            }

            @Override
            public int getCount() {
                return mImageList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity comparison works because instantiateItem returns the page view itself
                // as the key.
                return view == object;
            }
        };
        mViewPager.setAdapter(pagerAdapter);

        // mIndex must be a valid index into mImageList. The first page's position and checkbox are
        // set here directly, and later pages update them in onPageSelected.
        mViewPager.setCurrentItem(mIndex);
        mCurrentPosition = mIndex;//第一张显示
        mSelected.setChecked(mImageList.get(mIndex).isSelected());

    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mSelectedImageList = intent.getParcelableArrayListExtra("selectedImageList");
            mAllImageList = intent.getParcelableArrayListExtra("allImageList");
            // When "from" is missing, the activity uses item-click mode and pages through the
            // whole folder.
            mType = intent.getIntExtra("from", FROM_TYPE_ITEM_CLICK);
            mIndex = intent.getIntExtra("index", 0);
            initAdapter();
            // A null argument only refreshes the counter and the send button from the current list
            // size.
            refreshSelectedList(null);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // This setChecked comes from code rather than a press, so onCheckedChanged ignores it and
        // the selection is left unchanged.
        mSelected.setChecked(mImageList.get(position).isSelected());
        mCurrentPosition = position;
        getCurrentImageSize(mCheckBox.isChecked());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void refreshSelectedList(ImageItem imageItem) {
        if (imageItem != null) {
            // On deselect, every entry whose path matches the item's path, ignoring case, is
            // removed. On select, the item object itself is appended.
            if (!imageItem.isSelected()) {
                for (int i = 0; i < mSelectedImageList.size(); i++) {
                    if (mSelectedImageList.get(i).getPath().equalsIgnoreCase(imageItem.getPath())) {
                        mSelectedImageList.remove(mSelectedImageList.get(i));
                    }

                }
            } else {
                // The limit of nine is checked in onCheckedChanged before the item is marked.
                mSelectedImageList.add(imageItem);
            }
        }
        // For example, three selected images show "3" and enable send, while zero hides the
        // counter and disables send.
        if (mSelectedImageList.size() > 0) {
            mSelectedNum.setVisibility(View.VISIBLE);
            mSelectedNum.setText("" + mSelectedImageList.size());
            mSend.setEnabled(true);
        } else {
            mSelectedNum.setVisibility(View.GONE);
            mSelectedNum.setText("" + mSelectedImageList.size());
            mSend.setEnabled(false);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only presses by the user count. Checkbox changes made in code, as in onPageSelected and
        // initAdapter, return here without any effect.
        if (!buttonView.isPressed()) {
            return;
        }
        if (buttonView.getId() == R.id.cb_multiimage_check) {//当前图片的选中状态
            ImageItem imageItem = mImageList.get(mCurrentPosition);
            // With nine already selected, a new check is refused: a toast reports the limit and
            // the box is unticked. The listener is detached during the untick so this method does
            // not run again.
            if (isChecked && mSelectedImageList.size() >= 9) {
                ToastManager.show(String.format(getResources().getString(R.string.qiju_text_select_image_limit), 9), 0);
                mSelected.setOnCheckedChangeListener(null);
                mSelected.setChecked(false);
                mSelected.setOnCheckedChangeListener(this);
                return;
            }
            imageItem.setSelected(isChecked);
            MultiImageCheckedManager.getInstance().notifyCheckChanged(imageItem);
            refreshSelectedList(imageItem);
        } else if (buttonView.getId() == R.id.cb_original_image) {
            getCurrentImageSize(isChecked);
        }
    }

    /**
     * Only relabels the full-size checkbox. When checked, it shows "原图" followed by fileSizeStr in
     * parentheses; when unchecked, it shows the plain label. onPageSelected calls it as well, so
     * the label follows the current page.
     */
    private void getCurrentImageSize(boolean isChecked) {
        if (isChecked) {
            ImageItem imageItem = mImageList.get(mCurrentPosition);
            String fileSizeStr = "0";
            mCheckBox.setText("原图" + "(" + fileSizeStr + ")");
        } else {
            mCheckBox.setText("原图");
        }
    }
}
