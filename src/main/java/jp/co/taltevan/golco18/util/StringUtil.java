/*
 * String helpers for empty and number checks, and for the signed handicap and net-score text the
 * screens show and read back.
 */
package jp.co.taltevan.golco18.util;

/**
 * 文字列のユーティリティ。
 */
public class StringUtil {

	/**
	 * nullまたは空文字のときtrue。
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * long値に変換できるときtrue。
	 */
	public static boolean isLong(String str) {
		try {
			// Null or non-numeric input makes parseLong throw NumberFormatException, so it returns
			// false.
			Long.parseLong(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * ハンディキャップの表示文字列。負の値（プラスハンディ）は「+」を付けて表す（-3は"+3"）。
	 */
	public static String handicap(int handicap) {
		if (handicap < 0) {
			return "+" + (-handicap);
		}
		return String.valueOf(handicap);
	}

	/**
	 * 入力されたハンディキャップを数値にする。「+」付きはプラスハンディで負の値（"+3"は-3）。
	 *
	 * @throws NumberFormatException 数値でないとき
	 */
	public static int handicap(String handicap) {
		// Spaces around the value are trimmed first; null throws NullPointerException, and "+"
		// alone throws NumberFormatException.
		String str = handicap.trim();
		if (str.startsWith("+")) {
			return -Integer.parseInt(str.substring(1));
		}
		return Integer.parseInt(str);
	}

	/**
	 * ホールのネットスコアのパーに対する記号（◎ -2以下、○ -1、－ パー、△ +1、それより多いときは+n）。
	 */
	public static String netSign(int par, int gross, int net) {
		// Example: par 4 and net 6 give a diff of 2 and "+2"; net 2 gives "◎".
		int diff = net - par;
		if (diff <= -2) {
			return "◎";
		} else if (diff == -1) {
			return "○";
		} else if (diff == 0) {
			return "－";
		} else if (diff == 1) {
			return "△";
		}
		return "+" + diff;
	}

	/**
	 * ネットスコアの合計をパーとの差で表す（"+3"、"-1"、パーは"±0"）。スコアが無いときは空文字。
	 */
	public static String netScore(int parTotal, int grossTotal, int netTotal) {
		// A gross total of 0 means no scores yet. Example: par 72 and net 75 give "+3".
		if (grossTotal == 0) {
			return "";
		}
		int diff = netTotal - parTotal;
		if (diff == 0) {
			return "±0";
		}
		return diff > 0 ? "+" + diff : String.valueOf(diff);
	}
}
