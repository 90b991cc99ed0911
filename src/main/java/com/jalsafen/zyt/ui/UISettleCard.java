/*
 * Shows the customer's settlement cards in a pull-to-refresh list. loadCards runs on create and on
 * each refresh, posting the customer number on a worker thread. It sends 804 with the parsed
 * result or 32 with a WSError, and the main-thread handler applies either to the shared list and
 * adapter.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.SettleCardResult;
import com.jalsafen.utils.client.bean.SettleCardVO;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.SettleCardAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UISettleCard extends Activity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {
	
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private SettleCardAdapter adapter;
	/**
	 * The adapter keeps this same list instance, so the handler clears and refills it instead of
	 * assigning a new list.
	 */
	private List<SettleCardVO> cardList = new ArrayList<>();

	private boolean isRequesting = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply stops the refresh spinner, whether it is a success or an error.
			isRequesting = false;
			CommonUtils.dismissLoading();
			refreshLayout.setRefreshing(false);
			switch (msg.what) {
				case 804:{
					//成功
							SettleCardResult result = (SettleCardResult) msg.obj;
							cardList.clear();
							cardList.addAll(result.cardList);
							adapter.notifyDataSetChanged();
							break;
						}

				case 32:{
						WSError error = (WSError)msg.obj;
						// Error 805 goes to MessageSender.handleError and returns. Other errors go
						// to handleWSError, and a toast with the error message appears only when
						// that returns false.
						if(error.getErrCode() == 805){
							MessageSender.handleError(UISettleCard.this,error);
							return;
						}
						if (!CommonUtils.handleWSError(UISettleCard.this, error)) {
							CommonUtils.showToast(UISettleCard.this, error.getMessage());
						}
	                    break;
	            }
			}
		}
	};

	private void loadCards(){
		//检查网络
		if(!CommonUtils.isNetworkAvailable(UISettleCard.this)){
			// The number 24 is appended to the text, so the toast reads the no-connection string
			// followed by "24".
			CommonUtils.showToast(UISettleCard.this,getString(R.string.no_net_conn) + 24);
			// No handler message will arrive on this path, so the spinner started by the swipe is
			// stopped here.
			refreshLayout.setRefreshing(false);
			return;
		}
		//检查重复提交
		if(isRequesting){
			return;
		}
		//开始提交
		CommonUtils.showLoading(UISettleCard.this);
		isRequesting = true;
		new Thread(){
			public void run(){
				try{
					String url = "https://api.vendor.example/customerapp/settle/getsettleaccountinfolist";
					Map<String,String> params = new HashMap<>();
					params.put("customerNo", AppContext.getCompanyName());
					String response = HttpUtil.post(params,AppContext.getLastLinkKey(),url);
					SettleCardResult result =JsonResponseParser.parseSettleCards(response);
					MessageSender.send(handler, 804, result);
				}catch(WSError error){
					MessageSender.send(handler, 32, error );
				}catch(Exception e){
					AppLog.log("final err,",e);
					// Failures that are not a WSError are wrapped as WSError(35), so the handler
					// only ever deals with one error type.
					MessageSender.send(handler,32, new WSError(35));
				}
			}
		}.start();

	}



	/**
	 * 初始化组件
	 */
	private void initViews(){
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.sd_settle_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_004);//获得刷新对象
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);
		//数据绑定
		adapter = new SettleCardAdapter(this,cardList,R.layout.settle_card_listitem);
		listView = (ListView) findViewById(R.id.settle_card_list_listview);
		listView.setAdapter(adapter);


	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.main_head_back:
				this.finish();
				break;
			default:
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settle_card_main);
		initViews();
		// Runs after initViews because the handler needs refreshLayout and adapter to be set.
		loadCards();
	}

	@Override
	public void onRefresh() {
		loadCards();
	}

}
