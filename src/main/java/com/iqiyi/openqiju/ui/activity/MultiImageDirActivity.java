/*
 * Lists the device's image folders from the media store and opens the image picker for the folder
 * the user taps. onCreate reads the select type from the intent, builds the views, starts a scan
 * on a worker thread and registers a media store observer, so each change to the store runs the
 * scan again. scanSDcard fills mAllDirList off the main thread, then showDirs runs on the UI
 * thread and either hands that list to the adapter or shows the empty-state text. A tap sends the
 * folder's directory and the select type to MultiImageSelectActivity, and this screen then
 * finishes.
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
import android.widget.ListView;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.image2.ImageDirSummary;
import com.iqiyi.openqiju.image2.ImageItem;
import com.iqiyi.openqiju.image2.MediaItem;
import com.iqiyi.openqiju.image2.MediaStoreHelper;
import com.iqiyi.openqiju.ui.activity.base.BaseActivity;
import com.iqiyi.openqiju.ui.adapter.ImageDirAdapter;
import com.iqiyi.openqiju.ui.widget.actionbar.GeneralActionBar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Q-Group查看相册目录界面
 */
public class MultiImageDirActivity extends BaseActivity implements View.OnClickListener {

    private GeneralActionBar mActionbar;
    private ImageDirAdapter mImageAdapter;
    private ListView mListView;
    private ArrayList<ImageItem> mAllImageList;
    private List<String> mDirSet;
    /**
     * Holds one MediaItem per distinct image folder. scanSDcard clears and refills it on a worker
     * thread, and showDirs later passes it to the adapter on the UI thread.
     */
    private List<MediaItem> mAllDirList = new ArrayList<MediaItem>();
    private Context mContext;
    private TextView mNoDataTv;
    private ContentObserver mObserver;

    /**
     * Not read here except to forward it unchanged to MultiImageSelectActivity when a folder is
     * tapped.
     */
    private int mSelectType = MultiImageSelectActivity.MULTI_IMAGE_SELECT_TYPE_CHAT;//多图选择类型
    private TextView mTitle;
    private void showWarningDialogandExit(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_multi_image_dir);
        // When the "SelectType" extra is absent, the chat select type is used.
        mSelectType = getIntent().getIntExtra("SelectType", MultiImageSelectActivity.MULTI_IMAGE_SELECT_TYPE_CHAT);
        initViews();

        // Must run after initViews, because showDirs is posted back once the scan ends and uses
        // mImageAdapter, mListView and mNoDataTv.
        scanInBackground();

