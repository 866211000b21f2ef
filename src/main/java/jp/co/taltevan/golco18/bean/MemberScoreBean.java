/*
 * Serializable record of one hole's score for a member: net and gross values, whether a score is
 * set, and a comment with its presence flag.
 */
package jp.co.taltevan.golco18.bean;

import java.io.Serializable;

/**
 * ゴルフメンバーのスコア情報を保持する。
 */
public class MemberScoreBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** netスコア */
	public int netScore;

	/** grossスコア */
	public int grossScore;

	/** スコアがセットされている */
	public boolean isSet;

	/** コメントが有り */
	public boolean hasComment;

	/** スコアにコメントがある場合のコメント文 */
	public String comment;
}
