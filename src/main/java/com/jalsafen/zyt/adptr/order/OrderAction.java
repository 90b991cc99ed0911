/*
 * Has no behavior. OrderListAdapter makes one per button bind, and the screen's click listener
 * reads the code and the order back from the button's tag.
 */
package com.jalsafen.zyt.adptr.order;

import com.jalsafen.utils.client.bean.Order;

/**
 * Tag attached to an order list button: the action code and its order.
 */
public class OrderAction {

	public int action;

	public Order order;
}