        //注册媒体库变化监听
        registerMediaStoreObserver();
    }

    /**
     * 初始化组件
     */
    private void initViews() {
        mActionbar = (GeneralActionBar) findViewById(R.id.actionbar);
        mNoDataTv = (TextView) findViewById(R.id.tv_nodata);
        mActionbar.setTitle(getResources().getString(R.string.qiju_text_all_image));
        mActionbar.setBackButton(0, "");
        // The menu callback closes the screen with the out animation, while the back callback does
        // nothing.
        mActionbar.setListener(new GeneralActionBar.ActionBarListener() {

            @Override
            public void onMenuClick() {
                finish();
                overridePendingTransition(0, R.anim.activity_out);
            }

            @Override
            public void onBackClick() {
            }
        });
        initGridView();
    }

    private void initGridView() {
        mListView = (ListView) findViewById(R.id.lv_multi_image_dir);
        mImageAdapter = new ImageDirAdapter(mContext);
        mListView.setAdapter(mImageAdapter);
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent i = new Intent(MultiImageDirActivity.this, MultiImageSelectActivity.class);
                // Of the tapped folder, only its directory is passed on, under "ImageDirInfo",
                // with the select type alongside it.
                i.putExtra("ImageDirInfo", mImageAdapter.getDir(position).getDirectory());
                i.putExtra("SelectType", mSelectType);
                startActivity(i);
                // The screen finishes right after launching the picker, so it does not stay
                // beneath it.
                finish();
            }
        });
    }

    /**
     * 扫描SD卡，获取图片等信息，初始化
     */
    private void scanSDcard() {

        // Clearing first makes a rescan after a media change replace the folders instead of
        // appending to them. If no images are found, the method returns with the list still empty,
        // and showDirs then shows the no-data text.
        mAllDirList.clear();

        mAllImageList = MediaStoreHelper.queryImages(this);//所有图片
        if (mAllImageList == null || mAllImageList.size() == 0) {
            return;
        }

        // Each distinct folder path yields one MediaItem in the loop below, built from that
        // folder's summary over all images.
        mDirSet = MediaStoreHelper.getDistinctFolderPaths(mAllImageList);

        Iterator<String> it = mDirSet != null ? mDirSet.iterator() : null;

        do {
            String folderPath = it.next(); //某个文件夹
            ImageDirSummary dirSummary = MediaStoreHelper.buildFolderInfo(folderPath, mAllImageList);

            int imageCount = dirSummary.getImageCount();
            String contentImage = dirSummary.getContentImage();
            String dirPath = dirSummary.getDirPath();
            // The display name is taken from the summary's dirPath through getParentFolderName.
            String name = MediaStoreHelper.getParentFolderName(dirPath);
            int timestamp = dirSummary.getTimestamp();
            int id = dirSummary.getImageId();
            MediaItem dir = new MediaItem(contentImage, dirPath, name, timestamp, imageCount, null, id);

            mAllDirList.add(dir);

        } while (it.hasNext());

        // 相机目录排在最前，其余按时间倒序（创建后未使用）
        Comparator mComparator = new Comparator() {
            public int compare(Object obj, Object obj1) {
                return compareDirs((MediaItem) obj, (MediaItem) obj1);
            }

            // A path containing "/Camera" wins outright. Otherwise the result is the other item's
            // timestamp minus this one's, cast to int. For example, timestamps 100 and 200 give
            // 200 - 100 = 100 > 0, so the item stamped 200 sorts first.
            public int compareDirs(MediaItem item, MediaItem item1) {
                if (item.getPath().contains("/Camera"))
                    return -1;
                if (item1.getPath().contains("/Camera"))
                    return 1;
                long timestamp = item.getTimestamp();
                return (int) (item1.getTimestamp() - timestamp);
            }
        };

    }

    /**
     * Must run on the UI thread because it touches views. A null or empty folder list hides the
     * list and shows the no-data text instead.
     */
    private void showDirs() {
        if (mAllDirList != null && mAllDirList.size() > 0) {
            mImageAdapter.setDirs(mAllDirList);
            mImageAdapter.notifyDataSetChanged();
            mListView.setVisibility(View.VISIBLE);
            mNoDataTv.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mNoDataTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops media store changes from starting scans after the screen is
        // gone.
        unregisterMediaStoreObserver();
    }

    /**
     * Each call starts a new thread that runs scanSDcard and then posts showDirs to the UI thread.
     * Both onCreate and every observer callback use this path.
     */
    private void scanInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanSDcard();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDirs();
                    }
                });
            }
        }).start();
    }

    /**
     * 注册媒体库更新监听，媒体库有更新的时候回调此方法
     */
    private void registerMediaStoreObserver() {
        // The Handler binds to the thread that creates it, here the main thread in onCreate, so
        // onChange runs there; the scan runs on a worker thread and showDirs is posted back.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                scanInBackground();
            }
        };

        // With notifyForDescendants set to false, only changes reported for the external images
        // URI itself trigger a rescan.
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mObserver);
    }

    private void unregisterMediaStoreObserver() {
        // The null check skips unregistering when registration never took place.
        if (null != mObserver) {
            getContentResolver().unregisterContentObserver(mObserver);
        }
    }
}
