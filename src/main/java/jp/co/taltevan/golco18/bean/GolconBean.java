/*
 * Holds one competition's data and builds cached views over it on demand. MemberInfoList and
 * GroupInfoList derive lists from lhmMemberInfoBean in its insertion order and keep them until
 * clearCache drops them. So the map must be complete before the first call, or the caches must be
 * cleared after it changes. getHoles fetches the competition's hole data through Api.getTourney
 * and stores it in entCourseInfoBean, which clearCache(true) also discards.
 */
package jp.co.taltevan.golco18.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.taltevan.golco18.web.Api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * コンペのデータを管理する。
 *
 */
public class GolconBean implements Serializable {

	private static final long serialVersionUID = 1L;

    /** コンペ情報 */
    public CompeInfoBean entCompeInfoBean;

    /** 本人情報 */
    public MemberInfoBean entMemberInfoBean;

    /** コース情報（必要時に初期化） */
    public CourseInfoBean entCourseInfoBean;

    /** メンバー情報 */
    public LinkedHashMap<Long, MemberInfoBean> lhmMemberInfoBean;

    /** 組単位のインフォリスト */
    private ArrayList<GroupInfoBean> lstGroupInfoBean;

    /** メンバーのインフォリスト */
    private ArrayList<MemberInfoBean> lstMemberInfoBean;

	/**
	 * メンバーインフォの配列リストを作成し返す。
	 */
	public ArrayList<MemberInfoBean> MemberInfoList() {

    	// Returns the cached list, so later changes to lhmMemberInfoBean are not seen until
    	// clearCache resets it.
    	if (lstMemberInfoBean != null) {
    		return lstMemberInfoBean;
    	}

    	lstMemberInfoBean = new ArrayList<MemberInfoBean>();

    	// A null map yields an empty list, and that empty list is cached like any other.
    	if (lhmMemberInfoBean != null) {
    		Collection<MemberInfoBean> vl = lhmMemberInfoBean.values();
    		lstMemberInfoBean.addAll(vl);
    	}

    	return lstMemberInfoBean;
    }


	/**
	 * グループインフォの配列リストを作成し返す。
	 */
	public List<GroupInfoBean> GroupInfoList() {

    	// Like MemberInfoList, this returns the cached groups, whose prev and next links were set
    	// when they were built.
    	if (lstGroupInfoBean != null) {
    		return lstGroupInfoBean;
    	}

    	lstGroupInfoBean = new ArrayList<GroupInfoBean>();

    	if (lhmMemberInfoBean != null) {

        	GroupInfoBean bnkGroupInfoBean = null;
        	GroupInfoBean groupInfoBean = null;

        	Collection<MemberInfoBean> vl = lhmMemberInfoBean.values();
	        Iterator<MemberInfoBean> it = vl.iterator();
	        while (it.hasNext()) {

	        	MemberInfoBean memberInfoBean = it.next();

	        	// A new group starts whenever GroupCode or GroupNumber differs from the previous
	        	// member's, so members of one group that are not adjacent in map order form
	        	// separate groups; for example (1,1),(1,1),(2,1),(1,1) gives three groups.
	        	if ((bnkGroupInfoBean == null) || (memberInfoBean.GroupCode != bnkGroupInfoBean.code) || (memberInfoBean.GroupNumber != bnkGroupInfoBean.no)) {

	        		groupInfoBean = new GroupInfoBean();

	        		groupInfoBean.code = memberInfoBean.GroupCode;
	        		groupInfoBean.no = memberInfoBean.GroupNumber;
	        		groupInfoBean.members = new ArrayList<MemberInfoBean>();

	        		/* グループリストに追加 */
	        		lstGroupInfoBean.add(groupInfoBean);

	        		/* バックアップ */
	        		bnkGroupInfoBean = groupInfoBean;
	        	}

	        	/* 現在のグループにメンバーを追加 */
	        	groupInfoBean.members.add(memberInfoBean);
	        }

	        /* 【コンテナ】が1件以上の場合、前後列のリンクを繋ぐ */
	        int gl = lstGroupInfoBean.size();
	        // Links the groups into a ring so that no group's prev or next is left null; a single
	        // group points to itself both ways.
	        if (gl > 0) {
	        	/* コンテナが1件の場合 */
	        	if (gl == 1) {

	        		groupInfoBean = lstGroupInfoBean.get(0);

	        		groupInfoBean.prev = groupInfoBean;
	        		groupInfoBean.next = groupInfoBean;

	        	}
	        	/* コンテナが2件以上の場合 */
	        	else {

	        		/* 1グループ前に最終グループを設定 */
	        		bnkGroupInfoBean = lstGroupInfoBean.get(gl - 1);

	                // Starting with the last group as predecessor, each group is linked to the one
	                // before it, which also closes the ring: for groups A, B, C, A.prev is C and
	                // C.next is A.
	                for (GroupInfoBean grb : lstGroupInfoBean) {

	                	grb.prev = bnkGroupInfoBean;
	                	bnkGroupInfoBean.next = grb;

	                	bnkGroupInfoBean = grb;
	                }
	        	}
	        }
    	}

    	return lstGroupInfoBean;
	}

