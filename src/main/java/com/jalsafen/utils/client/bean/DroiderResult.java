/*
 * Wraps qstnList, a list of QuestionVO entries that stays null until assigned.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题列表
 */
public class DroiderResult {
	public ArrayList<QuestionVO> qstnList;
}
