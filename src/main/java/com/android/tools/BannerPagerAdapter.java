/*
 * Serves a ViewPager pages that were built elsewhere: each view is added to the container when the
 * pager asks for its position and removed when the pager drops it. The title list gives both the
 * page count and each page's title.
 */
package com.android.tools;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter
{
	private List<String> titles = null;
	private List<View> views = null;
	
	public BannerPagerAdapter(List<String> titles, List<View> views)
	{
		this.titles = titles;
		this.views = views;
	}
	
	
	@Override
	public int getCount()
	{
		return titles.size();
	}


	@Override
	public int getItemPosition(Object object)
	{
		return super.getItemPosition(object);
	}

	@Override
	public View instantiateItem(ViewGroup container,int position)
	{
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{				
		return  titles !=null ? titles.get(position).toString():super.getPageTitle(position);
	}
	
	@Override
	public void destroyItem(ViewGroup container,int position,Object object)
	{
		container.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View v, Object o)
	{
		// Compares by identity because instantiateItem hands back the page view itself as the key
		// object.
		return v == o;
	}	
}
