/*
 * Contains only an empty main method, with no policy logic at all.
 */
package com.pelvarix.familycloud.notificationpolicy;

public class PolicyOffLineTime {

	public static void main(String[] args) {

	}
}
