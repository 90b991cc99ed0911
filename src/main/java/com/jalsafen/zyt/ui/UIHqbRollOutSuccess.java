/*
 * Shows the arrival time from the "accountTime" extra after a successful roll-out, after a
 * string-resource prefix. Either the return button or the header back button closes the screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

/**
 * 转出成功页面
 */
public class UIHqbRollOutSuccess extends Activity implements View.OnClickListener {

    private String accountTime;

    public void initViews() {
        findViewById(R.id.hqb_rollout_success_callback).setOnClickListener(this);
        ((TextView) findViewById(R.id.hqb_rollout_accountTime)).setText(getString(R.string.hqb_rolloutsc_text) + accountTime);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollout_result);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons only finish this screen. The roll-out form finished itself before starting
        // this one.
        switch (v.getId()) {
            case R.id.hqb_rollout_success_callback:
            case R.id.main_head_back:
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_rollout_successl);
        // Read before initViews, because initViews builds the label text from it only once.
        accountTime = getIntent().getStringExtra("accountTime");
        initViews();
    }

}
