package com.altalix.smartlock.activity;

/**
 * Values handed from one screen to the next.
 */
public class ActionConstants {

	/** dplid of the key, fingerprint or card the user chose to delete (set by its list adapter). */
	public static String deletedDplid;

	/** The phone's address from the last location fix (MainActivity), sent with a lock binding. */
	public static String province;
	public static String city;
	public static String district;
}
