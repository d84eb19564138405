package com.mivorio.dev711371.app852507;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** Drop in replacement for RecyclerView which unbinds the adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

	/**
	 * Releases the adapter and recycles its views once detached; anything that reattaches this
	 * view must set the adapter again.
	 */
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		swapAdapter(null, true);
	}

}