	/**
	 * コースのホール情報を取得する。
	 */
	public ArrayList<CourseHoleBean> getHoles() throws Exception {

		/* コースインフォ初期化 */
		CourseInfoBean courseInfoBean = entCourseInfoBean;
		// An existing course that already has holes is returned without a fetch; an existing
		// course without holes keeps its other fields and only gets its holes filled in.
		if (courseInfoBean != null) {

			if (courseInfoBean.lstCourseHoleBean != null) {
				return courseInfoBean.lstCourseHoleBean;
			}
		}
		else {
			// The new course object is stored in the field before the fetch, so it remains in
			// place even if the fetch throws.
			courseInfoBean = new CourseInfoBean();
			/* フィールドにセットしておく */
			entCourseInfoBean = courseInfoBean;
		}

		/* ホールリスト初期化 (kept only once it is whole, so a failed fetch is tried again) */
		ArrayList<CourseHoleBean> lstCourseHoleBean = new ArrayList<CourseHoleBean>();

		// Requires entCompeInfoBean to be set. The holes come from the response's hlst array with
		// keys no, par and hc, and org.json throws if any of these is missing.
		JSONObject jsonCompe = Api.getTourney(entCompeInfoBean.CompeId);

		JSONArray hlst = jsonCompe.getJSONArray("hlst");
		for (int i = 0; i < hlst.length(); i++) {
			JSONObject JsonHole = hlst.getJSONObject(i);

			CourseHoleBean courseHoleBean = new CourseHoleBean();
			courseHoleBean.HoleNo = JsonHole.getInt("no");
			courseHoleBean.Par = JsonHole.getInt("par");
			courseHoleBean.Hdcp = JsonHole.getInt("hc");

			/* ホールリストに追加 */
			lstCourseHoleBean.add(courseHoleBean);
		}
		courseInfoBean.lstCourseHoleBean = lstCourseHoleBean;

		return courseInfoBean.lstCourseHoleBean;
	}

	/**
	 * コンペ情報を初期化する（全キャッシュをクリアー）
	 * コース情報を含む
	 */
	public void clearCache() {
		clearCache(true);
	}

	/**
	 * コンペ情報を初期化する。
	 *
	 * @param flIncludeCourse
	 *            コース情報を含む
	 */
	public void clearCache(boolean flIncludeCourse) {
	
		/** メンバーリスト */
		lstMemberInfoBean = null;
	
		/** 組単位リスト */
		lstGroupInfoBean = null;
	
		/** コース情報 */
		if (flIncludeCourse) {
			// With false, the course and its holes survive, so getHoles returns them without
			// fetching again.
			entCourseInfoBean = null;
		}
	}
}
