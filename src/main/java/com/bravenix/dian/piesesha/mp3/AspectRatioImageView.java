/*
 * Sizes an ImageView to its drawable's intrinsic aspect ratio while measuring. The constructor
 * reads the ratio flags, an ancestor id and two ratios from XML attributes into final fields, so
 * they are fixed for each instance. onMeasure takes the content box from the measure specs minus
 * padding, and may shrink it to a ratio of a chosen ancestor's size. It then measures with EXACTLY
 * specs that derive the height from the width, the width from the height, or fit the whole image
 * in the box. Without a drawable, a set flag or a positive intrinsic size, it measures as a plain
 * ImageView.
 */
package com.bravenix.dian.piesesha.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The ratio flags: 1 derives the height from the width, 2 the width from the height
		int ratioFlags = styles.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0);
		// A value of 3 sets both flags, which selects fitting the whole image inside the box.
		heightFromWidth = ((ratioFlags & 1) == 1);
		widthFromHeight = ((ratioFlags & 2) == 2);
		// NO_ID means no ancestor. The ancestor cap applies only when an id is set and at least one
		// ratio differs from 1.
		relativeToId = styles.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		widthRatio = styles.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = styles.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// The TypedArray must be recycled once all values have been read from it.
		styles.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int padding = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
		if (relativeToId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Limit the available size by the ancestor view whose id is relativeToId
			ViewParent parent = this.getParent();
			while (parent != null) {
				if (parent instanceof View) {
					View relativeTo = (View) parent;
					if (relativeTo.getId() == relativeToId) {
						ViewGroup.LayoutParams layoutParams = relativeTo.getLayoutParams();
						if (layoutParams != null) {
							double relativeWidth = width;
							double relativeHeight = height;
							// Only a positive fixed size is taken from the layout params;
							// MATCH_PARENT, WRAP_CONTENT and 0 fall back to the ancestor's last
							// measured size. For example, a width of 400 with widthRatio 0.5 and
							// padding 20 gives 180.
							if (layoutParams.width > 0) {
								relativeWidth = layoutParams.width*widthRatio - padding;
							} else {
								relativeWidth = relativeTo.getMeasuredWidth()*widthRatio - padding;
							}
							if (layoutParams.height > 0) {
								relativeHeight = layoutParams.height*heightRatio - paddingVertical;
							} else {
								relativeHeight = relativeTo.getMeasuredHeight()*heightRatio - paddingVertical;
							}
							// The cap can only shrink the box, and it is skipped when the scaled
							// ancestor size is not positive.
							if (relativeHeight > 0) {
								if (height > relativeHeight) {
									height = relativeHeight;
								}
							}
							if (relativeWidth > 0) {
								if (width > relativeWidth) {
									width = relativeWidth;
								}
							}
						}
						// The first ancestor with the id ends the walk, even when it has no layout
						// params.
						break;
					}
				} else {
					break;
				}
				parent = parent.getParent();
			}
		}
		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			if (heightFromWidth && widthFromHeight) {
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();
				if (imageWidth > 0 && imageHeight > 0) {
					// When fitting both sides, the smaller scale keeps the image inside the box.
					// For example, a 300x300 box and a 200x100 image give scales 1.5 and 3, so the
					// result is 300x150 plus padding; adding 0.5 before the cast rounds to the
					// nearest pixel.
					double maxScale = Math.min(Math.abs(width/imageWidth), Math.abs(height/imageHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (maxScale*imageWidth + 0.5) + padding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (maxScale*imageHeight + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double imageWidth = drawable.getIntrinsicWidth();
				if (imageWidth > 0) {
					double imageHeight = drawable.getIntrinsicHeight();
					// The width spec is passed on unchanged, while the height follows the possibly
					// capped width. For example, a width of 300 with a 200x100 image gives 150
					// plus vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (width*imageHeight/imageWidth + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double imageHeight = drawable.getIntrinsicHeight();
				if (imageHeight > 0) {
					double imageWidth = drawable.getIntrinsicWidth();
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (height*imageWidth/imageHeight + 0.5) + padding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

}
