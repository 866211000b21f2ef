package jp.co.taltevan.golco18.bean;

import java.util.Date;

/**
 * コメントを保持する。
 */
public class CommentBean {
	/* コメントを入力したメンバーの名前 */
	public String CompeMemberName;
	/* コメントを入力したメンバーID */
	public long CompeMemberId;
	/* コンペスコアID */
	public long CompeScorId;
	/* ホール番号 */
	public int HoleNumber;
	/* コメント文 */
	public String Comment;
	/* コメント入力日時 */
	public Date CommentDate;
}
