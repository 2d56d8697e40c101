/*
 * A RecyclerView that drops its adapter each time it is detached from a window; the three
 * constructors only pass their arguments to RecyclerView's own.
 */
package com.obdeno.emanuel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}


	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the current item views, so after reattaching the
		// list shows nothing until an adapter is set again.
		swapAdapter(null, true);
	}
}
