/*
 * Id, question and answer strings.
 */
package com.jalsafen.utils.client.bean;

/**
 * 一条常见问题
 */
public class QuestionVO {
	public String qId;
	public String question;
	public String answer;
}
