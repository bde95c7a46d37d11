package com.bravenix.dian.piesesha.mp3;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Measures the device's maximum supported texture size in onDraw().
 *
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Let this view's onDraw() be called
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Let this view's onDraw() be called
		setWillNotDraw(false);
	}

	// Records the maximum bitmap size of a hardware accelerated canvas the first time this View is drawn.
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The maximum bitmap size calls need API 14, and software canvases are skipped. Drawing is
		// switched off after the first pass either way, so limits missed then are never recorded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Only allow onDraw() to happen once
		setWillNotDraw(true);
	}
}
