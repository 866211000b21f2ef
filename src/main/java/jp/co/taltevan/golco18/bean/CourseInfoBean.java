package jp.co.taltevan.golco18.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * コース情報を格納する。
 */
public class CourseInfoBean implements Serializable {

	// Serializable用ID
	private static final long serialVersionUID = -9223365445095900668L;

	/** コースID */
	public long CourseId;

	/* コース名 */
	public String CourseName;

	/* 都道府県コード */
	public int intPrefectureCode;

	/* 都道府県名 */
	public String strPrefectureName;

	/* 地方区分コード */
	public int intAreaCode;

	/* 地方区分名 */
	public String strAreaName;

	/** 検索時のコース名 */
	public String strSearchCourseName;

	/** ホール情報リスト */
	public ArrayList<CourseHoleBean> lstCourseHoleBean;
}
