/*
 * Serializable record of one course hole: its number, par and handicap, plus a flag marking that
 * the hole data was changed.
 */
package jp.co.taltevan.golco18.bean;

import java.io.Serializable;

/**
 * コース情報のホール情報を格納する。
 */
public class CourseHoleBean implements Serializable {

	private static final long serialVersionUID = -7895802425472347299L;

	/* ホール番号 */
	public int HoleNo;
	/* パー */
	public int Par;
	/* ハンディ */
	public int Hdcp;
	/** ホール情報の変更あり */
	public boolean isChanged;

}
