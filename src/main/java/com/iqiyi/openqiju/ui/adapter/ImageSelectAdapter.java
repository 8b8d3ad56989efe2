/*
 * Backs a grid of local images for multi image selection. setItems copies the given images into
 * the adapter's list. getView inflates item_grid_multi_image_select once per recycled cell and
 * keeps an ImageViewHolder in its tag. The holder's bind loads the file into a SimpleDraweeView
 * and, only in the chat select type, shows a check box that reflects the item's selected flag.
 * Tapping the check area flips that flag on the ImageItem itself and reports the item to the
 * ImageSelectListener, so selection state lives in the items rather than in the adapter.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.image.ImageLoaderHelper;
import com.iqiyi.openqiju.image2.ImageItem;
import com.iqiyi.openqiju.ui.activity.MultiImageSelectActivity;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectAdapter extends BaseAdapter {
    private static final String TAG = "g";

    private List<ImageItem> items = new ArrayList<>();
    private final int itemSize = 210;

    private Context context;
    private int selectType;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public interface ImageSelectListener {
        void onItemSelected(ImageItem item);
    }

    private ImageSelectListener listener;


    public ImageSelectAdapter(Context context, int selectType, ImageSelectListener listener) {
        this.context = context;
        this.selectType = selectType;
        this.listener = listener;
        // The inflater is fetched from the context once and reused for every new cell.
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null list is ignored.
     */
    public void setItems(List<ImageItem> items) {
        if(items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if(items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Returns null for an empty list or for a position outside 0 to size minus one, such as
     * position 5 with 5 items; getView reads the list directly instead.
     */
    public ImageItem getItemAt(int position) {
        if(items == null || items.isEmpty()) {
            return null;
        }

        ImageItem item = null;
        if(position < items.size() && position >= 0) {
            item = items.get(position);
        }

        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_grid_multi_image_select, parent, false);
            holder = new ImageViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        holder.bind(this.items.get(position));
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Holds one cell's views and the item bound last. Clicks act on that item, so rebinding a
     * recycled cell moves them to the new image.
     */
    private class ImageViewHolder implements View.OnClickListener {
        SimpleDraweeView photo;
        ImageView checkBox;
        RelativeLayout checkLayout;
        private ImageItem item;

        private ImageViewHolder(View itemView) {
            photo = (SimpleDraweeView) itemView.findViewById(R.id.sv_multiimage_img);
            checkBox = (ImageView) itemView.findViewById(R.id.cb_multiimage_check);
            checkLayout = (RelativeLayout) itemView.findViewById(R.id.rl_image_check);
            // The click listener is set once per cell here, not per bind, because the holder reads
            // the current item at click time.
            checkLayout.setOnClickListener(this);
        }

        public void bind(ImageItem item) {
            this.item = item;
            // The path is turned into a file URI, so items must hold local file paths.
            ImageLoaderHelper.displayUri(photo, Uri.parse("file://" + item.getPath()));

            // The check icon is only updated while the check area is shown; in other select types
            // the area is hidden and its icon is left as it was.
            if( updateCheckVisibility() ) {
                updateCheckState(item);
            }
        }

        private void updateCheckState(ImageItem item) {
            if(!item.isSelected()) {
                checkBox.setBackgroundResource(R.mipmap.qiju_multi_image_check_box_unchecked);
            }else {
                checkBox.setBackgroundResource(R.mipmap.qiju_multi_image_check_box_checked);
            }
        }

        /**
         * Shows the check area and returns true only for MULTI_IMAGE_SELECT_TYPE_CHAT; any other
         * type hides it with GONE, so it takes no space.
         */
        private boolean updateCheckVisibility() {
            boolean needUpdate = false;
            if( selectType == MultiImageSelectActivity.MULTI_IMAGE_SELECT_TYPE_CHAT ) {
                checkLayout.setVisibility(View.VISIBLE);
                needUpdate = true;
            }else {
                checkLayout.setVisibility(View.GONE);
                needUpdate = false;
            }

            return needUpdate;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_image_check:
                    // Without a listener the tap does nothing, not even toggling the item.
                    if(listener == null) {
                        return;
                    }
                    // The flag is flipped before the icon is redrawn and before the listener sees
                    // the item, so the listener gets the new state.
                    item.setSelected(!item.isSelected());
                    updateCheckState(item);
                    listener.onItemSelected(item);
                    break;
                default:
                    break;
            }
        }
    }
}
