/*
 * Stores the app's UID, dev and osv strings and a set of competition IDs in one private
 * SharedPreferences file, and writes each change at once with commit(). A static field keeps the
 * instance last built from a Context, so code without a Context can reach it afterwards through
 * getPreference(). Competition IDs are kept as decimal strings in one string set, which is read,
 * copied, changed and written back whole on every add or delete.
 */
package jp.co.taltevan.golco18.pref;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリのプリファレンス（UID、デバイス情報、決済済みでプレイ開始前のコンペID）。
 */
public class PreferenceManager {

	private static final String PREF_NAME = "golco18";
	private static final String KEY_UID = "uid";
	private static final String KEY_DEV = "dev";
	private static final String KEY_OSV = "osv";
	private static final String KEY_COMPE_IDS = "compeIds";

	private static PreferenceManager preference;

	private final SharedPreferences sharedPreferences;

	private PreferenceManager(Context context) {
		sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * プリファレンスを取得する。引数なしのgetPreference()はここで作ったものを返す。
	 */
	public static PreferenceManager getPreference(Context context) {
		// Each call builds a new instance over the application context rather than the caller's,
		// and replaces the one that the no-argument getPreference() returns.
		preference = new PreferenceManager(context.getApplicationContext());
		return preference;
	}

	public static PreferenceManager getPreference() {
		// Null until getPreference(Context) has run at least once.
		return preference;
	}

	public String getUID() {
		// A key that was never written reads as the empty string.
		return sharedPreferences.getString(KEY_UID, "");
	}

	public void putUID(String uid) {
		sharedPreferences.edit().putString(KEY_UID, uid).commit();
	}

	public String getDev() {
		return sharedPreferences.getString(KEY_DEV, "");
	}

	public void putDev(String dev) {
		sharedPreferences.edit().putString(KEY_DEV, dev).commit();
	}

	public String getOsv() {
		return sharedPreferences.getString(KEY_OSV, "");
	}

	public void putOsv(String osv) {
		sharedPreferences.edit().putString(KEY_OSV, osv).commit();
	}

	/**
	 * 決済済みのコンペIDが保存されているときtrue。
	 */
	public boolean checkCompeId(long compeId) {
		return getCompeIds().contains(String.valueOf(compeId));
	}

	public void putCompeId(long compeId) {
		// Read, change and write back on a copy; adding an ID that is already stored leaves the
		// set unchanged.
		Set<String> ids = getCompeIds();
		ids.add(String.valueOf(compeId));
		sharedPreferences.edit().putStringSet(KEY_COMPE_IDS, ids).commit();
	}

	public void deleteCompeId(long compeId) {
		Set<String> ids = getCompeIds();
		ids.remove(String.valueOf(compeId));
		sharedPreferences.edit().putStringSet(KEY_COMPE_IDS, ids).commit();
	}

	/**
	 * Gives an empty set when nothing is stored, so checkCompeId is then false and deleteCompeId
	 * writes back an empty set.
	 */
	private Set<String> getCompeIds() {
		// 取得したSetは変更できないので複製する
		return new HashSet<String>(sharedPreferences.getStringSet(KEY_COMPE_IDS, new HashSet<String>()));
	}
}
