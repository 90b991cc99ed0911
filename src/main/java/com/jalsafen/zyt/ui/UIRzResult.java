/*
 * Shows the outcome of a credit-card authentication or limit raise, built entirely from intent
 * extras in initViews. The result appears either in a plain panel (rz_xykrz_three_lin2) with an
 * icon, a message and one button, or in a card panel (rz_xykrz_three_rel) with bank info plus a
 * status text or a pair of result texts. Each branch sets the flags isBackOnly, needClearStack,
 * canContinuePay and isFailed, which onClick and onKeyDown read later. The screen registers itself
 * as a secondary activity in ActivityStack, so closing with needClearStack set also finishes the
 * other registered secondary screens.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;

/**
 * 信用卡认证结果页面
 */
public class UIRzResult extends Activity implements View.OnClickListener {
	/**
	 * Set only in the success branches that have no card number; it makes the result_te2 tap just
	 * finish.
	 */
	private boolean isBackOnly = false;
	private boolean isGo = false;
	private String failReason;
	private String maskedCardNum = "";
	private String cardNum = "";
	private String cardType;
	/**
	 * When true, leaving through the back button, a key press or result_te2 first calls
	 * finishSecondaryActivities.
	 */
	private boolean needClearStack = false;
	/**
	 * Allows result_te2 to open UIRzXykTwo with the card number.
	 */
	private boolean canContinuePay = false;
	/**
	 * Set only in the failure branch; it turns the state button into a restart of the
	 * authentication flow.
	 */
	private boolean isFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration must happen before any close path runs, so that finishSecondaryActivities
		// also closes this screen.
		ActivityStack.getInstance().registerSecondary(this);
		setContentView(R.layout.rz_xykrz_three);

