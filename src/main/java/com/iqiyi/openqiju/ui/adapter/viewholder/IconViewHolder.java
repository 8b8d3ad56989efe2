/*
 * Shows one icon-and-label list row whose taps, filtered by ThrottledClickListener, go to the set
 * ListIconClickListener together with the position given to the constructor.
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
import com.iqiyi.openqiju.listener.ListIconClickListener;
import com.iqiyi.openqiju.listener.ThrottledClickListener;

public class IconViewHolder extends RelativeLayout {

    private int position;
    private ImageView iconView;
    private TextView nameView;
    private View baseLayout, separatorView;
    private ListIconClickListener listener;

    public IconViewHolder(Context context, AttributeSet attributeSet, int iconPosition) {
        super(context, attributeSet);
        initView(context, iconPosition);
    }

    /**
     * The constructor's position is stored here and sent back unchanged with every click; no
     * listener means the tap is ignored.
     */
    private void initView(Context context, int textRes) {
        position = textRes;

        View view = LayoutInflater.from(context).inflate(R.layout.item_icon_list, this, true);
        baseLayout = view.findViewById(R.id.rl_base);
        separatorView = view.findViewById(R.id.v_separate);
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        nameView = (TextView) view.findViewById(R.id.tv_icon_name);
        baseLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void handleClick(View view) {
                if (listener != null) {
                    listener.onClick(view, position);
                }
            }
        });
    }

    public void setListener(ListIconClickListener listener) {
        this.listener = listener;
    }
}
