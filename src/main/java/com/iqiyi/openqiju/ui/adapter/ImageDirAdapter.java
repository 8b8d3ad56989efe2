/*
 * List adapter for image directories, each held in a MediaItem whose path, display name and id
 * fill a row with a cover image, a name and a count text. setDirs copies the given list into an
 * owned list and refreshes the view. getView inflates each row once and reuses an
 * ImageDirViewHolder kept in the view tag.
 */
package com.iqiyi.openqiju.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.image.ImageLoaderHelper;
import com.iqiyi.openqiju.image2.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class ImageDirAdapter extends BaseAdapter {
    private static final String TAG = "f";
    private Context context;
    private LayoutInflater inflater;
    /**
     * Owned list that is only cleared and refilled, never reassigned.
     */
    private List<MediaItem> dirs = new ArrayList<>();

    public ImageDirAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 设置数据
     *
     * @param dirs
     */
    public void setDirs(List<MediaItem> dirs) {
        // A null argument is ignored and the current rows are kept.
        if (dirs != null) {
            this.dirs.clear();
            this.dirs.addAll(dirs);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if (dirs == null) {
            return 0;
        }
        return dirs.size();
    }

    @Override
    public Object getItem(int i) {
        return getDir(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * 获取条目的数据
     *
     * @param position
     * @return
     */
    public MediaItem getDir(int position) {
        // Returns null instead of throwing for an empty list or a bad position; with three items,
        // position 3 or -1 gives null.
        if (dirs == null || dirs.isEmpty()) {
            return null;
        }
        if (position >= dirs.size() || position < 0) {
            return null;
        }
        return dirs.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ImageDirViewHolder holder;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.item_list_multi_image_dir, parent, false);
            holder = new ImageDirViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ImageDirViewHolder) rowView.getTag();
        }
        // Reads the list directly rather than through getDir, so the position must be in range.
        holder.bind(dirs.get(position));
        return rowView;
    }

    @SuppressWarnings("unused")
    private class ImageDirViewHolder implements View.OnClickListener {
        RelativeLayout rootLayout;
        SimpleDraweeView coverView;
        TextView nameView;
        TextView countView;
        private MediaItem dir;

        private ImageDirViewHolder(View rowView) {
            rootLayout = (RelativeLayout) rowView.findViewById(R.id.rl_base);
            coverView = (SimpleDraweeView) rowView.findViewById(R.id.sv_multiimage_img);
            nameView = (TextView) rowView.findViewById(R.id.tv_dir_name);
            countView = (TextView) rowView.findViewById(R.id.tv_dir_childcount);
        }

        public void bind(MediaItem dir) {
            this.dir = dir;
            ImageLoaderHelper.displayUri(coverView, Uri.parse("file://" + dir.getPath()));
            nameView.setText(dir.getDisplayName());
            // The count text shows the value of getId, turned into a string by concatenation.
            countView.setText(dir.getId() + "");
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                default:
                    break;
            }
        }
    }
}
