/*
 * Turns raw digit strings and minor-unit amounts into display text. It produces grouped amounts
 * with a decimal point, space-separated card and phone numbers, masked card and phone numbers,
 * reformatted timestamps and currency labels. Every method is a static helper with no shared
 * state. timeFormat produces "yyyy/MM/dd HH:mm:ss" text, which getDate can cut down to month and
 * day. getCurrencyIdentify switches on ISO 4217 numeric codes, while getCurrencySymbol and
 * getCurrencyUnit share a different code set.
 */
package com.ixmeria.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
	
	/**
	 * Treats amount as cents, with two fraction digits and comma grouping, so 123456789 becomes
	 * "1,234,567.89".
	 */
	public static String formatAmount(long amount){
		return formatAmount(amount, 2);
	}
	
	public static String formatAmount(long amount, int point){
		return formatAmount(amount, point, ",");
	}

	/**
	 * The last point digits of the absolute amount become the fraction and the rest is grouped in
	 * threes with segmentor. The sign is added separately in front.
	 */
	public static String formatAmount(long amount, int point, String segmentor) {
		String strInteger = "0";// 整数部分
		String strDecimal;// 小数部分
		StringBuilder tmp = new StringBuilder();
		String sign = amount < 0 ? "-" : "";
		String strAmount = Math.abs(amount) + "";
		if (strAmount.length() > point) {
			strInteger = Long.valueOf(strAmount.substring(0, strAmount.length() - point)).toString();
			if (strInteger.length() > 3) {

				// The first group takes length % 3 digits. For "1234567", end starts at 1, giving
				// "1", then "234" and "567", joined as "1,234,567".
				int end = strInteger.length() % 3;
				int len = strInteger.length();
				for (int start = 0; end <= len; end += 3) {
					tmp.append(strInteger.subSequence(start, end));
					// When the length is a multiple of 3, the first group is empty (start == end),
					// and this check keeps a separator from leading the result. No separator
					// follows the last group.
					if (end < len && start != end) {
						tmp.append(segmentor);
					}
					start = end;
				}
				strInteger = tmp.toString();
			}
			strDecimal = strAmount.substring(strAmount.length() - point);
		}else{
			// An amount with no more digits than point is zero-padded on the left into the
			// fraction, with "0" as the integer part. Amount 5 with point 2 gives "0.05".
			strDecimal = String.format("%0"+point+"d", Math.abs(amount));
		}

		// With point 0 the fraction is empty, so no decimal point is emitted.
		if (strDecimal.length() == 0) {
			return sign + strInteger;
		}else{
			return sign + strInteger+"."+strDecimal;
		}
		
	}
	
	public static String formatCardNoWithSpace(String data){
		StringBuilder info = new StringBuilder();
		if (data ==null|| "".equals(data)) {
			return "";
		}
		// Spaces are removed first, so input that is already grouped is regrouped. Fewer than 4
		// characters come back unchanged.
		String tmp = data.replaceAll(" ", "");
		int l = tmp.length();
		int q = l/4;
		int r = l%4;
		if (q == 0) {
			return tmp;
		}
		int i=0;
		for (i = 0; i < q; i++) {
			String a = tmp.substring(i*4, i*4+4);
			info.append(a);
			// A space follows every full group except the last one when no remainder follows. 13
			// characters give q 3 and r 1, so "1234567890123" becomes "1234 5678 9012 3".
			boolean needAppendSpace = i<q-1||(i==q-1&&r!=0);
			if (needAppendSpace) {
				info.append(" ");
			}
		}
		
		if (r>0) {
			String a = tmp.substring(i*4, i*4+r);
			info.append(a);
		}
		
		return info.toString();
	}
	
	public static String formatCardNoWithStar(String data){
		if (data ==null|| "".equals(data)) {
			return "";
		}
		int len = data.length();
		// Keeps the first 6 and last 4 characters and replaces each character between them with
		// '*', so 16 characters get 6 stars. Strings of 10 or fewer characters are returned as is,
		// and spaces are not stripped here.
		if (len <= 10) {
			return data;
		}
		String pre = data.substring(0, 6);
		String post = data.substring(len-4, len);
		String middle = "" ;
		for (int i = 0; i < len-10; i++) {
			middle = middle+"*";
		}
		return pre+middle+post;
	}
	/**
	 * 带*的手机号码
	 * @param data
	 * @return
	 */
	public static String formatPhoneNumberWithStar(String data){
		if (data ==null|| "".equals(data)) {
			return "";
		}
		int len = data.length();
		// Same masking, keeping 3 characters at each end. An 11-digit number shows 5 stars, and
		// strings of 6 or fewer characters are returned as is.
		if (len <= 6) {
			return data;
		}
		String pre = data.substring(0, 3);
		String post = data.substring(len-3, len);
		String middle = "" ;
		for (int i = 0; i < len-6; i++) {
			middle = middle+"*";
		}
		return pre+middle+post;
	}
	/**
	 * 交易时间显示格式 转换
	 * @param date
	 * @param time
	 * @return
	 */
	public static String timeFormat(String date , String time){
		SimpleDateFormat displayFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String standardDate = "";
		SimpleDateFormat inputFormat=new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		int year = calendar.get(Calendar.YEAR);
		Date parse;
		try {
			// date is read as MMdd and time as HHmmss. The current year is prefixed so the
			// combined string fits yyyyMMddHHmmss, and a parse failure returns an empty string.
			parse = inputFormat.parse(String.valueOf(year) + date + time);
			standardDate = displayFormat.format(parse);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return standardDate;
		
	}
	// 系统时间YYYYMMDDhhmmss
	public static String timeFormat(String sysTime) {
		SimpleDateFormat displayFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat inputFormat=new SimpleDateFormat("yyyyMMddHHmmss");
		Date dateTemp=new Date();
		// A null input formats the current time instead. Input that cannot be parsed gives an
		// empty string.
		if (sysTime == null) {
			return displayFormat.format(dateTemp);
		}
		String standardDate = "";
		try {
			dateTemp = inputFormat.parse(sysTime);
			standardDate = displayFormat.format(dateTemp);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return standardDate;
	}

	public static String getDate(String formatDate) {
		String date = "";
		// Expects timeFormat's "yyyy/MM/dd ..." layout and returns MMdd from characters 5-6 and
		// 8-9. Input shorter than 10 characters throws StringIndexOutOfBoundsException.
		date += formatDate.substring(5, 7);
		date += formatDate.substring(8, 10);
		return date;
	}

	/**
	 * 金额显示格式 转换
	 * 
	 * @param mount
	 * @return
	 */
	public static String formatMount(String mount) {
		if (mount == null) {
			return "";
		}
		String mounts = mount.trim();
		if ("".equals(mounts) || !StringUtils.isDigital(mounts)) {
			return "";
		}
		String temp = "0";
		// The digits are read as cents and scaled by 0.01, so "12345" shows "123.45" and "5" shows
		// "0.05".
		double money = Long.parseLong(mounts) * 0.01;
		// Zero and negative values both display as "0.00".
		if (money > 0) {
			DecimalFormat df = new DecimalFormat("##0.00");
			temp = df.format(money);
		} else {
			temp = "0.00";
		}
		return temp;
	}

	/**
	 *
	 * 电话号码显示格式转换
	 *
	 * @param data
	 * @return
	 */
	public static String formatPhoneNo(String data) {
		if (data == null || "".equals(data)) {
			return "";
		}
		String tmp = data.replaceAll(" ", "");
		int l = tmp.length();
		// The first group has 3 characters and each later group has 4. l counts the characters
		// after the first group, so input of 3 or fewer characters is returned unchanged.
		l = l-3;
		int q = l/4;
		int r = l%4;
		int index = 0;
		if (l <= 0) {
			return tmp;
		}
		StringBuilder info = new StringBuilder();
		for (int i = 0; i < q+1; i++) {
			String a;
			if (i>0) {
				a = tmp.substring(index, index+4);
				index += 4;
			} else{
				a = tmp.substring(index, index+3);
				index += 3;
			}
			info.append(a);
			// An 11-digit number gives l 8, q 2 and r 0, so groups of 3, 4 and 4 produce "123 4567
			// 8901". Any remainder is appended after one more space.
			boolean needAppendSpace = i<q||(i==q&&r!=0);
			if (needAppendSpace) {
				info.append(" ");
			}
		}
		
		if (r>0) {
			String a = tmp.substring(index, index+r);
			info.append(a);
		}
		
		return info.toString();
	}
	
	

	/**
	 * 获取币种只读符号
	 * 
	 * @param currency
	 * @return
	 */
	public static String getCurrencyIdentify(String currency) {
		String currencyIdentify = "￥";
		int code = -1;
		if (null != currency) {
			// A null code falls to the default yuan sign. A non-numeric string makes
			// Integer.valueOf throw NumberFormatException.
			code = Integer.valueOf(currency);
		}
		switch (code) {
		case 36: // 澳大利亚元（AUD）
			currencyIdentify = "$";
			break;
		case 344: // 港元（HKD）
			currencyIdentify = "$";
			break;
		case 410: // 韩元（KRW）
			currencyIdentify = "₩";
			break;
		case 446: // 澳门元（MOP）
			currencyIdentify = "MOP$";
			break;
		case 764: // 泰铢（THB）
			currencyIdentify = "฿";
			break;
		case 826: // 英镑（GBP）
			currencyIdentify = "£";
			break;
		case 840: // 美元（USD）
			currencyIdentify = "$";
			break;
		case 901: // 新台币（TWD）
			currencyIdentify = "NT";
			break;
		case 978: // 欧元（EUR）
			currencyIdentify = "€";
			break;
		default:
			currencyIdentify = "￥";
			break;
		}
		return currencyIdentify;
	}

	/**
	 * 获取币种只读字符串
	 * 
	 * @param currency
	 * @return
	 */
	public static String getCurrencySymbol(String currency) {
		String currencySymbol = "RMB";
		int code = -1;
		if (null != currency) {
			// Switches on a code set different from getCurrencyIdentify. Null or unmatched codes
			// give "RMB", and non-numeric text throws NumberFormatException.
			code = Integer.valueOf(currency);
		}
		switch (code) {
		case 110: // 港元（HKD）
			currencySymbol = "HKD";
			break;
		case 116: // 日元（JPY）
			currencySymbol = "JPY";
			break;
		case 121: // 澳元（MOP）
			currencySymbol = "MOP";
			break;
		case 136: // 泰铢（THB）
			currencySymbol = "THB";
			break;
		case 300: // 欧元（EUR）
			currencySymbol = "EUR";
			break;
		case 302: // 丹麦克朗（DKK）
			currencySymbol = "DKK";
			break;
		case 502: // 美元（USD）
			currencySymbol = "USD";
			break;
		case 331: // 法郎（CHF）
			currencySymbol = "CHF";
			break;
		default:
			currencySymbol = "RMB";
			break;
		}
		return currencySymbol;
	}

	/**
	 * 获取币种简称
	 * 
	 * @param currency
	 * @return
	 */
	public static String getCurrencyUnit(String currency){
		String currencyUnit = "元";
		int code = -1;
		// Uses the same codes as getCurrencySymbol but returns the Chinese unit name. Null or
		// unmatched codes give "元".
		if (null != currency) {
			code = Integer.valueOf(currency);
		}
		switch (code) {
		case 110: // 港元（HKD）
			currencyUnit = "港元";
			break;
		case 116: // 日元（JPY）
			currencyUnit = "日元";
			break;
		case 121: // 澳元（MOP）
			currencyUnit = "澳元";
			break;
		case 136: // 泰铢（THB）
			currencyUnit = "泰铢";
			break;
		case 300: // 欧元（EUR）
			currencyUnit = "欧元";
			break;
		case 302: // 丹麦克朗（DKK）
			currencyUnit = "丹麦克朗";
			break;
		case 502: // 美元（USD）
			currencyUnit = "美元";
			break;
		case 331: // 法郎（CHF）
			currencyUnit = "法郎";
			break;
		default:
			currencyUnit = "元";
			break;
		}
		return currencyUnit;
	}
}
