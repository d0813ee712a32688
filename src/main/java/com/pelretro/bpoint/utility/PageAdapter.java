/*
 * Serves a fixed list of ready-made views to a ViewPager. Each page is added to the pager when
 * instantiated and removed when destroyed, and the view itself serves as the key object, so
 * isViewFromObject compares by identity.
 */
package com.pelretro.bpoint.utility;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class PageAdapter extends PagerAdapter {

	private ArrayList<View> pages;
	
	public PageAdapter(ArrayList<View> pages){
		this.pages = pages;
	}
	
	@Override
	public int getCount() {
		return pages.size();
	}
	
	@Override
	public void destroyItem(View collection, int position, Object object) {
			((ViewPager) collection).removeView(pages.get(position));
	}
	
	@Override
	public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(pages.get(position));
		return pages.get(position);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
