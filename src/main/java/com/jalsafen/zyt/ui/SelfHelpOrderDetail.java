/*
 * Draws a timeline of a withdrawal's progress from the detail bean passed in the intent. onCreate
 * chooses which rows to show from bean.status, bean.isCredit, bean.payStatus and bean.isRisk. Each
 * row is built by buildItem from a left, a middle and a right view, wrapped by the TimeLineView.
 * The right view's text and visible lines depend on the bean's status and a stage code, lv. The
 * node icon depends on a separate code, is. bean must be set before any row is built, because
 * createRightView reads it, and a status other than SUCCESS, INIT or FAILED leaves the timeline
 * empty.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.SelfHelpOrderDetailedBean;
import com.jalsafen.zyt.widget.TimeLineItem;
import com.jalsafen.zyt.widget.TimeLineView;

import java.util.ArrayList;

public class SelfHelpOrderDetail extends Activity implements View.OnClickListener{

	private TimeLineView timeLineView;
	/**
	 * Overwritten by every buildItem call, so it only ever holds the most recently built row.
	 */
	private TimeLineItem timeLineItem;

	/**
	 * Read by createRightView. It is assigned from the intent in onCreate before any row is built.
	 */
	private com.jalsafen.utils.client.bean.SelfHelpOrderDetailedBean bean;

	/**
	 * Inflates the left cell, sets its date label to an empty string, and returns it wrapped by
	 * the timeline view.
	 */
	private View createLeftView(String text){
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.time_line_left, null);
		TextView tv = (TextView)view.findViewById(R.id.date);
		tv.setText("");
		return timeLineView.buildLeftView(this, view);
	}
	private View createRightView(String value, String lv, int is){
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.time_line_right, null);
		TextView tv = (TextView)view.findViewById(R.id.title);
		tv.setText(value);

		// For SUCCESS, stage 1 lists the amount, the received amount and the fee, each prefixed
		// with "¥ " and followed by transDate. Stage 2 shows bean.minute with creditDate, and
		// stage 3 depends on payStatus.
		if("SUCCESS".equals(bean.status)){ // 成功

			if("1".equals(lv)){ 							 		// 提现已发起
				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin2).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_value).setVisibility(View.VISIBLE);

				TextView tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				tv2.setText("提现额度:");
				TextView tv3 = (TextView) view.findViewById(R.id.time_line_right_lin2_title);
				tv3.setText("到帐金额:");
				TextView tv4 = (TextView) view.findViewById(R.id.time_line_right_lin3_title);
				tv4.setText("手续费:");

				tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				tv2.setText("¥ "+bean.amount);
				tv3 = (TextView) view.findViewById(R.id.time_line_right_lin2_value);
				tv3.setText("¥ " + bean.receiveAmount);
				tv4 = (TextView) view.findViewById(R.id.time_line_right_lin3_value);
				tv4.setText("¥ " + bean.transFee);

				TextView tv5 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				tv5.setText(bean.transDate);

			}else if("2".equals(lv)){                                // 系统确认完成，预计出款时间
				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);

				TextView tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				tv2.setText("预计出款时间:");
				tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				tv2.setText(bean.minute);
				TextView tv5 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				tv5.setText(bean.creditDate);
			}else if("3".equals(lv)){									// 出款状态

				// A payStatus of SEND or SUCCESS shows a prompt to check the account, with
				// payDate. Any other payStatus goes to the branch below.
				if("SEND".equals(bean.payStatus) || "SUCCESS".equals(bean.payStatus)) {						//  已出款
					view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);

					TextView tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
					tv2.setText("请查询是否到帐。");

					TextView tv5 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
					tv5.setText(bean.payDate);
				} else {	 // 处理中或未出款
					view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);


					if(TextUtils.isEmpty(bean.payDate)){
						view.findViewById(R.id.time_line_right_lin2).setVisibility(View.GONE);
						view.findViewById(R.id.time_line_right_lin3).setVisibility(View.GONE);
						view.findViewById(R.id.time_line_right_lin4_title).setVisibility(View.GONE);
					}
					TextView tv5 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
					tv5.setText(bean.payDate);
				}

			}
		}else if("INIT".equals(bean.status)){ 						// 初始化

			if("1".equals(lv)){ 							 		// 提现已发起
				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin2).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_value).setVisibility(View.VISIBLE);

				TextView tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				tv2.setText("提现额度:");
				TextView tv3 = (TextView) view.findViewById(R.id.time_line_right_lin2_title);
				tv3.setText("到帐金额:");
				TextView tv4 = (TextView) view.findViewById(R.id.time_line_right_lin3_title);
				tv4.setText("手续费:");

				tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				tv2.setText("¥ "+bean.amount);
				tv3 = (TextView) view.findViewById(R.id.time_line_right_lin2_value);
				tv3.setText("¥ " + bean.receiveAmount);
				tv4 = (TextView) view.findViewById(R.id.time_line_right_lin3_value);
				tv4.setText("¥ " + bean.transFee);

				TextView tv5 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				tv5.setText(bean.transDate);

			}else if("2".equals(lv)){                                // 系统确认完成，预计出款时间

			}else if("3".equals(lv)){									// 出款状态

			}
		}else if("FAILED".equals(bean.status)){ 						// 失败


			if("1".equals(lv)){ 							 		// 提现已发起
				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin2).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_value).setVisibility(View.VISIBLE);

				TextView tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				tv2.setText("提现额度:");
				TextView tv3 = (TextView) view.findViewById(R.id.time_line_right_lin2_title);
				tv3.setText("到帐金额:");
				TextView tv4 = (TextView) view.findViewById(R.id.time_line_right_lin3_title);
				tv4.setText("手续费:");

				tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				tv2.setText("¥ "+bean.amount);
				tv3 = (TextView) view.findViewById(R.id.time_line_right_lin2_value);
				tv3.setText("¥ " + bean.receiveAmount);
				tv4 = (TextView) view.findViewById(R.id.time_line_right_lin3_value);
				tv4.setText("¥ " + bean.transFee);

				TextView tv5 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				tv5.setText(bean.transDate);

			}else if("2".equals(lv)){                                // 系统确认完成，预计出款时间
				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);

				TextView tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				tv2.setText("预计出款时间:");
				tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				tv2.setText(bean.minute);
				TextView tv6 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				tv6.setText(bean.creditDate);
			}else if("3".equals(lv)){									// 触发风控
				// Only code 3 fills this row. onCreate always passes 3 for the risk row, so from
				// onCreate the text and riskDate are always shown.
				if(3 == is){
					view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);

					TextView tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
					tv2.setText("您的提现出款和手续费已推回你的账户");

					TextView tv6 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
					tv6.setText(bean.riskDate);
				}
			}else if("4".equals(lv)){									// 失败
				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);

				TextView tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				tv2.setText("提现失败 :");

				tv2 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				tv2.setText(bean.resultMsg1);
				TextView tv6 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				tv6.setText(bean.completeDate);
			}
		}

		return timeLineView.buildRightView(this, view);
	}
	/**
	 * Chooses the node icon from is: 1 uses icon_faqi, 2 and 4 use icon_shibai, and 3 uses
	 * icon_guize. Any other value keeps the layout's icon. If enable is false the node is hidden.
	 * top hides the connector above the node and bottom hides the one below, so the first row has
	 * no line above it and the last row has none below.
	 */
	private View createMiddleView(boolean enable, boolean top, boolean bottom, int is){
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.time_line_middle, null);
		if(1 == is){
			ImageView iv = (ImageView)view.findViewById(R.id.node);
			iv.setBackgroundResource(R.drawable.icon_faqi);
		}else if(2 == is){
			ImageView iv = (ImageView)view.findViewById(R.id.node);
			iv.setBackgroundResource(R.drawable.icon_shibai);
		}else if(3 == is){
			ImageView iv = (ImageView)view.findViewById(R.id.node);
			iv.setBackgroundResource(R.drawable.icon_guize);
		}else if(4 == is){
			ImageView iv = (ImageView)view.findViewById(R.id.node);
			iv.setBackgroundResource(R.drawable.icon_shibai);
		}
		if(!enable){
			view.findViewById(R.id.node).setVisibility(View.INVISIBLE) ;
		}
		if(top){
			view.findViewById(R.id.top).setVisibility(View.INVISIBLE) ;
		}
		if(bottom){
			view.findViewById(R.id.bottom).setVisibility(View.INVISIBLE) ;
		}
		return timeLineView.buildMiddleView(this, view);
	}
	/**
	 * The node is enabled only when eventTime is non-null and non-empty. Every call in onCreate
	 * passes "000", so the node is always shown.
	 */
	private TimeLineItem buildItem(boolean top, boolean bottom, String eventTime, String eventName, String lv, int is){
		timeLineItem = new TimeLineItem();
		View leftView = createLeftView(eventTime);
		timeLineItem.leftView = leftView;
		View middleView = createMiddleView(null != eventTime && !eventTime.equals(""), top, bottom, is);
		timeLineItem.middleView = middleView;
		View rightView = createRightView(eventName, lv, is);
		timeLineItem.rightView = rightView;
		return timeLineItem;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_line);


		timeLineView = (TimeLineView)findViewById(R.id.timeLineView_1);
		// Relative widths of the left, middle and right columns: 4, 1 and 25.
		timeLineView.setColumnWeights(4, 1, 25);
		timeLineView.setLeftSize(11);
		timeLineView.setLeftSize(15);
		timeLineView.setMiddleSize(13);
		timeLineView.setRightSize(9);
		timeLineView.setRightSize(15);
		TextView titleName = (TextView) findViewById(R.id.main_head_title);
		titleName.setText("自助提现详情");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		ArrayList<TimeLineItem> items = new ArrayList<TimeLineItem>();


		// The detail extra is required. Without it bean is null and the status check below throws.
		bean = (SelfHelpOrderDetailedBean) getIntent().getSerializableExtra("bean");


		// SUCCESS always yields three rows. The confirmation row is marked credited or failed by
		// whether isCredit equals "true". The payout row depends on payStatus: SEND or SUCCESS
		// gives "已出款", WAIT or DOING gives "处理中", and any other value gives "未出款" with icon code
		// 2.
		if("SUCCESS".equals(bean.status)){ // 成功

			TimeLineItem timeLineItem1 = buildItem(true, false, "000", "自助提现已发起", "1", 1);
			items.add(timeLineItem1);
			if("true".equals(bean.isCredit)){	// 入账成功

				TimeLineItem timeLineItem2 = buildItem(false, false, "000", "系统确认完成 (入账成功)", "2", 1);
				items.add(timeLineItem2);

			}else {

				TimeLineItem timeLineItem2 = buildItem(false, false, "000", "系统确认完成 (入账失败)", "2", 4);
				items.add(timeLineItem2);

			}
			if("SEND".equals(bean.payStatus) || "SUCCESS".equals(bean.payStatus)){

				TimeLineItem timeLineItem3 = buildItem(false, true, "000", "已出款", "3", 1);
				items.add(timeLineItem3);

			}else if("WAIT".equals(bean.payStatus) || "DOING".equals(bean.payStatus)){

				TimeLineItem timeLineItem3 = buildItem(false, true, "000", "处理中", "3", 1);
				items.add(timeLineItem3);

			}else{

				TimeLineItem timeLineItem3 = buildItem(false, true, "000", "未出款", "3", 2);
				items.add(timeLineItem3);

			}


		}else if("INIT".equals(bean.status)){ // 初始化


			// A single row with both connectors hidden, since it is both the first and the last
			// row.
			TimeLineItem timeLineItem1 = buildItem(true, true, "000", "自助提现已发起", "1", 1);
			items.add(timeLineItem1);


		}else if("FAILED".equals(bean.status)){ // 失败


			// FAILED starts with the initiated row and the confirmation row. A risk row follows
			// only when isCredit and isRisk both equal "true", and the failure row always comes
			// last. For example, with both flags "true" there are four rows; with isCredit "false"
			// there are three.
			TimeLineItem timeLineItem1 = buildItem(true, false, "000", "自助提现已发起", "1", 1);
			items.add(timeLineItem1);
			if("true".equals(bean.isCredit)){ // 入账成功

				TimeLineItem timeLineItem2 = buildItem(false, false, "000", "系统确认完成 (入账成功)", "2", 1);
				items.add(timeLineItem2);
				if("true".equals(bean.isRisk)){	// 触发风控规则
					TimeLineItem timeLineItem3 = buildItem(false, false, "000", "触发风控规则", "3", 3);
					items.add(timeLineItem3);
				}

			}else {

				TimeLineItem timeLineItem2 = buildItem(false, false, "000", "系统确认完成 (入账失败)", "2", 4);
				items.add(timeLineItem2);

			}

			TimeLineItem timeLineItem3 = buildItem(false, true, "000", "自助提现失败", "4", 4);
			items.add(timeLineItem3);

		}

		// Any status other than the three handled leaves items empty, so the timeline shows no
		// rows.
		timeLineView.setItems(items);



	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:
				this.finish();
				break;
		}
	}

}
