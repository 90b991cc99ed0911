/*
 * Supplies three fragment pages to a pager. All three are created once in the constructor and
 * returned by index, so each tab keeps the same fragment instance for the adapter's lifetime.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalsafen.zyt.ui.UIHqbProfitList;
import com.jalsafen.zyt.ui.UIHqbRollinList;
import com.jalsafen.zyt.ui.UIHqbRolloutList;

/**
 * 负责活期通标签页间的切换
 */
public class HQBFMAdapter extends FragmentPagerAdapter
{  
	/** 缓存所有的fragment	*/
	public Fragment[] fragments = null;

	public HQBFMAdapter(Context context, FragmentManager fm)
	{
		super(fm);
		// The array order sets the page order, and the array length is the page count.
		fragments = new Fragment[3];
		fragments[0] = new UIHqbRollinList();
		fragments[1] = new UIHqbProfitList();
		fragments[2] = new UIHqbRolloutList();
	}

	@Override
	public int getCount()
	{
		return fragments.length;
	}

	@Override
	public Fragment getItem(int position)
	{
		// FragmentPagerAdapter only asks for positions below getCount, so the index stays within 0
		// to 2.
		return fragments[position];
	}
}
