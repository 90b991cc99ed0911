/*
 * Displays the settlement message group of a message center. Messages are fetched from a server,
 * written into the local "jiesuan" table, then read back and shown 20 at a time in a
 * pull-to-refresh list. Network calls run on AppContext.ioExecutor and post their parsed results
 * to the main-thread handler by message code. There, handleResponse, onQueryResult and
 * onClearResult update the table and the views. onResume and onRefresh fetch, onLoadMore pages
 * through the stored list, and the header's right text clears the group on both server and device
 * after a confirmation dialog.
 */
package com.jalsafen.zyt.ui.msgcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.MsgCenterGroupUnreadBean;
import com.jalsafen.utils.client.bean.MsgCenterListVO;
import com.jalsafen.utils.client.bean.MsgCenterTiXingBean;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.FinanceMsgAdapter;
import com.jalsafen.zyt.component.ActivityHelper;
import com.jalsafen.zyt.db.MsgCenterDao;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.widget.AutoRefreshListView;
import com.jalsafen.zyt.widget.MsgCenterDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 消息中心-结算消息
 * */
public class UIMsgCenterJieSuan extends Activity implements
		View.OnClickListener, AutoRefreshListView.RefreshListener {

	private AutoRefreshListView listView;
	private FinanceMsgAdapter adapter;
	private MsgCenterDao dbHelper;
	private LinearLayout emptyLayout;
	private TextView emptyText;
	/**
	 * Every row of the table as last read by loadLocalData; onLoadMore and showPageCount measure
	 * paging against its size.
	 */
	private List<MsgCenterListVO> allMessages;
	/**
	 * Read from the "isNotification" intent extra on each resume; when set, leaving the screen
	 * opens UINavi before finishing.
	 */
	private boolean fromNotification;
	/**
	 * Reused by mergeAndSort for every incoming batch, so its contents last only until the next
	 * server result.
	 */
	private List<MsgCenterListVO> sortedMessages = new ArrayList<>();
	/**
	 * The list the adapter is built on: loadLocalData refills it with the first page and
	 * onLoadMore appends later pages.
	 */
	private List<MsgCenterListVO> shownMessages = new ArrayList<>();
	/**
	 * Number of 20-item pages already in shownMessages; loadLocalData resets it to 1 and
	 * onLoadMore advances it after appending.
	 */
	private int pageIndex = 0;
	private MsgCenterDialog clearDialog = null;
	/**
	 * Set by fetchMessages to 1 for a pull refresh or 0 for a plain load, and carried back in arg1
	 * so the handler takes the matching path.
	 */
	int refreshMode = -1;


	/**
	 * Built with the no-argument constructor when the activity is created, so it runs on the main
	 * thread and may touch views; background tasks reach the UI only through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message paramMessage) {
			switch (paramMessage.what) {
			// result of marking the group as read
			case 290: {
				MsgCenterGroupUnreadBean localList = (MsgCenterGroupUnreadBean) paramMessage.obj;
				// A null result or one with an empty code is ignored without logging.
				if (localList != null&&!TextUtils.isEmpty(localList.code)) {
					// "0000" is the only code treated as success here and in the other result
					// handlers.
					if (TextUtils.equals(localList.code, "0000")) {
						AppLog.debug("msg center read js success");
					} else if (!TextUtils.isEmpty(localList.msg)) {
						AppLog.error("msg center read js fail"
								+ localList.msg);
					} else {
						AppLog.error("msg center read js fail");
					}
				}
				break;
			}
			// result of the message query
			case 291: {
				CommonUtils.dismissProgress();
				MsgCenterTiXingBean localMsgCenterTiXingBean = (MsgCenterTiXingBean) paramMessage.obj;
				int refreshMode = paramMessage.arg1;
				handleResponse(localMsgCenterTiXingBean, refreshMode);
				break;
			}
			// query request failed
			case 292:
				CommonUtils.dismissProgress();
				// Only a pull refresh has an open list header to close; a plain load shows just
				// the progress dialog, which is already dismissed above.
				if (1 == paramMessage.arg1) {
					listView.setHeaderTime(getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
					listView.finishRefresh();
				}
				CommonUtils.showToast(UIMsgCenterJieSuan.this,getResources().getString(R.string.error_final_server));
				break;
			// result of clearing the messages
			case 293: {
				CommonUtils.dismissProgress();
				MsgCenterGroupUnreadBean localList = (MsgCenterGroupUnreadBean) paramMessage.obj;
				onClearResult(localList);
				break;
			}
			// clear request failed
			case 294:
				CommonUtils.dismissProgress();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Asks the server to mark the TTF_JS group read. The outcome is only logged through message
	 * 290, and nothing on screen changes. Without a network the method returns before building the
	 * request.
	 */
	private void queryUnreadGroup() {
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showNoNetwork(this);
			return;
		}
		try {
			if (TextUtils.isEmpty(AppContext.getCompanyName())) {
				CommonUtils.showToast(this, "用户编号为空");
			} else {
				AppLog.debug("CustomerNo" + AppContext.getCompanyName());
				final String loginKey = AppContext.getLkValue();
				if (TextUtils.isEmpty(loginKey)) {
					CommonUtils.showToast(this, "校验数据失败");
					return;
				}
				final Map<String, String> params = new HashMap<>();
				params.put("user_no", AppContext.getCompanyName());
				params.put("app", "TTF");
				params.put("loginKey", loginKey);
				params.put("msg_group", "TTF_JS");
				// HttpUtil.post blocks, so the request runs on the IO executor and its parsed
				// result returns to the main thread through the handler.
				AppContext.ioExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							String str = HttpUtil
									.post(params,
											loginKey,
											"https://api.msgcenter.example/customerapp/mc/readGroup");
							AppLog.debug("msg center read js rev" + str);
							MsgCenterGroupUnreadBean localList = JsonResponseParser
									.parseGroupUnread(str);
							MessageSender.send(handler,
									290, localList);

						} catch (WSError e) {
							AppLog.error("msg center read js exception" + e);
							MessageSender
									.send(handler, 32, e);
						}
					}
				});
			}
		} catch (Exception e) {
			AppLog.error("msg center read js exception" + e);
		}

	}
	/**
	 * paramBoolean picks the refresh mode. beginMsgId is used only when the max-id database query
	 * throws. Otherwise begin_msg_id is the highest stored id, or 0 for an empty table. For
	 * example, a stored max id of 57 sends "57", and an empty table sends "0".
	 */
	private void fetchMessages(boolean paramBoolean, int beginMsgId) {
		int localMsgIndexId = 0;
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showNoNetwork(this);
			return;
		}
		// query max id first
		try {
			List<MsgCenterListVO> msgIndexList = dbHelper
					.queryMaxIdRecords("jiesuan");
			if (msgIndexList != null && msgIndexList.size() > 0) {
				AppLog.debug("query max id" + msgIndexList.get(0).id);
				localMsgIndexId = msgIndexList.get(0).id;
			}
		} catch (Exception e) {
			AppLog.error("query js data exception" + e);
			localMsgIndexId = beginMsgId;
		}
		if (TextUtils.isEmpty(AppContext.getCompanyName())) {
			CommonUtils.showToast(this, "用户编号为空");
		} else {
			AppLog.debug("CustomerNo" + AppContext.getCompanyName());
			try {
				// The progress dialog opens before the key check, so the early return below
				// dismisses it; the 291 and 292 handler cases dismiss it after the request.
				CommonUtils.showProgress(this);
				if (TextUtils.isEmpty(AppContext.getCompanyName())) {
					CommonUtils.showToast(this, "用户编号为空");
				} else {
					AppLog.debug("CustomerNo" + AppContext.getCompanyName());
					final String loginKey = AppContext.getLkValue();
					if (TextUtils.isEmpty(loginKey)) {
						CommonUtils.dismissProgress();
						CommonUtils.showToast(this, "校验数据失败");
						return;
					}
					// The mode is stored before the task starts, and the task sends it back with
					// its result or failure.
					if (paramBoolean) {

						this.refreshMode = 1;// 1刷新
					} else {
						this.refreshMode = 0;// 0添加
					}

					final Map<String, String> params = new HashMap<>();
					params.put("user_no", AppContext.getCompanyName());
					params.put("app", "TTF");
					params.put("loginKey", loginKey);
					params.put("msg_group", "TTF_JS");
					params.put("begin_msg_id", "" + localMsgIndexId);
					AppContext.ioExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {

								String str = HttpUtil
										.post(params,
												loginKey,
												"https://api.msgcenter.example/customerapp/mc/queryMsgs");
								AppLog.debug("msg center read js rev" + str);
								MsgCenterTiXingBean tixingBean = JsonResponseParser
										.parseTiXingList(str);
								MessageSender.send(handler,
										291, refreshMode,
										tixingBean);

							} catch (WSError e) {
								AppLog.error("msg center read js exception" + e);
								MessageSender
										.send(handler, 292, refreshMode);
							}
						}
					});
				}
			} catch (Exception e) {
				AppLog.error("msg center read js exception" + e);
				MessageSender.send(handler,
						292, refreshMode);
			}

		}
	}

	/**
	 * Sorts the batch by ascending id and puts it in sortedMessages, which is cleared first, so the
	 * returned list is that shared list holding only this batch. An empty batch throws from
	 * get(0) and is only logged; both callers check for a non-empty batch first.
	 */
	private List<MsgCenterListVO> mergeAndSort(MsgCenterTiXingBean list) {
		// Cleared first so the returned list holds only the current batch.
		sortedMessages.clear();
		try {
			if (list.content.size() > 1) {
				List<MsgCenterListVO> accountVOs = list.content;
				Collections.sort(accountVOs, new Comparator<MsgCenterListVO>() {
					@Override
					public int compare(MsgCenterListVO o1, MsgCenterListVO o2) {
						return o1.id.compareTo(o2.id);
					}
				});
				sortedMessages.addAll(accountVOs);
			} else {
				// A single-item batch needs no sorting.
				sortedMessages.add(list.content.get(0));
			}
		} catch (Exception e) {
			AppLog.error("js sort error" + e);
		}
		return sortedMessages;

	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.msg_center_jiesuan);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.main_head_right_text))
				.setText(getString(R.string.msg_center_clear));
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);

		emptyLayout = (LinearLayout) findViewById(R.id.ll_msg_empty);
		emptyText = (TextView) findViewById(R.id.tv_empty_text);
		listView = (AutoRefreshListView) findViewById(R.id.lv_licai);
		listView.setLoadMoreEnabled(true);
		listView.setRefreshListener(this);
		// 20 matches the page size that loadLocalData and onLoadMore use.
		listView.setTotalCount(20);
		listView.setHeaderTime(getString(R.string.ptr_last_update_time)
				+ new Date().toLocaleString());
	}

	@Override
	public void onLoadMore() {
		// query data from db

		int pageSize = 20;
		// Despite its name, totalPage holds the number of stored messages, not a page count.
		int totalPage = allMessages.size();
		// Worked example with 45 messages and pageIndex 1: since 45 > 40, items 20 to 39 are
		// added, the footer gets 20 and pageIndex becomes 2. The next call adds items 40 to 44,
		// the footer gets 5 and pageIndex becomes 3. A further call falls to the else branch.
		if (totalPage > pageIndex * pageSize) {
			if (totalPage > (pageIndex + 1) * pageSize) {
				for (int i = pageIndex * pageSize; i < pageIndex * pageSize
						+ pageSize; i++) {
					AppLog.debug("page js index" + i);
					shownMessages.add(allMessages.get(i));
				}
				showPageCount(20);
			} else {
				for (int i = pageIndex * pageSize; i < totalPage; i++) {
					AppLog.debug("page js index" + i);
					shownMessages.add(allMessages.get(i));
				}
				showPageCount(totalPage - pageIndex * pageSize);
			}
			adapter.notifyDataSetChanged();
			pageIndex++;

		} else {
			// Nothing is left to add, so the full size is passed and the footer goes to state 5.
			showPageCount(totalPage);
		}
		listView.finishRefreshWithTime(getString(R.string.ptr_last_update_time)
				+ new Date().toLocaleString());
		CommonUtils.showToast(this, "加载成功");
	}

	@Override
	public void onRefresh() {
		fetchMessages(true, 0);
	}

	/**
	 * Passes the page's item count to the footer, but a count equal to the whole list size becomes
	 * state 5. For example, loading 12 stored messages calls this with 12 and sets state 5.
	 */
	public void showPageCount(int count) {
		if (shownMessages == null || allMessages == null) {
			return;
		}
		if (count == allMessages.size()) {
			listView.setFooterState(5);
		} else {
			listView.setFooterState(count);
		}
	}

	/**
	 * On "0000", empties the visible list and the local table, then shows the empty view. Any
	 * other code only shows the server message or a generic toast, and the displayed data is kept.
	 */
	protected void onClearResult(MsgCenterGroupUnreadBean list) {
		if (list == null||TextUtils.isEmpty(list.code)) {
			return;
		}
		if (TextUtils.equals(list.code, "0000")) {
			AppLog.debug("clear js data success");
			CommonUtils.showToast(this, getResources().getString(R.string.msg_center_clear_data_success));
			// Clearing the list the adapter already holds lets notifyDataSetChanged empty the
			// screen without a new adapter.
			if (shownMessages != null) {
				shownMessages.clear();
				adapter.notifyDataSetChanged();
			}
			try {
				clearLocalData();
			} catch (Exception e) {
				AppLog.error("clear js db data fail" + e);
			}
			showEmpty();
		} else if (!TextUtils.isEmpty(list.msg)) {
			CommonUtils.showToast(this, list.msg);
			AppLog.error("clear js data fail");
		} else {
			CommonUtils.showToast(this, "系统异常");
			AppLog.error("clear js data fail");
		}
	}

	/**
	 * Reached only from handleResponse after its null and success checks. A non-empty batch is
	 * sorted and stored first. Both branches then reload from the table, so the list always shows
	 * the stored rows even when the server sent nothing new.
	 */
	protected void onQueryResult(final MsgCenterTiXingBean list){
        if (list.content!=null&&list.content.size() > 0) {
            List<MsgCenterListVO> itemList = mergeAndSort(list);
            try {
                dbHelper.insertMessages(itemList, "jiesuan");
            } catch (Exception e) {
                AppLog.error("store js data to db fail");
            }
            try {
            	loadLocalData();
            } catch (Exception e) {
                AppLog.error("query js data fail");
            }
        } else {
            try {
            	loadLocalData();
            } catch (Exception e) {
                AppLog.error("query js db fail" + e);
            }
        }
    }

	/**
	 * refreshMode 1 handles a pull refresh and always closes the list header. Any other value
	 * handles a plain load through onQueryResult. A null response or one with an empty code shows
	 * a toast only on the plain-load path.
	 */
	protected void handleResponse(MsgCenterTiXingBean list, int refreshMode) {
		if (1 == refreshMode) {
			if (list!=null&&!TextUtils.isEmpty(list.code)) {
				if (TextUtils.equals(list.code, "0000")) {
					// An empty refresh batch leaves the shown list as it is, but still reports
					// success.
					if (list.content != null && list.content.size() > 0) {
						List<MsgCenterListVO> itemList = mergeAndSort(list);
						// Insert and reload share one try, so a failed insert also skips the
						// reload.
						try {
							dbHelper.insertMessages(itemList, "jiesuan");
							loadLocalData();
						} catch (Exception e) {
							AppLog.error("refresh data add db fail" + e);
						}
					}
					CommonUtils.showToast(this, "刷新成功");
				} else if (!TextUtils.isEmpty(list.msg)) {
					CommonUtils.showToast(this, list.msg);
				} else {
					CommonUtils.showToast(this, "系统异常");
				}
			}
			listView.setHeaderTime(getString(R.string.ptr_last_update_time)
					+ new Date().toLocaleString());
			listView.finishRefresh();
		} else {
			if (list!=null&&!TextUtils.isEmpty(list.code)) {
				if (TextUtils.equals(list.code, "0000")) {
					AppLog.debug("msg center query js data success");
					onQueryResult(list);
				} else if (!TextUtils.isEmpty(list.msg)) {
					CommonUtils.showToast(this, list.msg);
					AppLog.error("msg center query js data fail");
				} else {
					CommonUtils.showToast(this, "系统异常");
					AppLog.error("msg center query js data fail");
				}
			}else{
				CommonUtils.showToast(this, "查询数据失败");
			}
		}
	}

	protected void clearLocalData() {
		try {
			dbHelper.clearTable("jiesuan");
		} catch (Exception e) {
			AppLog.error("clear js db data fail" + e);
		}
	}

	/**
	 * Rereads the whole table, shows at most the first 20 rows and resets paging to page 1. For
	 * example, 30 rows show 0 to 19 with footer count 20, and 12 rows show all 12. A new adapter
	 * is set on every call, even when the table is empty.
	 */
	private void loadLocalData() {
		allMessages = dbHelper.queryMessages("jiesuan");
		shownMessages.clear();
		if (allMessages != null && allMessages.size() > 0) {
			AppLog.debug("li cai data size" + allMessages.size());
			emptyLayout.setVisibility(View.GONE);
			// The clear button is shown only while there is data; showEmpty hides it again.
			findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
			pageIndex = 1;
			if (allMessages.size() <= 20) {
				shownMessages.addAll(allMessages);
				showPageCount(allMessages.size());
			} else {
				for (int i = 0; i < 20; i++) {
					shownMessages.add(allMessages.get(i));
				}
				showPageCount(20);
			}
		} else {
			showEmpty();
		}
		adapter = new FinanceMsgAdapter(this, shownMessages);
		listView.setAdapter(adapter);
	}

	private void showEmpty() {
		emptyLayout.setVisibility(View.VISIBLE);
		emptyText.setText(getString(R.string.msg_center_empty));
		findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
	}

	/**
	 * The back button here behaves the same as the hardware back key in onKeyDown.
	 */
	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.main_head_back:
			if (fromNotification) {
				startActivity(new Intent(this, UINavi.class));
				finish();
			} else {
				finish();
			}
			break;

		case R.id.main_head_right_text:
			showClearDialog();
			break;
		default:
			break;
		}

	}

	/**
	 * Passes the dao and the table name to CommonUtils.clearExpiredData. Failures are only logged,
	 * so onCreate continues.
	 */
	private void deleteOldData() {
		try {
			CommonUtils.clearExpiredData(dbHelper, "jiesuan");
		} catch (Exception e1) {
			AppLog.error("delete js one mouth ago data fail" + e1);
		}
	}

	/**
	 * Sends the same user, app and group parameters as queryUnreadGroup to the empty-messages
	 * endpoint. The parsed reply reaches onClearResult as message 293, and only a success code
	 * clears local data.
	 */
	private void clearAllMessages() {
		if (!CommonUtils.isNetworkAvailable(this)) {
			CommonUtils.showNoNetwork(this);
			return;
		}
		try {
			if (TextUtils.isEmpty(AppContext.getCompanyName())) {
				CommonUtils.showToast(this, "用户编号为空");
			} else {
				AppLog.debug("CustomerNo" + AppContext.getCompanyName());
				CommonUtils.showProgress(this);
				final String loginKey = AppContext.getLkValue();
				if (TextUtils.isEmpty(loginKey)) {
					CommonUtils.dismissProgress();
					CommonUtils.showToast(this, "校验数据失败");
					return;
				}
				final Map<String, String> params = new HashMap<>();
				params.put("user_no", AppContext.getCompanyName());
				params.put("app", "TTF");
				params.put("loginKey", loginKey);
				params.put("msg_group", "TTF_JS");
				AppContext.ioExecutor.execute(new Runnable() {
					@Override
					public void run() {
						String str = "";
						try {
							str = HttpUtil
									.post(params,
											loginKey,
											"https://api.msgcenter.example/customerapp/mc/emptyMsgs");
						} catch (WSError e) {
							AppLog.error("msg center clear js exception" + e);
							MessageSender
									.send(handler, 32, e);
						}
						MsgCenterGroupUnreadBean list = JsonResponseParser.parseGroupUnread(str);
						MessageSender.send(handler,
								293, list);
					}
				});
			}
		} catch (Exception e) {
			AppLog.error("clear js data fail" + e);
			MessageSender.send(handler,
					294);
		}
	}

	/**
	 * The listener is registered on MsgCenterDialog before the new dialog is created and shown. It
	 * fills in the text and wires the cancel and clear buttons once the dialog hands over its
	 * views.
	 */
	private void showClearDialog() {
		MsgCenterDialog.setListener(new MsgCenterDialog.ViewsListener() {

			@Override
			public void onViewsReady(TextView contentText, TextView cancelText,
					TextView clearText) {
				contentText
						.setText(getString(R.string.msg_center_tip_clear_content));
				cancelText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						clearDialog.dismiss();
					}
				});
				clearText.setText(getString(R.string.msg_center_clear));
				clearText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The confirmation dialog closes before the request starts, and
						// clearAllMessages then opens its own progress dialog.
						clearDialog.dismiss();
						clearAllMessages();
					}
				});
			}
		});
		clearDialog = new MsgCenterDialog(this, R.style.my_dialog);
		clearDialog.show();
	}

	/**
	 * dbHelper must exist before deleteOldData runs. Stored messages are not loaded here; onResume
	 * does that through fetchMessages. The group is also marked read, and all pushed notifications
	 * are cleared on entry.
	 */
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.msg_center_ti_e);
		JPushInterface.clearAllNotifications(this);
		ActivityHelper.initActivity(this);
		dbHelper = new MsgCenterDao(this);
		initViews();
		queryUnreadGroup();
		deleteOldData();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
		}
		if (handler != null) {
			// Drops queued results so no callback touches the views after destroy. Background
			// tasks still running then send to a null handler, which MessageSender drops.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

	}

	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		// Volume keys are consumed and do nothing on this screen.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == paramInt
				|| KeyEvent.KEYCODE_VOLUME_UP == paramInt) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == paramInt) {
			if (fromNotification) {
				startActivity(new Intent(this, UINavi.class));
				finish();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(paramInt, paramKeyEvent);
	}

	@Override
	protected void onResume() {
		// The extra is reread on every resume. The fetch uses mode 0, so its result goes through
		// onQueryResult and reloads the list from the table.
		fromNotification = getIntent().getBooleanExtra("isNotification", false);
		fetchMessages(false, 0);
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Marks the group read again each time the activity stops.
		queryUnreadGroup();
		super.onStop();
	}
}
