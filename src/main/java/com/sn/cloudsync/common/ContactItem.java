/*
 * Plain holder for one contact's text fields and two integer sync codes.
 */
package com.sn.cloudsync.common;

public class ContactItem {

	public String displayName;
	public String phoneNumber;
	public String address;
	public String note;
	public int syncType;
	public int syncStatus;

}
