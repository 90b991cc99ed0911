/*
 * Shows supported banks in two grids, built from a fixed table of codes and names: the first five
 * entries are shown as recommended and the rest as others. initViews builds both adapters over
 * lists the activity owns. loadBanks then refills those same lists in place and notifies the
 * adapters, so initViews must run first.
 */
package com.jalsafen.zyt.ui.creditrz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.response.RzSupportBankBean;

import java.util.ArrayList;
import java.util.List;

public class UIRzSupportBank extends Activity implements OnClickListener{
	private GridView recommendGrid;
	private GridView otherGrid;
	
	private SupportBankAdapter recommendAdapter;
	private SupportBankAdapter otherAdapter;
	
	private List<RzSupportBankBean.BankInfo> recommendBanks = new ArrayList<RzSupportBankBean.BankInfo>();
	private List<RzSupportBankBean.BankInfo> otherBanks = new ArrayList<RzSupportBankBean.BankInfo>();
	
	// 前5家为推荐银行
	private String[] bankCodes = new String[] { "CMB", 				"PAB", 		"CCB", 		"CEB", 			"BCM", 			"ICBC", 			"ABC",			"CNCB",		"BOC",			"SCBL",				"CIB", 			"PSBC",			"CGB",	  	 "SPDB"};
	private String[] bankNames = new String[] { "招商银行", 		"平安银行", 	"建设银行", 	"光大银行", 		"交通银行", 	"工商银行", 		"农业银行",		"中信银行",	"中国银行", 	"民生银行",			"兴业银行", 	"邮储银行",		"广发银行",	"浦发银行"};
	
	
	/**
	 * 获取支持银行
	 */
	private void loadBanks(){
		int i = 0;
		List<RzSupportBankBean.BankInfo> lit = new ArrayList<RzSupportBankBean.BankInfo>();
		// i walks bankNames in step with the codes, so each entry takes the name at the same
		// index.
		for(String one : bankCodes){
			RzSupportBankBean.BankInfo bean = new RzSupportBankBean.BankInfo();
			bean.bankCode = one;
			bean.bankName = bankNames[i];
			lit.add(bean);
			i++;
		}
		recommendBanks.clear();
		// subList(0, 5) takes indices 0 to 4, and subList(5, size) gives the other nine of the
		// fourteen. Copying with addAll keeps the adapters pointing at the same list objects.
		recommendBanks.addAll(lit.subList(0, 5));
		otherBanks.clear();
		otherBanks.addAll(lit.subList(5, lit.size()));
		otherAdapter.notifyDataSetChanged();
		recommendAdapter.notifyDataSetChanged();
	}

	private void initViews(){
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.rz_my_limit_credit_rz_support_bank));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		recommendGrid = (GridView) findViewById(R.id.gv_recommend_bank);
		otherGrid = (GridView) findViewById(R.id.gv_other_bank);
		
		recommendAdapter = new SupportBankAdapter(this, recommendBanks);
		otherAdapter = new SupportBankAdapter(this, otherBanks);
		
		recommendGrid.setAdapter(recommendAdapter);
		otherGrid.setAdapter(otherAdapter);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_head_back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_support_bank);
		initViews();
		loadBanks();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
