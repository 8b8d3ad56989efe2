/*
 * Draws a string as a row of equally spaced, rounded, outlined cells, with one character centered
 * in each. setText and its variants store the string, set the cell count to its length and
 * invalidate. onDraw then rebuilds the geometry from the current view size on every pass: cell
 * width comes from the width minus fixed gaps, strokePaint outlines each cell, and fillPaint draws
 * the characters. The color, radius and stroke setters only change paint or radius state, which
 * the next draw picks up.
 */
package com.iqiyi.openqiju.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.utils.UIUtils;

public class SpaceKeyTextView extends TextView {
	private String text;
	private int textLength;
	/**
	 * Number of cells drawn before any text has been set.
	 */
	private int cellCount = 4;
	/**
	 * Zero means the text size is taken as half the view height on the first draw, and that value
	 * is kept afterwards.
	 */
	private int textSize = 0;
	private int cornerRadius = 2;
	private Paint fillPaint;
	private Paint strokePaint;
	private Context context;
	private RectF cellRect;
	private int viewWidth;
	private int viewHeight;
	private int cellSpacing;

	public SpaceKeyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		fillPaint = new Paint();
		fillPaint.setColor(context.getResources().getColor(
				R.color.qiju_color_3aca77));
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(context.getResources().getColor(
				R.color.qiju_hint_grey_64));
		strokePaint.setAntiAlias(true);
		this.setCursorVisible(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The cast truncates density, so 2.75 becomes 2 and the spacing and radius scale by whole
		// steps.
		int density = (int) context.getResources().getDisplayMetrics().density;
		viewWidth = getWidth();
		cellSpacing = 14 * density;
		// For example, with width 400 and density 2, spacing is 28 and four cells are (400 - 84) /
		// 4 = 79 px wide each.
		int cellWidth = (viewWidth - cellSpacing * (cellCount - 1)) / cellCount;
		viewHeight = getHeight();
		if (textSize <= 0) {
			textSize = viewHeight / 2;
		}

		Paint p = new Paint();
		p.setColor(context.getResources().getColor(R.color.qiju_transparent));
		canvas.drawRect(0, 0, viewWidth, viewHeight, p);

		for (int i = 0; i < cellCount; i++) {
			int offset = cellWidth * i + cellSpacing * i;
			cellRect = new RectF(offset, 0, offset + cellWidth, 0
					+ (viewHeight));
			canvas.drawRoundRect(cellRect, cornerRadius * density,
					cornerRadius * density, strokePaint);
		}

		for (int i = 0; i < textLength; i++) {
			// Cell i starts at (spacing + width) * i, so adding half the width gives its center,
			// which is the anchor for center-aligned text.
			int xPos = (cellSpacing + cellWidth) * i + cellWidth / 2;
			// The baseline is lowered by a third of the text size so the glyphs sit roughly
			// centered in the cell.
			int yPos = viewHeight / 2 + textSize / 3;
			fillPaint.setTextSize(textSize);
			fillPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(text.substring(i, i + 1), xPos, yPos, fillPaint);
		}
	}

	public void setText(String text) {
		// Null or empty input is ignored, and the previous text and cell count stay as they were.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		this.textLength = text.toString().length();
		this.text = text.toString();
		// There is one cell per character, so the default of four applies only until text is set.
		this.cellCount = this.textLength;
		invalidate();
	}

	public void setRectColor(int colorId) {
		strokePaint.setColor(context.getResources().getColor(colorId));
	}

	public void setRectRadius(int radius) {
		cornerRadius = radius;
	}

	public void setRecStrokeWidth(int width) {
		strokePaint.setStrokeWidth(UIUtils.dpToPx(context, width));
	}

	/**
	 * The size is in dp and is converted to px before drawing, which overrides the height-based
	 * default.
	 */
	public void setTextWithSize(String text, int size) {
		textSize = UIUtils.dpToPx(context, size);
		setText(text);
	}

	public void setTextWithColor(String text, int size, int colorId) {
		fillPaint.setColor(context.getResources().getColor(colorId));
		setTextWithSize(text, size);
	}
}
