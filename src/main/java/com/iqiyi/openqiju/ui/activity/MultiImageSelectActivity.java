/*
 * Shows a grid of device images from one folder and lets the user pick them: up to nine for a chat
 * message, or one image to crop for the settings or new-user-modify modes. Images are read from
 * the media store on a worker thread and grouped by folder path. The folder whose path matches the
 * "ImageDirInfo" extra, or else the first folder, is shown newest first. Selections live in
 * mSelPathList, which is updated both by the grid adapter's callback and by
 * MultiImageCheckedManager events from the preview screen. A media-store observer rescans and
 * drops selected files that no longer exist.
 */
package com.iqiyi.openqiju.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.image2.ImageItem;
import com.iqiyi.openqiju.image2.MediaStoreHelper;
import com.iqiyi.openqiju.listener.MultiImageCheckedListener;
import com.iqiyi.openqiju.manager.MultiImageCheckedManager;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.adapter.ImageSelectAdapter;
import com.iqiyi.openqiju.ui.widget.actionbar.GeneralActionBar;
import com.iqiyi.openqiju.ui.widget.toast.ToastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MultiImageSelectActivity extends BaseActivity implements View.OnClickListener, MultiImageCheckedListener {

    /**
     * Upper bound on mSelPathList size; refreshSelectedList rejects a tenth selection and uses
     * this value in the limit message.
     */
    public static final int MAX_COUNT = 9;
    private final static String TAG = "MultiImageSelectActivity";
    /**
     * Values of the "SelectType" extra. Chat shows the bottom preview and send bar and opens
     * previews; the other two hide it and open ImageCropActivity, and the new-user type also
     * passes cropType 300.
     */
    public static int MULTI_IMAGE_SELECT_TYPE_CHAT = 100;
    public static int MULTI_IMAGE_SELECT_TYPE_SETTING = 101;
    public static int MULTI_IMAGE_SELECT_TYPE_NEW_USER_MODIFY = 102;
    /**
     * Boolean result extras read in onActivityResult from the preview screen: HAS_SENT closes this
     * screen, and the other is stored in mIsSendOriginalSize.
     */
    public static final String HAS_SENT = "HAS_SENT";
    public static final String SEND_FULL_SIZE_PIC = "SEND_FULL_SIZE";
    private GeneralActionBar mActionbar;
    private Context mContext;
    private ContentObserver mObserver;
    private GridView mMultiImageGridView;
    private ArrayList<ImageItem> mAllImageList;
    private List<ImageItem> mAlbumImageList;
    /**
     * Selected images in selection order, handed to the preview screen by jump2Preview; entries
     * are matched with album items by path, ignoring case.
     */
    private ArrayList<ImageItem> mSelPathList;
    private List<String> mDirSet;
    private ImageSelectAdapter mImageAdapter;
    private TextView mNoDataTv;
    private TextView mPreviewTv;
    private TextView mSendTv;
    private TextView mSelectedNum;
    private RelativeLayout mRlBottom;
    private String mRootDir;
    private static final int REQUEST_IMAGE_PREVIEW_CODE = 1;
    private static final String FOLDER_IDX = "folderidx";
    private int mSelectType;
    private boolean mIsSendOriginalSize = false;
    /**
     * Index into mDirSet of the folder being shown. scanSDcard sets it from mRootDir, the observer
     * resets it to 0 when the folder list shrinks, and onSaveInstanceState saves it.
     */
    private int mRootIdx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelPathList = new ArrayList<ImageItem>();
        mSelectType = MULTI_IMAGE_SELECT_TYPE_CHAT;
        mContext = this;
        setContentView(R.layout.activity_multi_image_select);

        Intent intent = getIntent();
        mRootDir = intent.getStringExtra("ImageDirInfo");
        mSelectType = intent.getIntExtra("SelectType", MULTI_IMAGE_SELECT_TYPE_CHAT);

        initViews();

        // The media-store query runs off the main thread; the fields it fills are read back inside
        // runOnUiThread, so views are only touched on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanSDcard();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mDirSet stays null when the query finds no images, which leads to the
                        // empty-state text.
                        if (null != mDirSet && mDirSet.size() > 0) {
                            showDirImages(mDirSet.get(mRootIdx));
                            mActionbar.setTitle(MediaStoreHelper.getFileName(mDirSet.get(mRootIdx)));
                        } else {
                            showNodata();
                        }
                    }
                });
            }
        }).start();

        // The observer's Handler is created here on the main thread, so its onChange callbacks
        // also run on the main thread.
        registerMediaStoreObserver();
        // 注册 多图片选择的监听者
        MultiImageCheckedManager.getInstance().addListener(TAG, this);
    }

    private void initViews() {
        mActionbar = (GeneralActionBar) findViewById(R.id.actionbar);
        mRlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        mPreviewTv = (TextView) findViewById(R.id.tv_preview_image);
        mSendTv = (TextView) findViewById(R.id.tv_send_images);
        mSelectedNum = (TextView) findViewById(R.id.tv_selected_image_number);
        mNoDataTv = (TextView) findViewById(R.id.tv_nodata);

        mActionbar.setTitle(getResources().getString(R.string.qiju_text_all_image));
        mActionbar.setListener(new GeneralActionBar.ActionBarListener() {

            @Override
            public void onBackClick() {
                // Back returns to the folder list and passes the select type on, so the next pick
                // keeps the same mode.
                Intent intent = new Intent(mContext, MultiImageDirActivity.class);
                intent.putExtra("SelectType", mSelectType);
                mContext.startActivity(intent);
                finish();
            }

            @Override
            public void onMenuClick() {
                // The menu action closes the picker without going back to the folder list.
                finish();
                MultiImageSelectActivity.this.overridePendingTransition(0, R.anim.activity_out);
            }

        });

        // Only chat mode uses the bottom bar. Preview and send start disabled and the counter
        // hidden until refreshSelectedList records a first selection.
        if (mSelectType != MULTI_IMAGE_SELECT_TYPE_CHAT) {
            mRlBottom.setVisibility(View.GONE);
        } else {
            // 多图选择类型为聊天，底部布局始终显示
            mRlBottom.setVisibility(View.VISIBLE);
            mPreviewTv.setEnabled(false);
            mPreviewTv.setOnClickListener(this);
            mSendTv.setEnabled(false);
            mSendTv.setOnClickListener(this);

            mSelectedNum.setOnClickListener(this);
            mSelectedNum.setVisibility(View.GONE);
        }

        initGridView();
    }

    private void initGridView() {
        mMultiImageGridView = (GridView) findViewById(R.id.gv_multi_image);
        mImageAdapter = new ImageSelectAdapter(mContext, mSelectType, new ImageSelectAdapter.ImageSelectListener() {
            @Override
            public void onItemSelected(ImageItem imageItem) {
                refreshSelectedList(imageItem);
            }
        });
        mMultiImageGridView.setAdapter(mImageAdapter);
        mMultiImageGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mMultiImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In chat mode a tap opens the preview at the tapped position with 101 as the
                // "from" value; the request code is REQUEST_IMAGE_PREVIEW_CODE. Otherwise the
                // tapped image goes to cropping under request code 101, and onActivityResult
                // passes an OK result for it on to this screen's caller.
                if (mSelectType == MULTI_IMAGE_SELECT_TYPE_CHAT) {
                    // 进入大图预览界面
                    jump2Preview(101, position);
                } else {
                    // 进入编辑界面
                    Intent intent = new Intent(MultiImageSelectActivity.this, ImageCropActivity.class);
                    intent.putExtra("imagePath", mImageAdapter.getItemAt(position).getPath());
                    if (mSelectType == MULTI_IMAGE_SELECT_TYPE_NEW_USER_MODIFY) {
                        intent.putExtra("cropType", 300);
                    }
                    startActivityForResult(intent, 101);
                }

            }

        });
    }

    /**
     * 刷新选择列表
     * 
     * @param imageItem
     */
    private void refreshSelectedList(ImageItem imageItem) {
        // The item's isSelected state decides the direction: false removes entries with the same
        // path ignoring case, true appends the item.
        if (!imageItem.isSelected()) {
            // 非选中，remove
            for (int i = 0; i < mSelPathList.size(); i++) {
                if (mSelPathList.get(i).getPath().equalsIgnoreCase(imageItem.getPath())) {
                    mSelPathList.remove(mSelPathList.get(i));
                }
            }
        } else {
            // 选中，判断是否超过 9 个
            if (mSelPathList.size() >= MAX_COUNT) {
                imageItem.setSelected(false);
                mImageAdapter.notifyDataSetChanged();
                ToastManager.show(String.format(getResources().getString(R.string.qiju_text_select_image_limit),
                        MAX_COUNT), Toast.LENGTH_SHORT);
                return;
            }
            mSelPathList.add(imageItem);
        }

        // The counter shows the list size, e.g. "3" after three picks. Preview and send are
        // enabled only while at least one image is chosen.
        if (mSelPathList.size() > 0) {
            mSelectedNum.setVisibility(View.VISIBLE);
            mSelectedNum.setText("" + mSelPathList.size());
            mPreviewTv.setEnabled(true);
            mSendTv.setEnabled(true);
        } else {
            mSelectedNum.setVisibility(View.GONE);
            mSelectedNum.setText("0");
            mPreviewTv.setEnabled(false);
            mSendTv.setEnabled(false);
        }
    }

    private void scanSDcard() {
        // Called from the startup thread and from the observer on the main thread; each run
        // replaces mAllImageList and mDirSet.
        mAllImageList = MediaStoreHelper.queryImages(mContext);

        // With no images the method returns early and leaves mDirSet and mRootIdx as they were.
        if (null == mAllImageList || mAllImageList.size() == 0) {
            return;
        }

        mDirSet = MediaStoreHelper.getDistinctFolderPaths(mAllImageList);

        if (null != mDirSet) {
            mDirSet.iterator();
        }

        int i = 0;
        // Finds the position of mRootDir, which is the requested folder at first and later the
        // last shown one. If no folder matches, mRootIdx keeps its previous value, 0 on the first
        // scan.
        for (Object selectdir : mDirSet) {
            if (selectdir.equals(mRootDir)) {
                mRootIdx = i;
                break;
            }
            i++;
        }
    }

    private List<ImageItem> getDirImageList(String filePath) {
        List<ImageItem> imageList = new ArrayList<ImageItem>();
        // Returns a fresh ArrayList on each call holding the same ImageItem objects as
        // mAllImageList, so selection flags set on them are shared.
        if (null == mAllImageList || mAllImageList.isEmpty()) {
            return imageList;
        }
        // 过滤，确保所有图片都是属于filePath文件夹中
        mRootDir = filePath;
        // mRootDir has just been set to filePath, so a later rescan finds this same folder again.
        final int imageCount = mAllImageList.size();
        for (int i = 0; i < imageCount; i++) {
            ImageItem image = mAllImageList.get(i);
            // Folder paths are compared exactly, unlike the case-insensitive path match used for
            // selections.
            if (image != null && (image.getFolderPath() != null) && image.getFolderPath().equals(filePath)) {
                imageList.add(image);
            }
        }
        Collections.sort(imageList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByDate((ImageItem) lhs, (ImageItem) rhs);
            }

            public int compareByDate(ImageItem image1, ImageItem image2) {
                long date1 = image1.getModifyTime();
                long date2 = image2.getModifyTime();

                // Subtracting the first time from the second puts newer images first. For times
                // 1000 and 2000 the result is 1000, so the 1000 image sorts after the 2000 one.
                return (int) (date2 - date1);
            }
        });
        return imageList;
    }

    private void showDirImages(String filePath) {
        // mAlbumImageList is the list onCheckChanged later searches, so it must be the same list
        // the adapter receives.
        mAlbumImageList = getDirImageList(filePath);
        mImageAdapter.setItems(mAlbumImageList);
        mMultiImageGridView.setVisibility(View.VISIBLE);
        mNoDataTv.setVisibility(View.GONE);
    }

    private void showNodata() {
        mMultiImageGridView.setVisibility(View.GONE);
        mNoDataTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the folder index is stored; the selection list is not saved.
        super.onSaveInstanceState(outState);
        // save sel folder idx.
        outState.putInt(FOLDER_IDX, mRootIdx);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering the observer and removing the listener here stops media-store changes and
        // preview check events from reaching this activity after it is destroyed.
        unregisterMediaStoreObserver();
        // 反注册 多图片选择的监听者
        MultiImageCheckedManager.getInstance().removeListener(TAG);
    }

    private void scanDeletedFiles() {
        // Rebuilds the selection from entries whose file still exists, e.g. three selected with
        // one deleted leaves two. Only the counter text is updated here.
        ArrayList<ImageItem> template = new ArrayList<ImageItem>();

        for (int i = 0; i < mSelPathList.size(); i++) {
            final String path = mSelPathList.get(i).getPath();
            File file = new File(path);
            if (file.exists()) {
                template.add(mSelPathList.get(i));
            }
        }

        mSelPathList = template;
        mSelectedNum.setText("" + mSelPathList.size());
    }

    private void registerMediaStoreObserver() {
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                scanSDcard();

                scanDeletedFiles();

                // A rescan can return fewer folders than before, so an index past the end falls
                // back to the first folder before it is used.
                if (null != mDirSet && mRootIdx >= mDirSet.size()) {
                    mRootIdx = 0;
                }
                // refresh ui
                if (null != mDirSet && mDirSet.size() > 0) {
                    showDirImages(mDirSet.get(mRootIdx));
                } else {
                    showNodata();
                }
            }
        };

        // With false, only changes notified for this images URI itself or its ancestors trigger
        // onChange, not changes on more specific item URIs.
        this.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                mObserver);
    }

    private void unregisterMediaStoreObserver() {
        // Skips unregistering if no observer was ever created.
        if (null != mObserver) {
            this.getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_preview_image:
                // The preview button opens the preview at index 0 with "from" value 100, while
                // grid taps use 101.
                jump2Preview(100, 0);
                break;
        }
    }

    private void jump2Preview(int from, int index) {
        Intent intent = new Intent(this, MultiImagePreviewActivity.class);
        // Passes the current selection and a freshly filtered list of the shown folder; mDirSet
        // must be non-null here, which holds once a folder has been displayed.
        intent.putParcelableArrayListExtra("selectedImageList", mSelPathList);
        intent.putParcelableArrayListExtra("allImageList", (ArrayList<ImageItem>) getDirImageList(mDirSet
                .get(mRootIdx)));
        intent.putExtra("from", from);
        intent.putExtra("index", index);
        startActivityForResult(intent, REQUEST_IMAGE_PREVIEW_CODE);
    }

    /**
     * 当图片选中时，更新选中的图片列表，以及选中的数目
     * 
     * @param imageItem
     */
    @Override
    public void onCheckChanged(ImageItem imageItem) {
        // 本地list里面的选择状态也需要保持同步
        for (int i = 0; i < mAlbumImageList.size(); i++) {
            // The incoming item is matched by path, not by object. Its flag is copied onto the
            // album item before refreshSelectedList updates mSelPathList and the counter.
            if (mAlbumImageList.get(i).getPath().equalsIgnoreCase(imageItem.getPath())) {
                mAlbumImageList.get(i).setSelected(imageItem.isSelected());
            }
        }
        mImageAdapter.setItems(mAlbumImageList);

        refreshSelectedList(imageItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_PREVIEW_CODE) {
                // If the images were sent from the preview, the picker closes; otherwise only the
                // original-size choice is kept.
                final boolean hasSent = data.getBooleanExtra(HAS_SENT, false);
                if (hasSent) {
                    finish();
                } else {
                    mIsSendOriginalSize = data.getBooleanExtra(SEND_FULL_SIZE_PIC, false);
                }
            } else if (requestCode == 101) {
                // Crop result: report OK to this activity's caller and close.
                this.setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void showWarningDialogandExit() {
    }

}
