/*
 * Shows the text of a push message and closes on either of its two buttons. Both the first intent
 * and any later one delivered to the running instance go through showMessage, so the view always
 * holds the latest push.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

/**
 * 推送消息: shows the message that the push service delivered (PushBroadCastReceiver passes its
 * body as the "push" extra). "知道了" and the back arrow close it.
 */
public class UIPushMsg extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_msg);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.push_msg_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.push_msg_ok).setOnClickListener(this);
		showMessage(getIntent().getStringExtra("push"));
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer push. onNewIntent only runs when
		// Android reuses the open instance instead of creating a new one.
		setIntent(intent);
		showMessage(intent.getStringExtra("push"));
	}

	/**
	 * Null or empty text shows the empty-message placeholder.
	 */
	private void showMessage(String msg) {
		((TextView) findViewById(R.id.push_msg_content))
				.setText(TextUtils.isEmpty(msg) ? getString(R.string.push_msg_empty) : msg);
	}

	@Override
	public void onClick(View v) {
		// Both registered views, the back arrow and the OK button, just close the screen.
		finish();
	}
}
