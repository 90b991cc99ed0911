/*
 * Shows a notice about how well the phone's model works with the card device. Build.MODEL is
 * looked up in AppContext.supportList: if it is absent, the tip shows a formatted string naming
 * the model. If it is present and also in AppContext.supportLowList, the tip shows tipText with a
 * clickable link that opens UIWebShow. Otherwise the tip is hidden. The checkbox stores the
 * opposite of its checked state through AppContext.setShowMe11Knows, the confirm button closes the
 * screen, and the back key is swallowed.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UIWebShow;

/**
 * ME11 机型使用告知
 * 
 */
public class ME11Knows extends Activity implements View.OnClickListener {

	private String deviceModel = Build.MODEL;
	private TextView tipView;
	/**
	 * Field initializers run in order, so deviceModel is already set when this text is built.
	 */
	private String tipText = "经过大数据筛选，您的机型" + deviceModel + "刷卡成功率较低，会给您的使用带来不便，建议更换手机使用。推荐手机列表，请点击这里。";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.me11_know_sure:
			finish();
			break;
		}
	}

	private SpannableString buildTipSpan() {
		android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ME11Knows.this, UIWebShow.class);
				intent.putExtra("type", "Me11Knows");
				startActivity(intent);
			}
		};
		SpannableString sStr = new SpannableString(tipText);
		// The span runs from length-3 to length-1, so it covers the two characters just before the
		// final "。". In tipText these are "这里".
		int start = sStr.length() - 3;
		int end = sStr.length() - 1;
		sStr.setSpan(new ClickableListenerSpan(onClickListener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sStr;
	}

	/**
	 * 判断当前机型是否属于低成功率
	 */
	private boolean isListedModel(String deviceModel) {
		if (!TextUtils.isEmpty(deviceModel)) {
			for (String modelStr : AppContext.supportLowList) {
				// Tabs are stripped from supportLowList entries before the exact match;
				// supportList entries in findListedModel are compared as they are.
				String modelLow = modelStr.replaceAll("\t", "");
				if (deviceModel.equals(modelLow)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the model when it matches a supportList entry exactly, or null otherwise, including
	 * for an empty model.
	 */
	private String findListedModel(String deviceModel) {
		if (!TextUtils.isEmpty(deviceModel)) {
			for (String modelStr : AppContext.supportList) {
				if (deviceModel.equals(modelStr)) {
					return deviceModel;
				}
			}
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Returning true consumes the back key, so only the confirm button closes this notice.
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me11_knows);
		// 初始化头部
		findViewById(R.id.main_head_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.me11_know_title);
		findViewById(R.id.me11_know_sure).setOnClickListener(this);
		tipView = (TextView) findViewById(R.id.me11_tip_0);
		((CheckBox) findViewById(R.id.me11_cbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box stores false and unchecking it stores true.
				AppContext.setShowMe11Knows(ME11Knows.this, !isChecked);
			}
		});
		// A null result from findListedModel counts as empty, so an unlisted model takes this
		// first branch.
		if (TextUtils.isEmpty(findListedModel(deviceModel))) {
			((TextView) findViewById(R.id.me11_tip_0)).setText(getString(R.string.me11_know_t00, deviceModel));
		} else if (isListedModel(deviceModel)) {
			tipView.setText(buildTipSpan());
			// 设置超链接可点击
			tipView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			findViewById(R.id.me11_tip_0).setVisibility(View.GONE);
		}
	}
}
