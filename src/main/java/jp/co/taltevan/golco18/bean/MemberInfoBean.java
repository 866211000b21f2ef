/*
 * Holds one golf member's details, tee group and per-hole scores. It also finds the first hole
 * with a score entered, scanning in an order set by the member's group code.
 */
package jp.co.taltevan.golco18.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * ゴルフメンバーの情報を保持する。
 */
public class MemberInfoBean implements Serializable {

	/**
	 * Serializable用ID
	 */
	private static final long serialVersionUID = -586757249269186529L;

	/** ハンディキャップが取得できない場合の初期値 */
	public static final int HANDICAP_NONE = 99999;

	/** メンバーID(-1はヌル) */
	public long MemberId = -1;

	/* メンバー名 */
	public String MemberName;

	/* ハンディキャップ(99999はヌル) */
	public int HandiCap = HANDICAP_NONE;

	/* 生年月日 */
	public Date BirthDay;

	/* ID */
    public String Id;

	/* 組コード(0:不明 1:インコース 2:アウトコース) */
	public int GroupCode;

	/* 組名 */
	public String GroupTitle;

	/* グループ内番号(-1:不明) */
	public int GroupNumber = -1;

	/* スコアリスト */
	public List<MemberScoreBean> scores;

	/**
	 * 最初にスコアが入力されているホール番号を返す。
	 * OUTの組は入力がなければ-1、それ以外は10番ホールから探し、入力がなければ-10を返す。
	 */
	public int getLastInputHole() {
		// OUT groups scan scores from the first entry and return its 1-based position, so any list
		// length works.
		if (GroupCode == GroupInfoBean.GROUP_CODE_OUT) {

			if (scores != null) {
				int i = 1;
				for (MemberScoreBean score : scores) {

					if (score.isSet) {
						return i;
					}

					i++;
				}
				return -1;
			} else {
				return -1;
			}
		} else {
			if (scores != null) {

				// Other group codes scan holes 10 to 18 and then 1 to 9, so scores needs at least
				// 18 entries or get throws; for example, scores set only on holes 2 and 12 give
				// 12.
				for (int i = 9; i < 18; i++) {

					MemberScoreBean score = scores.get(i);
					if (score.isSet) {
						return (i + 1);
					}
				}

				for (int i = 0; i < 9; i++) {

					MemberScoreBean score = scores.get(i);
					if (score.isSet) {
						return (i + 1);
					}
				}
			} else {
				return -10;
			}
		}

		return -10;
	}
}
