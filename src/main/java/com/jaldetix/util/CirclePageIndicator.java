/*
 * Paints one dot per pager page and keeps the filled dot on the pager's current page. setViewPager
 * must run before setCurrentItem, because it stores the pager, registers this view as the pager's
 * page-change listener and reads the starting page. After that, onPageSelected and setCurrentItem
 * update currentPage and invalidate so that onDraw repaints.
 */
package com.jaldetix.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page of its ViewPager, the current page's dot filled, and follows the
 * pager's page changes.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
	}

	public void setViewPager(ViewPager view) {
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no pager or no adapter the count is 0, so nothing is drawn.
		int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		float radius = Math.max(2, getHeight() / 4f);
		// Each dot is 2r wide and the centers are 3r apart, so the row spans (3·count−1)r and is
		// centered: height 40, width 200 and three pages give r 10, a span of 80 and centers at
		// 70, 100 and 130.
		float left = (getWidth() - (count * 3 - 1) * radius) / 2 + radius;
		for (int i = 0; i < count; i++) {
			paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(left + i * 3 * radius, getHeight() / 2f, radius, paint);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
