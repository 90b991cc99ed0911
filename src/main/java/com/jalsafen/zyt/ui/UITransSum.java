/*
 * Shows a seven-day transaction summary as a chart above a pull-to-refresh list. The list's
 * refresh and load-more callbacks call startLoad, which fetches records on a background thread and
 * posts either the result or a WSError to the handler built in initList. That handler clears the
 * loading flag, merges the records through applyResult, and updates the list footer and the
 * adapter. records holds the latest raw server response, while displayList, which the adapter
 * shares, holds only entries with a non-zero amount. onCreate runs initChart before initList
 * because applyResult, reached through that handler, can call updateChart, which uses chartView.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.TransSumVO;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.TransSumAdapter;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.a.b_2;
import org.a.c.e;

public class UITransSum extends Activity implements View.OnClickListener,
		AutoRefreshListView.RefreshListener {

	// 数据定义
	private TransSumAdapter adapter;
	/**
	 * Both objects are handed to the chart once in initChart; updateChart later gets the same
	 * series back through dataset.a(0) and refills it.
	 */
	private org.a.b.d dataset = new org.a.b.d();
	private org.a.c.d renderer = new org.a.c.d();
	/**
	 * Each response replaces this list outright, so onLoadMore reads the last orderTime of the
	 * most recent page, not of everything shown.
	 */
	private List<TransSumVO> records = new ArrayList<TransSumVO>();
	/**
	 * The adapter is built on this list, so it is only ever changed in place (clear, addAll, add)
	 * and never reassigned.
	 */
	private List<TransSumVO> displayList = new ArrayList<TransSumVO>();

	// 控件定义
	private b_2 chartView;
	private AutoRefreshListView listView;

	// 其他
	private Handler handler;
	/**
	 * Set in startLoad and cleared only on the main thread in handleMessage, so at most one fetch
	 * runs at a time; any refresh or load-more requested meanwhile is dropped.
	 */
	private boolean loading = false; // loading flag

	/**
	 * 解析返回报文后处理业务逻辑
	 * 
	 * @param result
	 * @param loadType
	 * @return records size
	 */
	private int applyResult(Object result, int loadType) {

		records = (List<TransSumVO>) result;

		// 过滤出来交易额不是0的记录
		List<TransSumVO> tempList = new ArrayList<TransSumVO>();
		// Entries whose amount parses to zero are kept in records but left out of the display; for
		// example "0.00" is skipped and "12.5" is kept.
		for (TransSumVO t : records) {
			if (Double.parseDouble(t.transAmount) != 0d) {
				tempList.add(t);
			}
		}

		// If every returned entry is zero, displayList and the chart stay as they were, even for a
		// refresh.
		if (!tempList.isEmpty()) {
			switch (loadType) {
			// 257 and 258 both replace the whole list and redraw the chart, while 259 only appends
			// and leaves the chart alone.
			case 257:
				displayList.clear();
				displayList.addAll(tempList);
				updateChart();
				break;
			case 258:
				displayList.clear();
				displayList.addAll(tempList);
				updateChart();
				break;
			case 259:
				if (displayList.size() > 0) {
					// 判断displayList中是否包含新加入的记录
					for (TransSumVO item : tempList) {
						boolean contain = false;
						for (TransSumVO tmp : displayList) {
							// An incoming entry is appended only if no displayed entry has an
							// equal orderTime string.
							if (tmp.orderTime.equals(item.orderTime)) {
								contain = true;
							}
						}
						if (!contain) {
							displayList.add(item);
						}
					}
				} else {
					displayList.addAll(tempList);
				}
				break;
			default:
				break;
			}
		}

		// The count includes zero-amount entries and is passed to setFooterState by the handler.
		return records == null ? 0 : records.size();
	}

	/**
	 * 向服务器查询交易汇总
	 * 
	 * @param dateMark 起始日期，"-1"表示不带日期
	 * @return 交易汇总列表
	 * @throws WSError
	 */
	private List<TransSumVO> fetchTradeList(String dateMark) throws WSError {

		// Fails before any network call; startLoad forwards this error to the handler like any
		// other WSError.
		if (!CommonUtils.isNetworkAvailable(this)) {
			throw new WSError(36);
		}

		Map<String, String> senderParams = new HashMap<String, String>();
		senderParams.put("customerNo", AppContext.getCompanyName());
		// Each page asks for seven entries, which matches the list's total count and the seven
		// chart points. "-1" omits orderTime to get the newest page, and load-more passes the last
		// loaded orderTime instead.
		senderParams.put("length", String.valueOf(7));
		if (!"-1".equals(dateMark)) {
			senderParams.put("orderTime", dateMark);
		}
		String sResult = HttpUtil.post(senderParams, AppContext.getLastLinkKey(),
				"https://service.example/customerapp//order/gettradecollectlist");

		List<TransSumVO> resultList = JsonResponseParser
				.parseTransSums(sResult).sumList;
		return resultList;
	}

	private void startLoad(final String dateMark, final Handler target,
			final int loadType) {
		if (!loading) {
			loading = true;

			Thread thread = new Thread() {
				public void run() {

					List<TransSumVO> resultList = null;

					if (loadType == 258
							|| loadType == 259
							|| loadType == 257) {

						try {
							resultList = fetchTradeList(dateMark);
							// arg1 carries loadType so that applyResult knows whether to replace
							// or append. Any exception other than WSError is logged and reported
							// as WSError(35).
							MessageSender.send(target, 806,
									loadType, resultList);
						} catch (WSError e) {
							MessageSender.send(target, 32,
									loadType, e);
						} catch (Exception e) {
							AppLog.error("final err,", e);
							MessageSender.send(target, 32,
									loadType, new WSError(35));
						}
					}
				}
			};
			thread.start();
		}
	}

	private void initHead() {
		TextView tvTitle = (TextView) findViewById(R.id.main_head_title);
		tvTitle.setText(R.string.tab1_title_trans_sum);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	/**
	 * 初始化图表参数
	 */
	@SuppressWarnings("deprecation")
	private void initChart() {

		// The chart is built only on the first call; later calls just call f() on the existing
		// view.
		if (null == chartView) {
			renderer.a(this.getString(R.string.tsm_sum_chart_title));
			renderer.a((float) CommonUtils.dp2px(this, 15.0F));
			renderer.a(true);
			renderer.c(Color.GRAY);
			renderer.u(Color.LTGRAY);

			renderer.t(Color.argb(0, 229, 250, 255));

			renderer.a(true, false);
			renderer.y(Color.GRAY);
			renderer.a(0, Color.GRAY);

			renderer.d(Color.BLACK);
			renderer.b(Color.argb(100, 229, 250, 255));
			renderer.d((float) CommonUtils.dp2px(this, 10.0F));
			renderer.b((float) CommonUtils.dp2px(this, 11.0F));
			renderer.e(CommonUtils.getScaledSize(this, 5.0F));

			renderer.e(false);

			renderer.a(new int[] {
					CommonUtils.dp2px(this, 20.0F),
					CommonUtils.dp2px(this, 50.0F),
					CommonUtils.dp2px(this, 2.0F),
					CommonUtils.dp2px(this, 5.0F) });

			e xyRenderer = new e();
			xyRenderer.a(Color.argb(100, 3, 175, 255)); // 主体颜色
			xyRenderer.b(true);
			xyRenderer.a(true);
			xyRenderer.a(3.0F);
			xyRenderer.a(org.a.a.d.CIRCLE);
			xyRenderer.c(true);

			renderer.a(xyRenderer);

			renderer.q(7);
			renderer.s(5);

			renderer.d(true);

			// 设置文本对齐方式
			renderer.a(Paint.Align.CENTER);
			renderer.b(Paint.Align.RIGHT);

			renderer.f(false);

			renderer.a(new double[] { 1.0, 31.0, 0.0, 100000.0 });
			renderer.b(false, false);

			int dateCnt = 7;

			org.a.b.c series = new org.a.b.c(
					this.getString(R.string.tsm_sum_chart_title));

			// 先用最近7天的0值占位
			for (int i = 0; i < dateCnt; i++) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -i);
				Date current = new Date(cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
				series.a(current, 0);
			}

			dataset.a(series);

			RelativeLayout rl = (RelativeLayout) findViewById(R.id.tsm_chart);
			chartView = org.a.a_2.a(this, dataset, renderer,
					"M月d日");
			renderer.g(true);
			renderer.e(10);
			chartView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					org.a.b.b selectedPoint = chartView.a();
					if (selectedPoint != null) {
						// The point's a() value is read as epoch milliseconds and b() as the
						// amount. For example, 1234.5 is shown as "1234.50" after the formatted
						// date.
						Date d = new Date((long) selectedPoint.a());
						SimpleDateFormat sdf = new SimpleDateFormat(
								"M月d日");
						String content = sdf.format(d) + ",共交易："
								+ String.format("%.2f", selectedPoint.b()) + "元";

						CommonUtils.showToast(UITransSum.this, content);

					}
				}
			});

			rl.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			chartView.f();

		} else {
			chartView.f();
		}
	}

	/**
	 * 更新图表展示的数据
	 */
	private void updateChart() {

		// The chart is redrawn only when the latest response has at least seven entries, and only
		// the first seven are plotted. It plots records rather than displayList, so zero-amount
		// days appear as well.
		if (records.size() >= 7) {
			org.a.b.c series = (org.a.b.c) dataset.a(0);
			series.d();

			boolean parseOk = true;
			double maxValue = 0d;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// 由服务器返回的字符串日期转为日期，将交易额放入series
			for (int i = 0; i < 7; i++) {

				String dateStr = records.get(i).orderTime;
				Date current;
				try {
					// Dates must be in yyyy-MM-dd form; the first one that fails stops the loop
					// and throws away the points added so far.
					current = sdf.parse(dateStr);
				} catch (Exception e) {
					AppLog.error("date format error", e);
					parseOk = false;
					break;
				}
				double y = Double.parseDouble(records.get(i).transAmount);
				series.a(current, y);
				maxValue = maxValue < y ? y : maxValue;
			}

			if (!parseOk) { // 解析失败，绘制静态图
				series.d();
				for (int i = 0; i < 7; i++) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DATE, -i);
					Date current = new Date(cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
					series.a(current, 0);
				}
				renderer.a(1d);
			} else {
				// Passes the maximum plus ten percent, so a top amount of 2000 gives 2200; the
				// failed-parse branch above passes 1 instead.
				renderer.a(maxValue + maxValue / 10);
			}

			chartView.f();
		}

	}

	/**
	 * init list
	 */
	private void initList() {
		int dateCount = 7;
		adapter = new TransSumAdapter(UITransSum.this, displayList,
				R.layout.trans_sum_listitem);
		listView = (AutoRefreshListView) findViewById(R.id.trans_sum_list_listview);
		listView.setLoadMoreEnabled(true);
		listView.setAdapter(adapter);
		// Seven matches the page length requested in fetchTradeList.
		listView.setTotalCount(dateCount);
		listView.setRefreshListener(this);

		handler = createHandler(listView, adapter);

		// The automatic first refresh happens only when nothing has been loaded yet.
		if (records.isEmpty()) {
			listView.startRefresh(false);
		}
	}

	/*****************************************/
	// Listener
	/*****************************************/
	@Override
	public void onRefresh() {
		startLoad("-1", handler,
				258);
	}

	@Override
	public void onLoadMore() {

		// 向服务器取下一页
		startLoad(records.get(records.size() - 1).orderTime, handler,
				259);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("rawtypes")
	private Handler createHandler(final AutoRefreshListView refreshListView,
			final BaseAdapter adapter) {

		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// The flag is cleared for both success and failure, so the next refresh or
				// load-more can start.
				loading = false;

				if (msg.what == 806) {

					int size = applyResult(msg.obj, msg.arg1);
					listView.setFooterState(size);

					refreshListView.finishRefreshWithTime(getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());

				} else if (msg.what == 32) {
					// A failure passes -1 as the footer state; a success passes the raw record
					// count.
					listView.setFooterState(-1);
					WSError err = (WSError) msg.obj;
					// Error 807 goes to the login-expiry handling. Any other error is shown as a
					// toast only when handleError returns false.
					if (err.getErrCode() == 807) {
						MessageSender.handleLoginKeyExpired(UITransSum.this, err);
					} else if (!CommonUtils.handleError(UITransSum.this, err)) {
						CommonUtils.showToast(UITransSum.this,
								err.getMessage());
					}
				}

				// Both calls run for every message, so the refresh indicator stops and the list
				// redraws even after an error.
				refreshListView.finishRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * 交易量统计-----小额
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_sum);
		initHead();
		initChart();
		initList();
	}

}
