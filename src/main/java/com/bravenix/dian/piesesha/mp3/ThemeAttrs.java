package com.bravenix.dian.piesesha.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from theme attributes.
 */
final class ThemeAttrs {

	private ThemeAttrs() {
	}

	/** The colour the attribute gives in the context's theme, 0 when it gives none. */
	static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The resource id the attribute points to in the context's theme, 0 when it is not set. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	static Context themedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int primaryTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The active colour faded by the theme's disabled alpha (half when the theme has none). */
	static int inactiveColor(Context context, int activeColor) {
		TypedValue value = new TypedValue();
		float alpha = 0.5f;
		if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
			alpha = value.getFloat();
		}
		return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
	}
}
