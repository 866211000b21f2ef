/*
 * Serializable record that pairs an entry member with an input position, a total score and a
 * comment that stay null until set, and a retire flag.
 */
package jp.co.taltevan.golco18.bean;

import java.io.Serializable;

/**
 * エントリーメンバーのスコア情報を保持する。
 */
public class EntryScoreInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/* メンバー情報 */
	public MemberInfoBean member;

	/* 入力番号 */
	public int position;

	/* 総スコア */
	public Integer score = null;

	/* スコアのコメント */
	public String comment = null;

	/* リタイヤフラグ（true:リタイヤ） */
	public boolean isRetire;
}
