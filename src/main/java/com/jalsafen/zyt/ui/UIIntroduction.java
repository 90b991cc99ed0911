/*
 * Shows a five-page swipeable introduction with five buttons acting as page indicators. Tapping a
 * button jumps the pager to its page, and every page change repaints the buttons so only the
 * current one uses the pressed background. The pages are inflated once in onCreate and kept in the
 * pages list, which the inner adapter serves by index. The button on the fifth page clears the
 * first-launch flag, opens the login screen and finishes this activity.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalsafen.ttfzf.R;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;

import java.util.ArrayList;
import java.util.List;

public class UIIntroduction extends Activity implements View.OnClickListener {
	private ViewPager pager;
	/**
	 * Holds the five inflated pages in display order; the adapter and the fixed indices 0 to 4
	 * used by the buttons and the page listener all depend on this order.
	 */
	private	List<View> pages = new ArrayList<View>();
	private Button tabOne;
	private Button tabTwo;
	private Button tabThree;
	private Button tabFour;
	private Button tabFive;
	private Button open;
	
	@Override
	public void onClick(View v) {
		// Each indicator button maps to a fixed pager index, so ids and page count must stay in
		// step; for example tapping R.id.three sets item 2, and when that changes the page,
		// onPageSelected(2) repaints the buttons.
		switch (v.getId()) {
			// 进入登录页
			case R.id.welcome_open:
				// 修改是否第一次启动的状态标识
				AppContext.setFirstLaunch(UIIntroduction.this, false);
				startActivity(new Intent(UIIntroduction.this, UILogin.class));
				// Finishing after starting the login screen takes the introduction off the back
				// stack, so Back from login does not return here.
				finish();
				break;
			case R.id.one:
				pager.setCurrentItem(0);
				break;
			case R.id.two:
				pager.setCurrentItem(1);
				break;
			case R.id.three:
				pager.setCurrentItem(2);
				break;
			case R.id.four:
				pager.setCurrentItem(3);
				break;
			case R.id.five:
				pager.setCurrentItem(4);
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().register(this);
		setContentView(R.layout.welcome_main);
		tabOne = (Button) findViewById(R.id.one);
		tabTwo = (Button) findViewById(R.id.two);
		tabThree = (Button) findViewById(R.id.three);
		tabFour = (Button) findViewById(R.id.four);
		tabFive = (Button) findViewById(R.id.five);
		tabOne.setOnClickListener(this);
		tabTwo.setOnClickListener(this);
		tabThree.setOnClickListener(this);
		tabFour.setOnClickListener(this);
		tabFive.setOnClickListener(this);
		pager = (ViewPager) findViewById(R.id.welcome_guidePages);
		// 添加ViewPager视图内容
		pages.add(View.inflate(this, R.layout.welcome_one, null));
		pages.add(View.inflate(this, R.layout.welcome_two, null));
		pages.add(View.inflate(this, R.layout.welcome_three, null));
		pages.add(View.inflate(this, R.layout.welcome_four, null));
		pages.add(View.inflate(this, R.layout.welcome_five, null));

		// 在第五张视图中添加按钮
		open = (Button) pages.get(4).findViewById(R.id.welcome_open);
		open.setOnClickListener(this);
		// 实例化适配器
		MyAdapter adapter = new MyAdapter();
		// 填充引导页面
		pager.setAdapter(adapter);
		
		// Only page changes repaint the indicators, so before the first swipe or tap the buttons
		// keep whatever backgrounds the layout gives them; any position outside 0 to 4 leaves them
		// unchanged.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					tabOne.setBackgroundResource(R.drawable.welcome_pressd);
					tabTwo.setBackgroundResource(R.drawable.welcome_nomal);
					tabThree.setBackgroundResource(R.drawable.welcome_nomal);
					tabFour.setBackgroundResource(R.drawable.welcome_nomal);
					tabFive.setBackgroundResource(R.drawable.welcome_nomal);
					break;
				case 1:
					tabOne.setBackgroundResource(R.drawable.welcome_nomal);
					tabTwo.setBackgroundResource(R.drawable.welcome_pressd);
					tabThree.setBackgroundResource(R.drawable.welcome_nomal);
					tabFour.setBackgroundResource(R.drawable.welcome_nomal);
					tabFive.setBackgroundResource(R.drawable.welcome_nomal);
					break;
				case 2:
					tabOne.setBackgroundResource(R.drawable.welcome_nomal);
					tabTwo.setBackgroundResource(R.drawable.welcome_nomal);
					tabThree.setBackgroundResource(R.drawable.welcome_pressd);
					tabFour.setBackgroundResource(R.drawable.welcome_nomal);
					tabFive.setBackgroundResource(R.drawable.welcome_nomal);
					break;
				case 3:
					tabOne.setBackgroundResource(R.drawable.welcome_nomal);
					tabTwo.setBackgroundResource(R.drawable.welcome_nomal);
					tabThree.setBackgroundResource(R.drawable.welcome_nomal);
					tabFour.setBackgroundResource(R.drawable.welcome_pressd);
					tabFive.setBackgroundResource(R.drawable.welcome_nomal);
					break;
				case 4:
					tabOne.setBackgroundResource(R.drawable.welcome_nomal);
					tabTwo.setBackgroundResource(R.drawable.welcome_nomal);
					tabThree.setBackgroundResource(R.drawable.welcome_nomal);
					tabFour.setBackgroundResource(R.drawable.welcome_nomal);
					tabFive.setBackgroundResource(R.drawable.welcome_pressd);
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Hands out the same pre-inflated view for a position every time and uses that view as its own
	 * key, which is why isViewFromObject is a reference comparison. destroyItem only detaches the
	 * view from the container while pages keeps it, so it can be added again when the user swipes
	 * back.
	 */
	public class MyAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}
	}
}
