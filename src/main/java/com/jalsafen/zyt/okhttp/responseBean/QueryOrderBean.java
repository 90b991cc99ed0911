/*
 * Order query response with success and reason values and a nested Result of credit figures, daily
 * totals and orders.
 */
package com.jalsafen.zyt.okhttp.responseBean;

import com.jalsafen.utils.client.bean.Order;

import java.util.ArrayList;

public class QueryOrderBean extends BaseResponseBean {

    public String success;
    public String reason;
    public Result result;

    public class Result {
        public String creditMonthLeft;
        public String creditDayLeft;
        public String todayCount;
        public String todaySum;

        /**
         * Starts as an empty list, so a Result made with new has a non-null orderList.
         */
        public ArrayList<Order> orderList = new ArrayList<>();

    }
}
