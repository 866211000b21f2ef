package jp.co.taltevan.golco18.bean;

import java.io.Serializable;

/**
 * 【Golco18）】
 * スコア情報を格納する
 */
public class ScoreInfoBean implements Serializable {

	// Serializable用ID
	private static final long serialVersionUID = 1930726522125220496L;

	/* NETスコア */
	public String NetScore;
	/* ホール番号 */
	public String HoleNo;

	/* リタイヤフラグ（1:リタイア） */
	public int Retired;

	/* メンバーID */
	public long MemberId;

	/* ランク */
	public int Rank;
}
