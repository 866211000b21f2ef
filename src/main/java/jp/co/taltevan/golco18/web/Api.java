/*
 * Builds JSON request bodies for the tournament and score services and sends each through
 * WebDao.postJsonData, returning its parsed reply. Every request carries the stored user ID,
 * language ja, API level 1 and the tournament id tid, plus the fields each call adds. Failures
 * from the preference lookup, JSON building or transport reach the caller unchanged, since each
 * catch only rethrows.
 */
package jp.co.taltevan.golco18.web;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.taltevan.golco18.pref.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Api {

	/**
	 * 大会を取得.
	 * 
	 * @param tid
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getTourney(long tid) throws Exception {
		try {
			JSONObject json = new JSONObject();
			json.put("uid", PreferenceManager.getPreference().getUID());
			json.put("lng", "ja");
			json.put("api", 1);
			json.put("tid", tid);
			return WebDao.postJsonData("https://api.golfscore.example/service/get/tourney.php", json.toString());
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * スコアを取得.
	 * 
	 * @param tid
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getScoreByHole(long tid) throws Exception {
		// Passes nulls so neither the gcd nor the gno filter is sent.
		return getScoreByHole(tid, null, null);
	}

	/**
	 * ホールごとのスコアを取得.
	 * 
	 * @param tid
	 * @param gcd
	 * @param gno
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getScoreByHole(long tid, Integer gcd,
			Integer gno) throws Exception {
		try {
			JSONObject json = new JSONObject();
			json.put("uid", PreferenceManager.getPreference().getUID());
			json.put("lng", "ja");
			json.put("api", 1);
			json.put("tid", tid);
			// A null filter is left out of the body entirely rather than sent as JSON null.
			if (gcd != null) {
				json.put("gcd", gcd);
			}
			if (gno != null) {
				json.put("gno", gno);
			}
			return WebDao.postJsonData("https://api.golfscore.example/service/get/tourney/score/byhole.php",
					json.toString());
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 1プレイヤーのスコアを取得.
	 * 
	 * @param tid
	 * @param mid
	 * @param no
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getScore(long tid, long mid, int no)
			throws Exception {
		try {
			JSONObject json = new JSONObject();
			json.put("uid", PreferenceManager.getPreference().getUID());
			json.put("lng", "ja");
			json.put("api", 1);
			json.put("tid", tid);
			json.put("mid", mid);
			// Unlike getScoreByHole, mid and no are always included.
			json.put("no", no);
			return WebDao.postJsonData("https://api.golfscore.example/service/get/tourney/score.php", json.toString());
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * スコアを登録.
	 * 
	 * @return
	 * @throws Exception
	 */
	public static JSONObject setScore(long tid, List<Map<String, Object>> slst)
			throws Exception {
		try {
			JSONObject json = new JSONObject();
			json.put("uid", PreferenceManager.getPreference().getUID());
			json.put("lng", "ja");
			json.put("api", 1);
			json.put("tid", tid);
			// Each map in slst becomes one object in the slst array, in list order.
			json.put("slst", toArray(slst));
			return WebDao.postJsonData("https://api.golfscore.example/service/set/tourney/score.php", json.toString());
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * MapからJSONArrayに変換する.
	 * 
	 * @param src
	 * @return
	 * @throws JSONException
	 */
	private static JSONArray toArray(List<Map<String, Object>> src)
			throws JSONException {
		JSONArray json = new JSONArray();
		// An empty list gives an empty array, and a null list throws NullPointerException at the
		// for-each. Every entry is copied as a key-value pair; an entry with a null value is
		// dropped, since JSONObject.put with null removes the key.
		for (Map<String, Object> map : src) {
			JSONObject obj = new JSONObject();
			Iterator<Entry<String, Object>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Object> entry = it.next();
				obj.put(entry.getKey(), entry.getValue());
			}
			json.put(obj);
		}
		return json;
	}
}
