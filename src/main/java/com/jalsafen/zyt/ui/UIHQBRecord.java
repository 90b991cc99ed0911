/*
 * Hosts a ViewPager of record pages under a row of three tab TextViews, each with an indicator
 * view below it. Tapping a tab and swiping to a page both end in the same highlighting: the
 * selected tab's text and its indicator turn red_text, and the other two revert to black_text and
 * gray_deliver. The starting page comes from the currentItem extra, which defaults to 0.
 */
package com.jalsafen.zyt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.adptr.HQBFMAdapter;

public class UIHQBRecord extends FragmentActivity implements View.OnClickListener
{
    private TextView depositTab = null;
    private TextView historyTab = null;
    private TextView rollOutTab = null;
    private ViewPager pager = null;
    private HQBFMAdapter adapter = null;

    /**
     * Must run after setContentView. setupPager installs the adapter before setCurrentItem, so the
     * requested page exists when the pager moves to it.
     */
    private void initViews()
    {
        findViewById(R.id.main_head_title).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb);
        ((ImageView) findViewById(R.id.main_head_back))
                .setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.main_head_back))
                .setOnClickListener(this);
        depositTab = (TextView) findViewById(R.id.huoqibao_pager_deposit);
        historyTab = (TextView) findViewById(R.id.huoqibao_pager_history);
        rollOutTab = (TextView) findViewById(R.id.huoqibao_rollout);
        pager = (ViewPager) findViewById(R.id.huoqibao_viewpager);
        depositTab.setOnClickListener(this);
        historyTab.setOnClickListener(this);
        rollOutTab.setOnClickListener(this);
        setupPager();
        Intent intent = getIntent();
        int item = intent.getIntExtra("currentItem", 0);
        pager.setCurrentItem(item);
    }

    private void setupData()
    {

    }

    private void setupPager()
    {
        // The support fragment manager is used because this activity is a FragmentActivity and the
        // adapter supplies fragment pages.
        adapter = new HQBFMAdapter(this, getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Keeps pages up to two positions away from the current one alive. With three pages, that
        // covers all of them, so switching tabs does not rebuild any page.
        pager.setOffscreenPageLimit(2);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int index)
            {
                // Indexes 0, 1 and 2 map in order to the deposit, history and roll-out tabs and to
                // the indicators hqb_pager_123, hqb_pager_124 and hqb_pager_125; any other index
                // changes nothing.
                if (index == 0)
                {
                    depositTab.setTextColor(getResources().getColor(
                            R.color.red_text));
                    historyTab.setTextColor(getResources().getColor(
                            R.color.black_text));
                    rollOutTab.setTextColor(getResources().getColor(
                            R.color.black_text));
                    findViewById(R.id.hqb_pager_123)
                            .setBackgroundResource(R.color.red_text);
                    findViewById(R.id.hqb_pager_124)
                            .setBackgroundResource(R.color.gray_deliver);
                    findViewById(R.id.hqb_pager_125)
                            .setBackgroundResource(R.color.gray_deliver);

                }
                else if (index == 1)
                {
                    depositTab.setTextColor(getResources().getColor(
                            R.color.black_text));
                    historyTab.setTextColor(getResources().getColor(
                            R.color.red_text));
                    rollOutTab.setTextColor(getResources().getColor(
                            R.color.black_text));
                    findViewById(R.id.hqb_pager_123)
                            .setBackgroundResource(R.color.gray_deliver);
                    findViewById(R.id.hqb_pager_124)
                            .setBackgroundResource(R.color.red_text);
                    findViewById(R.id.hqb_pager_125)
                            .setBackgroundResource(R.color.gray_deliver);
                }
                else if (index == 2)
                {
                    depositTab.setTextColor(getResources().getColor(
                            R.color.black_text));
                    historyTab.setTextColor(getResources().getColor(
                            R.color.black_text));
                    rollOutTab.setTextColor(getResources().getColor(
                            R.color.red_text));
                    findViewById(R.id.hqb_pager_123)
                            .setBackgroundResource(R.color.gray_deliver);
                    findViewById(R.id.hqb_pager_124)
                            .setBackgroundResource(R.color.gray_deliver);
                    findViewById(R.id.hqb_pager_125)
                            .setBackgroundResource(R.color.red_text);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // Each tab tap sets the same colours as onPageSelected before it moves the pager, so the
        // highlight updates at once. Any change to the colour scheme has to be made both here and
        // in the page listener.
        switch (v.getId())
        {
            case R.id.huoqibao_pager_deposit:
                depositTab.setTextColor(getResources().getColor(
                        R.color.red_text));
                historyTab.setTextColor(getResources().getColor(
                        R.color.black_text));
                rollOutTab.setTextColor(getResources().getColor(
                        R.color.black_text));
                findViewById(R.id.hqb_pager_123).setBackgroundResource(
                        R.color.red_text);
                findViewById(R.id.hqb_pager_124).setBackgroundResource(
                        R.color.gray_deliver);
                findViewById(R.id.hqb_pager_125).setBackgroundResource(
                        R.color.gray_deliver);
                // Moving the pager also fires onPageSelected when the page actually changes, which
                // reapplies the same colours.
                pager.setCurrentItem(0);
                break;
            case R.id.huoqibao_pager_history:
                depositTab.setTextColor(getResources().getColor(
                        R.color.black_text));
                historyTab.setTextColor(getResources().getColor(R.color.red_text));
                rollOutTab.setTextColor(getResources().getColor(
                        R.color.black_text));
                findViewById(R.id.hqb_pager_123).setBackgroundResource(
                        R.color.gray_deliver);
                findViewById(R.id.hqb_pager_124).setBackgroundResource(
                        R.color.red_text);
                findViewById(R.id.hqb_pager_125).setBackgroundResource(
                        R.color.gray_deliver);
                pager.setCurrentItem(1);
                break;
            case R.id.huoqibao_rollout:
                depositTab.setTextColor(getResources().getColor(
                        R.color.black_text));
                historyTab.setTextColor(getResources().getColor(
                        R.color.black_text));
                rollOutTab.setTextColor(getResources().getColor(R.color.red_text));
                findViewById(R.id.hqb_pager_123).setBackgroundResource(
                        R.color.gray_deliver);
                findViewById(R.id.hqb_pager_124).setBackgroundResource(
                        R.color.gray_deliver);
                findViewById(R.id.hqb_pager_125).setBackgroundResource(
                        R.color.red_text);
                pager.setCurrentItem(2);
                break;
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_pager);
        initViews();
        setupData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back press finishes the activity; repeated key events go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
