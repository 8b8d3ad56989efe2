/*
 * Pages through local images, one SimpleDraweeView per page. instantiateItem creates a new view
 * for the position, loads the image from its file path and adds the view to the container. That
 * view is also the page key, which is why isViewFromObject compares by identity and destroyItem
 * removes the object as the view.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iqiyi.openqiju.image.ImageLoaderHelper;
import com.iqiyi.openqiju.image2.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {
    private Context context;
    private List<ImageItem> items = new ArrayList<>();

    public PhotoPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        if(items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SimpleDraweeView imageView = new SimpleDraweeView(context);
        ImageLoaderHelper.displayUri(imageView, Uri.parse("file://" + items.get(position).getPath()));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((SimpleDraweeView)object);
    }
}
