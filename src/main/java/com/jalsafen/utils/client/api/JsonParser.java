/*
 * Turns server JSON replies into bean objects for recharge history, order lists, saved cards and
 * repayment history. Every parser first checks that the top-level success value reads as true,
 * then copies named string fields into one bean per result element. Each parser catches
 * JSONException and only prints the stack trace. Callers therefore always get a non-null object
 * back, and must treat an empty or partly filled result as a possible parse failure.
 */
package com.jalsafen.utils.client.api;

import com.jalsafen.utils.client.bean.CreditCardBean;
import com.jalsafen.utils.client.bean.MRHistoryBean;
import com.jalsafen.utils.client.bean.Order;
import com.jalsafen.utils.client.bean.OrderListBean;
import com.jalsafen.utils.client.bean.RepayHistoryBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {

	/**
	 * 充值记录解析
	 * 
	 * @param jsonString
	 * @return
	 */
	public static List<MRHistoryBean> parseMrHistory(String jsonString) {
		JSONObject object;
		List<MRHistoryBean> listBeans = new ArrayList<MRHistoryBean>();
		JSONArray array = null;
		JSONObject temp;
		try {
			object = new JSONObject(jsonString);
			// optString gives an empty string when success is absent. Any reply without success
			// equal to true therefore leaves array null and returns the empty list.
			String isSucess = object.optString("success");
			if ("true".equals(isSucess)) {
				// getJSONArray throws when result is missing or is not an array; the catch below
				// then returns the still-empty list.
				array = object.getJSONArray("result");
			}
			if (array == null) {
				return listBeans;
			}
			for (int i = 0; i < array.length(); i++) {
				temp = (JSONObject) array.opt(i);
				MRHistoryBean bean = new MRHistoryBean();
				
				// getString throws on any missing field, which ends the loop. Beans added before
				// that element stay in the returned list, so one bad record drops it and every
				// record after it.
				bean.chargeStatus = temp.getString("chargeStatus");
				bean.phoneNo = temp.getString("phoneNo");
				bean.createTime = temp.getString("createTime");
				bean.rechargeAmount = temp.getString("rechargeAmount");
				
				listBeans.add(bean);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listBeans;

	}
	
	/**
	 * 订单列表解析
	 * 
	 * @param jsonString
	 * @return
	 */
	public static OrderListBean parseOrderList(String jsonString) {
		JSONObject jsonObject;
		OrderListBean beans = new OrderListBean();
		List<Order> listBeans = new ArrayList<Order>();
		try {
			
			jsonObject = new JSONObject(jsonString);
			// state keeps the raw success text. When it is not true, only returnMsg is filled,
			// from reason, and the summary fields and list are left alone.
			beans.state = jsonObject.optString("success");
			if ("true".equals(beans.state)) {
				JSONObject temp = jsonObject.getJSONObject("result");
				beans.todayCount = temp.getString("todayCount");
				beans.todaySum = temp.getString("todaySum");
				beans.creditDayLeft = temp.getString("creditDayLeft");
				beans.creditMonthLeft = temp.getString("creditMonthLeft");
				
				// orderList is assigned only after every element parses. A failure inside the loop
				// therefore leaves the four summary fields set but orderList untouched.
				JSONArray arr = temp.getJSONArray("orderList");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject json = (JSONObject) arr.opt(i);
					Order order = new Order();
					order.cardNo = json.getString("cardNo");
					order.orderId = json.getString("orderId");
					order.amount = json.getString("amount");
					order.orderNo = json.getString("orderNo");
					order.orderTime = json.getString("orderTime");
					order.orderStatus = json.getString("orderStatus");
					order.batchNo = json.getString("batchNo");
					order.traceNo = json.getString("traceNo");
					order.realCardNo = json.getString("realCardNo");
					order.signStatus = json.getString("signStatus");
					// These three are optional: optString yields an empty string for an absent
					// key, whereas a missing field above throws.
					order.businessType = json.optString("businessType");
					order.isIC = json.optString("isIC");
					order.icData = json.optString("icData");
					listBeans.add(order);
				}
				beans.orderList = listBeans;
			}else{
				beans.returnMsg = jsonObject.optString("reason");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return beans;

	}
	
	/**
	 * 历史卡列表解析
	 * 
	 * @param jsonString
	 * @return
	 */
	public static List<CreditCardBean> parseCreditCards(String jsonString) {
		JSONObject jsonObject;
		List<CreditCardBean> listBeans = new ArrayList<CreditCardBean>();
		JSONArray array = null;
		JSONObject temp;
		try {
			jsonObject = new JSONObject(jsonString);
			String isSucess = jsonObject.optString("success");
			if ("true".equals(isSucess)) {
				// optJSONArray returns null for a missing or non-array result instead of throwing,
				// and the null check turns that into an empty list.
				array = jsonObject.optJSONArray("result");
			}
			if (array == null) {
				return listBeans;
			}
			for (int i = 0; i < array.length(); i++) {
				temp = (JSONObject) array.opt(i);
				CreditCardBean bean = new CreditCardBean();
				
				bean.bankName = temp.getString("bankName");
				bean.cardNo = temp.getString("cardNo");
				
				listBeans.add(bean);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listBeans;

	}
	
	/**
	 * 历史还款解析
	 * 
	 * @param jsonString
	 * @return
	 */
	public static List<RepayHistoryBean> parseRepayHistory(String jsonString) {
		JSONObject jsonObject;
		List<RepayHistoryBean> listBeans = new ArrayList<RepayHistoryBean>();
		JSONArray array = null;
		JSONObject temp;
		try {
			jsonObject = new JSONObject(jsonString);
			String isSucess = jsonObject.optString("success");
			if ("true".equals(isSucess)) {
				// Same rule as in parseCreditCards: a missing or non-array result gives an empty
				// list, and a missing field keeps only the records before it.
				array = jsonObject.optJSONArray("result");
			}
			if (array == null) {
				return listBeans;
			}
			for (int i = 0; i < array.length(); i++) {
				temp = (JSONObject) array.opt(i);
				RepayHistoryBean bean = new RepayHistoryBean();
				
				bean.createTime = temp.getString("createTime");
				bean.payBackAmount = temp.getString("payBackAmount");
				bean.status = temp.getString("status");
				
				listBeans.add(bean);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listBeans;

	}
	

}
