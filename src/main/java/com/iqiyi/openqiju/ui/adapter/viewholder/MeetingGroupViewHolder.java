/*
 * Inflates a group header row made of a title text and an expand icon, and hands both views to the
 * caller through getters, so the caller sets the title and swaps the icon itself; the holder keeps
 * no data of its own.
 */
package com.iqiyi.openqiju.ui.adapter.viewholder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iqiyi.openqiju.R;

/**
 * Implements the viewholder which encapsulate a list item
 */
public class MeetingGroupViewHolder extends RelativeLayout {

    private ImageView iconView;
    private TextView titleView;
    private Context context;

    public MeetingGroupViewHolder(Context context) {
        super(context);
        initView(context);
    }

    public MeetingGroupViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Both constructors route here after the superclass is built; inflating with attachToRoot true
     * makes this RelativeLayout the parent of the row, so the lookups below search the freshly
     * inflated children.
     */
    private void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.item_meeting_group, this, true);
        titleView = (TextView) view.findViewById(R.id.tv_group_title);
        iconView = (ImageView) view.findViewById(R.id.iv_expand_icon);
    }

    public ImageView getIcon() {
        return iconView;
    }
    public TextView getTitle() {
        return titleView;
    }
}
