/*
 * Holds the data a registration uploads, as public fields with no checks. pn and cm are used under
 * those names.
 */
package com.jalsafen.zyt.util.model;

/** What a merchant's registration uploads: the phone's id, the company, and the paths of the three ID photos. */
public class AppRegistry {
	/** The phone's device id. */
	public String pn;
	/** The company (customer) name. */
	public String cm;
	public String idFront;
	public String idBack;
	public String idHold;
}
