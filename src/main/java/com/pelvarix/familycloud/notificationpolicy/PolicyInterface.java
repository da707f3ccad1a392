/*
 * A single pass/fail check that every notification policy implements.
 */
package com.pelvarix.familycloud.notificationpolicy;

public interface PolicyInterface {
	public boolean checkPolicy(CurrentNotificationStatusBean nsStatusBean);
}
