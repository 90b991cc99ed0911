/*
 * Shows the failure reason passed in the "reason" intent extra. Either the return button or the
 * header back button closes the screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

/**
 * 转出失败页面
 */
public class UIHqbRollOutFail extends Activity implements View.OnClickListener {
    
    /**
     * Always replaced in onCreate before initViews reads it; it becomes null when the extra is
     * absent.
     */
    private String reason = "  "; // 失败原因
    
    public void initViews() {
        findViewById(R.id.hqb_rollout_fail_callback).setOnClickListener(this);
        ((TextView) findViewById(R.id.hqb_rollout_fail_reason)).setText(reason);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_rollout_result);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hqb_rollout_fail_callback:
            case R.id.main_head_back:
                this.finish();
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_rollout_fail);
        // Must be read before initViews, which copies it into the reason TextView only once.
        reason = getIntent().getStringExtra("reason");
        initViews();
    }
    
}
