package com.jaldetix.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The key chart ruler's pager. It moves only through the arrow buttons, which keep nCurrentPage
 * in step with it, so swiping is off.
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Neither intercepting nor consuming touches means a swipe never pages, so only
		// setCurrentItem moves it. Child views still get their touches.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
