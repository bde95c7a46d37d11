/*
 * A RecyclerView that gives up its adapter when it is detached from its window, so a detached list
 * no longer holds an adapter.
 */
package com.bravenix.dian.piesesha.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Passing true to swapAdapter also removes and recycles the current item views, so none
		// stay bound to the dropped adapter.
		super.onDetachedFromWindow();
		// Drop the adapter once this view leaves the window
		swapAdapter(null, true);
	}
}
