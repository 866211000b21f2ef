/*
 * Holds one tee group of members with its code and number, and the prev and next links that
 * GolconBean sets up as a ring. getLastInputHole reduces the members' own results to a single hole
 * number.
 */
package jp.co.taltevan.golco18.bean;

import java.io.Serializable;
import java.util.List;

/**
 * ゴルフメンバーの組情報を保持する。
 */
public class GroupInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

    /** グループコード：IN */
    public static final int GROUP_CODE_IN = 1;
    /** グループコード：OUT */
    public static final int GROUP_CODE_OUT = 2;

	/** グループコード */
	public int code;

	/** グループ No */
	public int no;

	/** メンバーリスト */
	public List<MemberInfoBean> members;

	/** 前列へのポインター */
	public GroupInfoBean prev;

	/** 次列へのポインター */
	public GroupInfoBean next;

	/**
	 * グループの入力ホールを取得する。
	 *
	 * @return 入力がある場合は、メンバーの入力ホールの最小値を返す。
	 *         入力がない場合は、OUTの組は-1、それ以外は-10を返す。
	 */
	public int getLastInputHole() {

		// Fallback when no member has input: -1 for OUT groups, -10 otherwise.
		int ih = -10;
		if (code == GROUP_CODE_OUT) {
			ih = -1;
		}

		if (members == null) {
			return ih;
		}

		/* メンバーの入力ホール番号の最小値を調べていく */
		int ll = 999;
		for (MemberInfoBean member : members) {

			int x = member.getLastInputHole();

			// Only positive hole numbers count, so a member's -1 or -10 is ignored; for example,
			// results 3, -1 and 5 give 3.
			if ((x > 0) && (x < ll)) {

				ll = x;
			}
		}

		if (ll < 999) {
			ih = ll;
		}

		return ih;
	}
}
