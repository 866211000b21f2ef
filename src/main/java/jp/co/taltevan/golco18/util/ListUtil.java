/*
 * Returns a saved {first visible row, top offset} pair unchanged, or a new {0, 0} when it is null
 * or shorter than two.
 */
package jp.co.taltevan.golco18.util;

/**
 * リスト操作のユーティリティ。
 */
public class ListUtil {

	/**
	 * リストの表示位置 {先頭に見える行, その行の上端} を返す。無いときは {0, 0}。
	 */
	public static int[] setListPosition(int[] position) {
		if (position == null || position.length < 2) {
			return new int[] { 0, 0 };
		}
		return position;
	}
}
