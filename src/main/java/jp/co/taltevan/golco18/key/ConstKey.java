/*
 * Pairs each group code with its number and display text: In is 1 and shows "IN", Out is 2 and
 * shows "OUT".
 */
package jp.co.taltevan.golco18.key;

/**
 * 定数キー。
 */
public class ConstKey {

	/** 組コード（1:インコース 2:アウトコース）と組名の表記 */
	public enum GROUP_CODE {
		In(1, "IN"), Out(2, "OUT");

		private final int value;
		private final String text;

		private GROUP_CODE(int value, String text) {
			this.value = value;
			this.text = text;
		}

		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
