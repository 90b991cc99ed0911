/*
 * Shows a fixed list of sixteen bank names, which are hard-coded in onCreate and passed to
 * BankNameAdapter, under a title bar whose back button closes the screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.zyt.adptr.BankNameAdapter;

/**
 * 可用银行列表界面
 */
public class UIRzBanks extends Activity implements
		View.OnClickListener {

	private ListView listView;


	private BankNameAdapter bankAdapter;

	@Override
	public void onClick(View v) {
		// Only the back button is handled; clicks from other views are ignored.
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_banks);

		listView = (ListView) findViewById(R.id.rz_banks_listview);

		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText("可用银行");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// The list is fixed in code and is not loaded from the server.
		String[] mData = { "工商银行", "农业银行", "中国银行", "建设银行", "交通银行",
				"邮储银行", "招商银行", "光大银行", "中信银行", "华夏银行", "民生银行",
				"广发银行", "兴业银行", "北京银行", "平安银行", "浦发银行" };

		bankAdapter = new BankNameAdapter(this, mData, R.layout.rz_banks_item);

		listView.setAdapter(bankAdapter);



	}
}
