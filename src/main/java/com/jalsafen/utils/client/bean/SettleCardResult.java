/*
 * Wraps the list of settlement card records returned in one response.
 */
package com.jalsafen.utils.client.bean;

import java.util.List;

public class SettleCardResult {
    public List<SettleCardVO> cardList;
}
