/*
 * Shows one help answer from the "msg" extra as formatted text with tappable links. A blank answer
 * shows a fixed text instead. The back arrow in the title bar is the only control and closes the
 * screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;

/**
 * The answer to one help-centre question, opened from UIHelpOrder with the answer in the "msg"
 * extra. The server writes answers as simple HTML (paragraphs, line breaks, links); an empty answer
 * shows a "no answer yet" text.
 */
public class UIHelpCenterMessangeShow extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_center_message);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.help_center_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		TextView answer = (TextView) findViewById(R.id.help_center_answer);
		String msg = getIntent().getStringExtra("msg");
		// Blank counts as empty: "  " trims to "" and shows the no-answer text. A null is caught
		// by the first test, before trim runs.
		if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(msg.trim())) {
			answer.setText(R.string.help_center_no_answer);
		} else {
			// Html.fromHtml turns the markup into styled spans. Without LinkMovementMethod the
			// links would be shown but would not respond to taps.
			answer.setText(Html.fromHtml(msg.trim()));
			answer.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			finish();
		}
	}
}
