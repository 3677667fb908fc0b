/*
 * Checks only the shape of the whole string against each pattern; no check digit or number range
 * is tested.
 */
package com.altalix.smartlock.util2;

import java.util.regex.Pattern;

/**
 * 手机号、身份证号格式校验
 */
public class PhoneValidator {

	// 中国大陆手机号：1开头，共11位数字
	public static boolean isPhoneNumber(String phone) {
		return Pattern.matches("^1\\d{10}$", phone);
	}

	// 身份证号：15位数字，或17位数字加一位数字/X
	public static boolean isIdNumber(String idNumber) {
		return Pattern.matches("^(\\d{15}|\\d{17}[\\dXx])$", idNumber);
	}
}
