package jp.co.taltevan.golco18.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * コンペ情報を格納する。
 */
public class CompeInfoBean implements Serializable {

	/**
	 * Changing this ID breaks deserialization of stored instances. ReferenceCompeId starts at -1
	 * rather than 0 until it is assigned.
	 */
	private static final long serialVersionUID = -1443487330599667319L;

	/* コンペID */
	public long CompeId;
	/* コンペ名 */
	public String CompeName;
	/* イベント日 */
	public Date EventDate;
	/* コース名 */
	public String CourseName;
	/* コンペステータス */
	public int CompeStatus;

	/* 本人フラグ */
	public int OwnerFlag;
	/* コンペオーナーID */
	public long OwnerMemberId;
	/* 本人の組コード(0:不明 1:インコース 2:アウトコース) */
	public int OnesGroupCode;
	/* 本人の組番号 */
	public int OnesGroupNumber;
	/* エントリー人数 */
	public int EntryCount;

	/** 参照コンペID */
	public long ReferenceCompeId = -1;

	/* コンペ一覧での位置情報 */
	public int[] CompeListPosition;

	/* スコアURL */
	public String ScoreURL;

}
