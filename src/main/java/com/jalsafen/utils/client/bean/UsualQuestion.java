/*
 * Question and answer pair; toString prints both fields.
 */
package com.jalsafen.utils.client.bean;

public class UsualQuestion {
	public String question;
	public String answer;

	@Override
	public String toString() {
		return "UsualQuestion [question=" + question + ", answer=" + answer
				+ "]";
	}
}
