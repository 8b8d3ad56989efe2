/*
 * Shows a full-width bottom sheet of choices: an optional title, one button per item and a cancel
 * button, stacked in a container from the inflated layout. The constructor builds these children
 * before setting the content view, size, focus, animation and background. An item button reports
 * its index to the listener and then closes the window. The cancel button, and any touch released
 * above the container, close it without a callback.
 */
package com.iqiyi.loginui.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iqiyi.loginui.R2;

/**
 * 底部弹出选择框
 * 
 */

public class ChoicePopupWindow extends PopupWindow {
	private Context context;
	private View contentView;
	private OnChoiceClickListener itemClickListener;
	private LinearLayout buttonContainer;


	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            菜单项标题,可为null
	 * @param items
	 *            菜单项数组
	 * @param listener
	 *            回调函数
	 */
	
	public ChoicePopupWindow(Context context, String title, String[] items,
			OnChoiceClickListener listener) {
		super(context);
		this.context = context;
		this.itemClickListener = listener;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R2.LayoutRes.dialog_popup_window, null);
		
		buttonContainer = (LinearLayout) contentView.findViewById(R2.IdRes.pop_layout);
		
		// 创建子项
		buildItems(title, items);
		
		this.setContentView(contentView);
		
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R2.StyleRes.popwindow_anim_style);
		this.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context,R2.ColorRes.pop_transparent_102)));
				
			
		// 设置触摸时间监听
		contentView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int height = contentView.findViewById(R2.IdRes.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the backdrop.
				return true;
			}
		});
	}

	/**
	 * 创建菜单项
	 * 
	 * @param title
	 *            标题,可为null
	 * @param items
	 *            菜单项数细
	 */
	private void buildItems(String title, String[] items) {
		// 菜单间隔边宽
		int padding = (int) context.getResources().getDimension(R2.DimenRes.vr_dimen_dp_10);
		// 取消按钮距离底部的宽度
		int bottomPadding = (int) context.getResources().getDimension(R2.DimenRes.vr_dimen_dp_15);
		// 标题高度
		int titleHeight = (int) context.getResources().getDimension(R2.DimenRes.vr_dimen_dp_44);
		// 子项高度
		int itemHeight = (int) context.getResources().getDimension(R2.DimenRes.vr_dimen_dp_50);
		// 创建布局参数
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The title and items share one params object with side margins and no vertical gap, so
		// they sit flush as one block. The cancel button gets its own params with a top gap and
		// extra bottom space.
		layoutParams.setMargins(padding, 0, padding, 0);
		// 创建取消按钮参数
		LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		cancelLp.setMargins(padding, padding, padding, bottomPadding);
		// 如果标题不为null，创建标题按钮
		if (!TextUtils.isEmpty(title)) {
			// 创建标题
			TextView titleTV = new TextView(context);
			titleTV.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			titleTV.setHeight(titleHeight);
			titleTV.setBackgroundResource(R2.DrawableRes.bg_popup_window_top);
			titleTV.setGravity(Gravity.CENTER);
			titleTV.setText(title);
			titleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			titleTV.setTextColor(context.getResources().getColor(R2.ColorRes.hint_grey_88));
			// 添加标题按钮
			buttonContainer.addView(titleTV, layoutParams);
		}

		// 遍历菜单选项
		int len = items.length;
		for (int i = 0; i < len; i++) {
			Button button = createItemButton(i, !TextUtils.isEmpty(title), items[i], len);
			// 添加按钮
			buttonContainer.addView(button, layoutParams);
		}

		// 创建取消按钮
		Button cancelBT = new Button(context);
		cancelBT.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		cancelBT.setHeight(itemHeight);
		cancelBT.setBackgroundResource(R2.DrawableRes.bg_popup_window_btn);
		cancelBT.setText(context.getResources().getString(R2.StringRes.hint_cancel));
		cancelBT.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		cancelBT.setTextColor(context.getResources().getColor(R2.ColorRes.pop_red));
		// Cancel only dismisses and never reaches the item listener.
		cancelBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 添加取消按钮
		buttonContainer.addView(cancelBT, cancelLp);
	}

	/**
	 * 创建子项
	 * 
	 * @param index
	 *            第index个子项
	 * @param hasTitle
	 *            是否有标题
	 * @param text
	 *            子项文使
	 * @param len
	 *            子项个数
	 * @return 某一个子项
	 */
	private Button createItemButton(final int index, boolean hasTitle, String text, int len) {
		// item高度
		int itemHeight = (int) context.getResources().getDimension(R2.DimenRes.vr_dimen_dp_50);
		
		Button button = new Button(context);
		button.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		button.setHeight(itemHeight);
		
		button.setText(text);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		button.setTextColor(context.getResources().getColor(R2.ColorRes.pop_btn_green));

		if (hasTitle) {
			if (index < len - 1) {
				// 如果有标题，而且不是最后一个子项
				button.setBackgroundResource(R2.DrawableRes.bg_popup_window_middle);
			} else {
				// 如果有标题，而且是最后一个子项
				button.setBackgroundResource(R2.DrawableRes.bg_popup_window_bottom);
			}
		} else {
			// 如果只有1个子项
			if (len == 1) {
				button.setBackgroundResource(R2.DrawableRes.bg_popup_window_btn);
				// 第1个子项
			} else if (index == 0) {
				button.setBackgroundResource(R2.DrawableRes.bg_popup_window_top);
				// 最后1个子项
			} else if (index == len - 1) {
				button.setBackgroundResource(R2.DrawableRes.bg_popup_window_bottom);
				// 中间子项
			} else {
				button.setBackgroundResource(R2.DrawableRes.bg_popup_window_middle);
			}
		}
		// 按钮的点击监听器
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback receives the index into the items array, and the window closes only
				// after it returns. With no listener set, the tap leaves the window open.
				if (itemClickListener != null) {
					// 调用回调函数
					itemClickListener.onItemClick(context, index);
					dismiss();
				}
			}
		});

		return button;
	}


	/**
	 * popwindow子项的点击监听器
	 * 
	 */
	public interface OnChoiceClickListener {
		void onItemClick(Context context, int index);
	}
}