		initViews();
	}

	private RelativeLayout resultLayout;
	private LinearLayout bankInfoLayout;
	private TextView bankNameView;

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText("信用卡认证");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		resultLayout = (RelativeLayout) findViewById(R.id.rz_xykrz_three_rel);
		String creditStatus = getIntent().getStringExtra("creditStatus");
		String creditCheckInfo = getIntent().getStringExtra("creditCheckInfo");
		cardType = getIntent().getStringExtra("cardType");
		bankNameView = (TextView) findViewById(R.id.rz_xykrz_three_bankname);
		cardNum = getIntent().getStringExtra("cardNum");
		failReason = getIntent().getStringExtra("failReason");
		if (!TextUtils.isEmpty(maskedCardNum)) {
			cardNum.trim();
		}
		// The formatted number decides the layout in the success branches: an empty value shows
		// the plain panel, and any other value shows the card panel.
		maskedCardNum = CommonUtils.formatCardNumber(cardNum);
		bankInfoLayout = (LinearLayout) findViewById(R.id.rz_xykrz_three_lin6);

		// The key must match the sender's spelling "isgGO" exactly; when the extra is missing, the
		// creditStatus branches below are used.
		isGo = getIntent().getBooleanExtra("isgGO", false);
		if (isGo) {
			// In the isGo path creditStatus is ignored; only the device link flag and the card
			// number choose the layout.
			if ("IC_CARD".equals(AppContext.deviceLinkFlag)) {
				if (TextUtils.isEmpty(maskedCardNum)) {
					findViewById(R.id.rz_xykrz_three_rel).setVisibility(
							View.GONE);
					findViewById(R.id.rz_xykrz_three_lin2).setVisibility(
							View.VISIBLE);
					isBackOnly = true;

					findViewById(R.id.rz_xykrz_three_state_btn)
							.setOnClickListener(UIRzResult.this);
					needClearStack = true;
					((TextView) findViewById(R.id.rz_xykrz_three_state_btn))
							.setText("返回");
					((ImageView) findViewById(R.id.rz_xykrz_three_state_ima))
							.setImageResource(R.drawable.rz_success);

					((TextView) findViewById(R.id.rz_xykrz_three_state_msg))
							.setText("认证成功");
				} else {
					findViewById(R.id.rz_xykrz_three_rel).setVisibility(
							View.VISIBLE);
					findViewById(R.id.rz_xykrz_three_lin2).setVisibility(
							View.GONE);

					CommonUtils.showCardInfo(resultLayout, bankInfoLayout,
							bankNameView, cardType);
					((TextView) findViewById(R.id.rz_xykrz_three_banknum))
							.setText(maskedCardNum);

					// This card-panel branch uses the single state text and hides the lin7 result
					// pair; it registers no click listener on result_te2.
					canContinuePay = true;
					needClearStack = true;
					findViewById(R.id.rz_xykrz_three_state).setVisibility(
							View.VISIBLE);
					findViewById(R.id.rz_xykrz_three_lin7)
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.rz_xykrz_three_state))
							.setText("提额成功");
					((TextView) findViewById(R.id.rz_xykrz_three_state))
							.setTextColor(getResources().getColor(R.color.green));
				}
			} else {
				// Outside IC_CARD mode the lin7 pair is shown, and result_te2 becomes a clickable
				// continue link that onClick handles.
				findViewById(R.id.rz_xykrz_three_rel).setVisibility(
						View.VISIBLE);
				findViewById(R.id.rz_xykrz_three_lin2).setVisibility(View.GONE);
				needClearStack = true;
				((TextView) findViewById(R.id.rz_xykrz_three_banknum))
						.setText(maskedCardNum);

				findViewById(R.id.rz_xykrz_three_state)
						.setVisibility(View.GONE);

				findViewById(R.id.rz_xykrz_three_lin7).setVisibility(
						View.VISIBLE);

				CommonUtils.showCardInfo(resultLayout, bankInfoLayout,
						bankNameView, cardType);
				((TextView) findViewById(R.id.rz_xykrz_three_resut_te1))
						.setText("提额成功");
				((TextView) findViewById(R.id.rz_xykrz_three_resut_te1))
						.setTextColor(getResources().getColor(R.color.green));
				((TextView) findViewById(R.id.rz_xykrz_three_result_te2))
						.setText("点此继续提额");

				canContinuePay = true;

				((TextView) findViewById(R.id.rz_xykrz_three_result_te2))
						.setOnClickListener(UIRzResult.this);
				((TextView) findViewById(R.id.rz_xykrz_three_result_te2))
						.setTextColor(getResources().getColor(
								R.color.blue_light));
			}
		} else {
			// Only the exact strings SUCC and VALLIDATING are recognised; any other value,
			// including a missing extra, falls to the failure branch.
			if ("SUCC".equals(creditStatus)) {
				if (TextUtils.isEmpty(maskedCardNum)) {
					findViewById(R.id.rz_xykrz_three_rel).setVisibility(
							View.GONE);
					findViewById(R.id.rz_xykrz_three_lin2).setVisibility(
							View.VISIBLE);
					isBackOnly = true;

					findViewById(R.id.rz_xykrz_three_state_btn)
							.setOnClickListener(UIRzResult.this);
					((TextView) findViewById(R.id.rz_xykrz_three_state_btn))
							.setText("返回");

					needClearStack = true;
					((ImageView) findViewById(R.id.rz_xykrz_three_state_ima))
							.setImageResource(R.drawable.rz_success);

					((TextView) findViewById(R.id.rz_xykrz_three_state_msg))
							.setText("认证成功");
				} else {
					findViewById(R.id.rz_xykrz_three_rel).setVisibility(
							View.VISIBLE);
					findViewById(R.id.rz_xykrz_three_lin2).setVisibility(
							View.GONE);

					CommonUtils.showCardInfo(resultLayout, bankInfoLayout,
							bankNameView, cardType);
					((TextView) findViewById(R.id.rz_xykrz_three_banknum))
							.setText(maskedCardNum);

					// Of the four creditCheckInfo cases, only FIRST and the final else set
					// canContinuePay and attach a listener to result_te2. SUCC and AUTHING show a
					// status text only.
					if ("SUCC".equals(creditCheckInfo)) {
						findViewById(R.id.rz_xykrz_three_state).setVisibility(
								View.VISIBLE);
						findViewById(R.id.rz_xykrz_three_lin7).setVisibility(
								View.GONE);
						CommonUtils.showCardInfo(resultLayout,
								bankInfoLayout, bankNameView, cardType);
						((TextView) findViewById(R.id.rz_xykrz_three_state))
								.setText("提额成功");
						((TextView) findViewById(R.id.rz_xykrz_three_result_te2))
								.setTextColor(getResources().getColor(
										R.color.green));

						needClearStack = true;
					} else if ("AUTHING".equals(creditCheckInfo)) {
						findViewById(R.id.rz_xykrz_three_state).setVisibility(
								View.VISIBLE);
						findViewById(R.id.rz_xykrz_three_lin7).setVisibility(
								View.GONE);
						((TextView) findViewById(R.id.rz_xykrz_three_state))
								.setText("提额审核中");

						CommonUtils.showCardInfo(resultLayout,
								bankInfoLayout, bankNameView, cardType);

						needClearStack = true;
					} else if ("FIRST".equals(creditCheckInfo)) {
						findViewById(R.id.rz_xykrz_three_state)
								.setVisibility(View.GONE);
						findViewById(R.id.rz_xykrz_three_lin7).setVisibility(
								View.VISIBLE);
						((TextView) findViewById(R.id.rz_xykrz_three_resut_te1))
								.setText("提额成功");
						((TextView) findViewById(R.id.rz_xykrz_three_resut_te1))
								.setTextColor(getResources().getColor(
										R.color.green));

						CommonUtils.showCardInfo(resultLayout, bankInfoLayout,
								bankNameView, cardType);

						((TextView) findViewById(R.id.rz_xykrz_three_result_te2))
								.setText("点此继续提额");

						canContinuePay = true;

						((TextView) findViewById(R.id.rz_xykrz_three_result_te2))
								.setOnClickListener(UIRzResult.this);
						((TextView) findViewById(R.id.rz_xykrz_three_result_te2))
								.setTextColor(getResources().getColor(
										R.color.blue_light));
					} else {
						findViewById(R.id.rz_xykrz_three_state)
								.setVisibility(View.GONE);
						findViewById(R.id.rz_xykrz_three_lin7).setVisibility(
								View.VISIBLE);

						((TextView) findViewById(R.id.rz_xykrz_three_resut_te1))
								.setText("审核不通过");
						((TextView) findViewById(R.id.rz_xykrz_three_resut_te1))
								.setTextColor(getResources().getColor(
										R.color.green));

						((TextView) findViewById(R.id.rz_xykrz_three_result_te2))
								.setText("点此重新提额");

						canContinuePay = true;

						((TextView) findViewById(R.id.rz_xykrz_three_result_te2))
								.setOnClickListener(UIRzResult.this);
						((TextView) findViewById(R.id.rz_xykrz_three_result_te2))
								.setTextColor(getResources().getColor(
										R.color.blue_light));
					}
				}
			} else if ("VALLIDATING".equals(creditStatus)) {
				// The in-progress state uses the plain panel with a back button; isFailed stays
				// false, so the button only finishes.
				findViewById(R.id.rz_xykrz_three_rel).setVisibility(View.GONE);
				findViewById(R.id.rz_xykrz_three_lin2)
						.setVisibility(View.VISIBLE);

				((ImageView) findViewById(R.id.rz_xykrz_three_state_ima))
						.setImageResource(R.drawable.rz_fail);

				((TextView) findViewById(R.id.rz_xykrz_three_state_msg))
						.setText("认证中");

				needClearStack = true;

				findViewById(R.id.rz_xykrz_three_state_btn).setOnClickListener(
						UIRzResult.this);
				((TextView) findViewById(R.id.rz_xykrz_three_state_btn))
						.setText("返回");
			} else {
				findViewById(R.id.rz_xykrz_three_rel).setVisibility(View.GONE);
				findViewById(R.id.rz_xykrz_three_lin2)
						.setVisibility(View.VISIBLE);

				((ImageView) findViewById(R.id.rz_xykrz_three_state_ima))
						.setImageResource(R.drawable.rz_fail);
				// With isFailed set, a tap on the state button opens UIRzXykOne when a description
				// is available.
				isFailed = true;

				// An empty or missing failReason falls back to the default failure text.
				if (TextUtils.isEmpty(failReason)) {
					((TextView) findViewById(R.id.rz_xykrz_three_state_msg))
							.setText("认证失败");
				} else {
					((TextView) findViewById(R.id.rz_xykrz_three_state_msg))
							.setText(failReason);
				}

				findViewById(R.id.rz_xykrz_three_state_btn).setOnClickListener(
						UIRzResult.this);
				((TextView) findViewById(R.id.rz_xykrz_three_state_btn))
						.setText("重新认证");
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
			if (needClearStack) {
				ActivityStack.getInstance().finishSecondaryActivities();
			}
			finish();
			break;
		case R.id.rz_xykrz_three_state_btn: // 返回 or 再次认证
			// The restart needs AppContext.creditAuthDescription; without it the screen simply
			// closes. In both cases this screen finishes.
			if (isFailed) {
				if (!TextUtils.isEmpty(AppContext.creditAuthDescription)) {
					Intent intent = new Intent(UIRzResult.this,
							UIRzXykOne.class);
					intent.putExtra("describe", AppContext.creditAuthDescription);
					startActivity(intent);
				}
				finish();
			} else {
				finish();
			}
			break;
		case R.id.rz_xykrz_three_state:// 点击继续提额
			Intent bundle = new Intent(UIRzResult.this, UIRzXykTwo.class);
			bundle.putExtra("pan", maskedCardNum);
			startActivity(bundle);
			finish();
			break;
		case R.id.rz_xykrz_three_result_te2: // 继续提额
			// The stack is cleared before the flags are checked, so a tap with needClearStack set
			// closes the secondary screens even when canContinuePay is false.
			if (needClearStack) {
				ActivityStack.getInstance().finishSecondaryActivities();
			}
			if (isBackOnly) {
				finish();
			} else {
				if (canContinuePay) {
					Intent intent2 = new Intent(UIRzResult.this,
							UIRzXykTwo.class);
					// This passes the unformatted cardNum as "pan", while the state-text case
					// passes the masked number.
					intent2.putExtra("pan", cardNum);
					startActivity(intent2);
					finish();
				}
			}
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not only Back, finishes the screen here, clearing the secondary stack first
		// when the flag is set; the event is still handed to the superclass.
		if (needClearStack) {
			ActivityStack.getInstance().finishSecondaryActivities();
		}
		finish();
		return super.onKeyDown(keyCode, event);
	}
}
