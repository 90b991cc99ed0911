/*
 * Searches questions by keyword and shows them in a list that requests ten at a time. initList
 * builds the adapter over the shared questions list, enables load-more only and starts a load.
 * onLoadMore then asks loadQuestionsAsync for the first page, or for the page after the last
 * loaded qId. The worker thread calls fetchQuestions and posts the result to the handler from
 * createHandler, as 832 with the operation in arg1 or as 32 with a WSError. On the main thread,
 * refreshQuestions merges the results and the footer is updated. search clears the list and starts
 * over, and both the back button and the back key return to UINavi in merchant mode.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.QuestionVO;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.QuestionAdapter;
import com.jalsafen.zyt.device.ScreenType;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIDroider extends Activity implements View.OnClickListener, AutoRefreshListView.RefreshListener{
	
	// key words
	private EditText keywordEdit;
	
	// 问题列表
	private AutoRefreshListView listView;
	// 问题列表adapter
	private QuestionAdapter adapter;
	// 问题列表数据
	private List<QuestionVO> questions = new ArrayList<QuestionVO>();
	// 回调
	private Handler handler;
	// 正在加载标志
	private boolean isLoading = false;
	
	
	/**
	 * 请求返回后, 刷新问题列表数据
	 * 
	 * @param data 通知消息所带的数据
	 * @param operation 操作标识
	 * @return 本次返回的问题条数
	 */
	@SuppressWarnings("unchecked")
	private int refreshQuestions(Object data, int operation) {
		// Codes 257 and 258 replace the whole list, and 259 appends only questions whose qId is
		// not already present; an empty reply leaves the list unchanged and returns 0. The return
		// value is the number received, not the number added: ten received with three duplicates
		// adds seven but returns 10.
		List<QuestionVO> baiduQuestions = (List<QuestionVO>) data;
		boolean isFound = false;
		int length = 0;
		
		if (!baiduQuestions.isEmpty()) {
			length = baiduQuestions.size();
			
			switch (operation) {
			case 257:
			case 258:
				questions.clear();
				questions.addAll(baiduQuestions);
				break;
			case 259:
				// 追加，跳过已有的问题
				if (questions.size() > 0) {
					for (QuestionVO q : baiduQuestions) {
						// 已存在本地数据
						isFound = false;
						for (QuestionVO e : questions) {
							if (e.qId.equals(q.qId)) {
								isFound = true;
								break;
							}
						}
						if (!isFound) {
							questions.add(q);
						}
					}
				} else {
					// 本地为空，全部添加
					questions.addAll(baiduQuestions);
				}
			}
		}
		return length;
	}
	
	
	/**
	 * The Handler is created from initList on the main thread, so handleMessage runs there and may
	 * touch views and questions directly.
	 */
	private Handler createHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int listTag) {
		return new Handler() {
			public void handleMessage(Message msg) {
				CommonUtils.dismissProgress();
				// Cleared for every message, so the next onLoadMore can start a request.
				isLoading = false;
				
				// 832: 加载成功, 32: 请求出错
				if (msg.what == 832) {
					int size = refreshQuestions(msg.obj, msg.arg1);
					adapter.notifyDataSetChanged();
					// The received count drives the footer state, and -1 is passed on errors.
					listView.setFooterState(size);
					lv.finishRefreshWithTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				} else if (msg.what == 32) {
					listView.setFooterState(-1);
					WSError wsError = (WSError) msg.obj;
					// Code 833 goes to MessageSender.handleWSError; other errors are toasted only
					// when CommonUtils.handleError returns false.
					if (wsError.getErrCode() == 833) {
						MessageSender.handleWSError(UIDroider.this, wsError);
					} else {
						if (!CommonUtils.handleError(UIDroider.this, wsError))
							CommonUtils
									.showToast(UIDroider.this, wsError.getMessage());
					}
				}
				lv.finishRefresh();
			}
		};
	}
	
	
	private List<QuestionVO> fetchQuestions(String qid) throws WSError {
		
		// Runs on the worker thread; when the device is offline, it throws WSError(36), which the
		// caller posts to the handler as a 32 message.
		if (!CommonUtils.isNetworkAvailable(UIDroider.this)) {
			throw new WSError(36);
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("word", keywordEdit.getText().toString().trim());
		// Page size 10, matching setTotalCount(10) in initList.
		params.put("length", String.valueOf(10));
		// "-1" marks the first page, so no qId is sent; otherwise the qId from onLoadMore, that of
		// the last loaded question, is sent.
		if(!"-1".equals(qid)){
			params.put("qId", qid);
		}
		
		String response = HttpUtil.post(params, AppContext.getLastLinkKey(), "https://service.pay.example/customerapp/user/getquestion");
		return JsonResponseParser.parseQuestions(response).qstnList;
	}
	
	
	private void loadQuestionsAsync(final String qid,final Handler target, final int operation) {
			// Only one load runs at a time; isLoading is cleared in the handler when the result
			// arrives.
			if (isLoading) {
				return;
			}
			isLoading = true;
			new Thread() {
				public void run() {
					if (operation == 258
							|| operation == 259
							|| operation == 257) {
						try {
							MessageSender.sendMessage(target,
									832, 
									operation, 
									fetchQuestions(qid));
						} catch (WSError e) {
							MessageSender.sendMessage(target,
									32, operation,
									e);
						} catch (Exception e) {
							AppLog.logError("final err,", e);
							MessageSender.sendMessage(target,
									32, operation,
									new WSError(35));
						}
					}
				};
			}.start();
	}
	
	
	private void initView(){
		
		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(R.string.sc_online_service);
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		findViewById(R.id.send_key_001).setOnClickListener(this);
		keywordEdit = (EditText) findViewById(R.id.key_words_et);
	}
	
	private void initList(){
		adapter = new QuestionAdapter(this, questions, R.layout.droider_listitem);
		listView = (AutoRefreshListView) findViewById(R.id.droider_listview);
		// Pull-to-refresh is off, so onRefresh is left empty and paging comes only from load-more.
		listView.setPullRefreshEnabled(false);
		listView.setLoadMoreEnabled(true);
		listView.setAdapter(adapter);
		listView.setRefreshListener(this);
		listView.setTotalCount(10);
		handler = createHandler(listView, adapter, 10);
		if (questions.isEmpty()) {
			listView.startLoadMore(true);
		}
	}
	
	private void search(){
		// A blank keyword only shows a hint. Otherwise the list is cleared first, so the next
		// onLoadMore takes the first-page branch, and the adapter is notified so the old rows
		// disappear at once.
		if("".equals(keywordEdit.getText().toString().trim())){
			CommonUtils.showToast(UIDroider.this, getString(R.string.os_btn_input_hint));
		} else {
			CommonUtils.showProgress(UIDroider.this);
			questions.clear();
			adapter.notifyDataSetChanged();
			listView.startLoadMore(true);
		}
	}
	
	/*
	*****************************************************************
	*****************************生命周期*******************************
	*****************************************************************
	*/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.droider_ui);
		initView();
		initList();
	}
	
	/*
	*****************************************************************
	*****************************事件监听*******************************
	*****************************************************************
	*/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_key_001:
			search();
			break;
		case R.id.main_head_back:
			AppContext.deviceKind = ScreenType.MERCHANT;
			startActivity(new Intent(UIDroider.this,UINavi.class));
			finish();
			break;
		default:
			break;

		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles the hardware back key the same way as the header back button and returns true,
		// so the default handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppContext.deviceKind = ScreenType.MERCHANT;
			startActivity(new Intent(UIDroider.this,UINavi.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onRefresh() {
	}


	@Override
	public void onLoadMore() {
		// An empty list means a first-page load (258) with "-1"; otherwise loading continues after
		// the last question's qId (259).
		if (questions.isEmpty()) {
			// 首次加载
			loadQuestionsAsync("-1", handler, 258);
		} else {
			loadQuestionsAsync(questions.get(questions.size() - 1).qId, handler, 259);
		}
	}
}
