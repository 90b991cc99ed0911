/*
 * Shows the welcome layout and waits for its start button. The button opens UIIntroduction and
 * finishes this screen; no other view reacts.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalsafen.app.ActivityStack;
import com.jalsafen.ttfzf.R;

/**
 * The first screen of a fresh install (UIAppStart opens it while AppContext.isFirstUse()):
 * the app's logo and a "start" button that leads to the introduction pages. UIIntroduction
 * clears the first-use flag when its last page opens the login screen, so the app shows this
 * screen until the user has gone through the introduction once.
 */
public class UIFirstUse extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_use);
		ActivityStack.getInstance().register(this);
		findViewById(R.id.first_use_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.first_use_start) {
			startActivity(new Intent(this, UIIntroduction.class));
			// Finishing keeps the welcome screen out of the back stack under the introduction.
			finish();
		}
	}
}
