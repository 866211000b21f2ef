/*
 * Lets only digits and '/' into a text field, and drops every other character from the inserted
 * text.
 */
package jp.co.taltevan.golco18.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 日付入力欄に数字と「/」だけを通すフィルター（yyyyMMdd と yyyy/MM/dd）。
 */
public class InputDateFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		StringBuilder sb = new StringBuilder();
		// Example: pasting "2026-12-20" drops both dashes, and "20261220" replaces the inserted
		// text.
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (('0' <= c && c <= '9') || c == '/') {
				sb.append(c);
			}
		}
		// 全て通るときはnullを返して入力をそのまま使う
		return sb.length() == end - start ? null : sb.toString();
	}
}
