/*
 * Converts between strings and Dates with SimpleDateFormat, and measures the gap between two
 * Dates. Parsing is strict and must consume the whole string; otherwise it returns null instead of
 * throwing.
 */
package jp.co.taltevan.golco18.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日付変換のユーティリティ。
 */
public class DateUtil {

	/**
	 * 文字列を指定の書式で日付に変換する。変換できないときはnull。
	 */
	public static Date convertStringToDate(String strDate, String pattern) {
		if (StringUtil.isEmpty(strDate)) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Strict parsing rejects dates that would otherwise roll over, such as 20260230 turning
		// into March 2.
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(strDate, pos);
		// 末尾に余りがある文字列は日付と認めない
		if (date == null || pos.getIndex() != strDate.length()) {
			return null;
		}
		return date;
	}

	/**
	 * 入力欄の日付（yyyy/MM/dd または yyyyMMdd）を日付に変換する。変換できないときはnull。
	 */
	public static Date convertStringToDateForSlash(String strDate) {
		Date date = convertStringToDate(strDate, "yyyy/MM/dd");
		if (date == null) {
			// Only tried when the slash pattern fails; text left over at the end makes both fail,
			// as with "20261220/".
			date = convertStringToDate(strDate, "yyyyMMdd");
		}
		return date;
	}

	/**
	 * 日付を指定の書式の文字列に変換する。
	 */
	public static String convertDateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 2つの日付の差（dtFrom - dtTo）をミリ秒で返す。intに収まらない差（約24日超）はintの上限・下限になる。
	 */
	public static int getDifferenceDateMS(Date dtFrom, Date dtTo) {
		long diff = dtFrom.getTime() - dtTo.getTime();
		// Example: a gap of 30 days is 2,592,000,000 ms, which is above Integer.MAX_VALUE
		// (2,147,483,647), so it returns MAX_VALUE.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, diff));
	}
}
