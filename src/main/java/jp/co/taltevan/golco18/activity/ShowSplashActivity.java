/*
 * Runs the start-up splash screen, which registers or refreshes this device with the server and
 * then moves on to the competition list. onResume shows the app version and starts
 * SplashAsyncTask; its background step calls getDeviceData or checkDeviceData and leaves the
 * outcome in the shared fields uid and blUpdateDeviceFlag. onPostExecute then either shows an
 * error dialog or saves those values to preferences. After that it posts splashHandler with a
 * one-second delay, which opens ShowCompeListActivity and closes this screen.
 */
package jp.co.taltevan.golco18.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONObject;

public class ShowSplashActivity extends AbstractActivity {

	private PreferenceManager preference;				// preference

	private SplashAsyncTask splashAsyncTask = null;		// AsyncTask
	private PackageManager packageManager;				// パッケージマネージャー
	private PackageInfo packageInfo;					// パッケージ情報

	/**
	 * Set in the background step when the server returned a new UID or the stored model or OS
	 * release differs from this device; onPostExecute writes uid, model and release to preferences
	 * only when this is true.
	 */
	private boolean blUpdateDeviceFlag = false;			// デバイス登録フラグ
	/**
	 * Holds the UID read from preferences, or the one the server returned, until onPostExecute
	 * stores it.
	 */
	private String uid = "";							// UID

	// const
	private final int GET_DEVICE_DATA = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// レイアウトセット
			setContentView(R.layout.activity_show_splash);

			// プリファレンス設定
			preference = PreferenceManager.getPreference(this);

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("onCreate", element.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// パッケージマネージャ設定
			packageManager = this.getPackageManager();
			// packageInfo is read again by getDeviceData for the app version field, so it must be
			// set before the task is started below.
			packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);

			// タイトルにバージョン情報セット
			TextView lblVersion = (TextView) findViewById(R.id.lblVersion);
			lblVersion.setText("Ver " + packageInfo.versionName);

			// AsyncTask動かす
			splashAsyncTask = new SplashAsyncTask();
			// This runs on every resume, so the device check and the delayed move to the list
			// repeat whenever the screen comes back to the foreground.
			splashAsyncTask.execute(GET_DEVICE_DATA);

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("onResume", element.toString());
			}
			showErrorDialog("システムエラーが起きました。");

			finish();
		}
	}

	// エラーダイアログ生成
	@Override
	protected Dialog createErrorDialog() {

		AlertDialog.Builder dlg = null;

		try {
			dlg = new AlertDialog.Builder(this);
			// タイトル設定
			dlg.setTitle("エラー");
			// メッセージ
			dlg.setMessage(strMessage);
			// Positive
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(99);

					// Pressing OK also closes the splash screen, so an error never leads on to the
					// list screen.
					finish();
				}
			});

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("createErrorDialog", element.toString());
			}
		}

		return dlg.create();
	}

	/**
	 * デバイスデータ取得・更新
	 * @param strUid
	 * @return
	 * @throws Exception
	 */
	private JSONObject getDeviceData (String strUid) throws Exception {

		// Builds the request body and posts it; the stored UID is added under "uid" only when
		// strUid is non-empty, so a first registration sends no UID. The result is the server's
		// parsed JSON reply.
		JSONObject json = null;
		try {
			json = new JSONObject();
			// UID設定
			if (!StringUtil.isEmpty(strUid))
				json.put("uid", preference.getUID());

			// 言語
			json.put("lng", "ja");
			json.put("api", 1);
			// デバイス情報
			json.put("dev", Build.MODEL);
			// OSコード
			json.put("osc", "2");
			json.put("osv", Build.VERSION.RELEASE);
			// The version name comes from packageInfo, which onResume sets before starting the
			// task.
			json.put("apv", packageInfo.versionName);

			// API発行
			json = WebDao.postJsonData("https://www.compeapp.example/service/set/device.php", json.toString());

		} catch (Exception e) {
			// The exception is passed on unchanged, so doInBackground can tell a
			// ServerApiException, whose message is shown to the user, from any other failure.
			throw e;
		}
		return json;
	}

	/**
	 * デバイス情報更新チェック
	 * @return 更新有:true データ同じ:false
	 */
	private boolean checkDeviceData () {

		boolean blRet = false;

		// check dev
		String strDev = preference.getDev();
		// Either check alone marks the device as changed: with the same model but a stored OS
		// release that differs from Build.VERSION.RELEASE, the result is true.
		if (!strDev.equals(Build.MODEL)) {
			blRet = true;
		}
		// check osv
		String strOsv = preference.getOsv();
		if (!strOsv.equals(Build.VERSION.RELEASE)) {
			blRet = true;
		}

		return blRet;
	}

	/**
	 * インナークラス
	 */
	private class SplashAsyncTask extends AsyncTask<Integer, Integer, Integer> {

		// エラーメッセージ
		private String strMessage = "";

		@Override
		protected Integer doInBackground(Integer...params) {
			// Returned unchanged when the task is started with no arguments; onPostExecute has no
			// case for it, so nothing follows.
			int intRet = -1;

			try {
				if (params.length == 0){
					return intRet;
				}
				intRet = params[0];
				switch (intRet) {
				case GET_DEVICE_DATA: // デバイス情報取得
	 				// UID取得
		 			uid = preference.getUID();

		 			// An empty stored UID means the device was never registered, so it registers
		 			// now; otherwise it only re-sends when the model or OS release changed.
		 			if (StringUtil.isEmpty(uid)) {
						// UIDが空なら登録
						JSONObject objRes = getDeviceData(uid);
						// If the reply has no "uid", the flag stays false and nothing is saved, so
						// registration is tried again on the next start.
						blUpdateDeviceFlag = objRes.has("uid");
						if (blUpdateDeviceFlag) {
							uid = objRes.getString("uid");
						}
		 			}
		 			else {
		 				// バージョン変更チェック
		 				blUpdateDeviceFlag = checkDeviceData();
		 				// The reply is ignored here; the true flag makes onPostExecute store the
		 				// current model and release along with the existing UID.
		 				if (blUpdateDeviceFlag) {
		 					// バージョンが違うとき登録し直す
		 					getDeviceData(uid);
		 				}
		 			}
					break;

				default:
					break;
				}

			} catch (ServerApiException serverApiE) {
				for (StackTraceElement element : serverApiE.getStackTrace()) {
					Log.e("onResume", element.toString());
				}
				// The server's own message is kept for the dialog, while any other failure below
				// gets the generic system-error text.
				strMessage = serverApiE.getMessage();

			} catch (Exception e) {
				for (StackTraceElement element : e.getStackTrace()) {
					Log.e("onCreate", element.toString());
				}
				strMessage = "システムエラーが起きました。";
			}

			return intRet;
		}

		protected void onPostExecute(Integer result) {
			try {
				// An error message is checked before the result, so a failed check never saves
				// preferences or moves on to the list.
				if (!StringUtil.isEmpty(strMessage)) {
					showErrorDialog(strMessage);
				}
				else {
					switch (result) {
					case GET_DEVICE_DATA:
						// プリファレンスにセット
						if (blUpdateDeviceFlag) {
							preference.putUID(uid);
			 				preference.putDev(Build.MODEL);
							preference.putOsv(Build.VERSION.RELEASE);
						}

						// 1秒スプラッシュを表示する
						Handler hdl = new Handler();
						// splashHandler runs on the main thread after 1000 ms and so keeps the
						// splash visible for about one second.
						hdl.postDelayed(new splashHandler(), 1000);
						break;
					}
				}

			} catch (Exception e) {
				for (StackTraceElement element : e.getStackTrace()) {
					Log.e("onCreate", element.toString());
				}
				showErrorDialog("システムエラーが起きました。");

				finish();
			}
		}

	}

	/**
	 * スプラッシュハンドラー
	 */
	class splashHandler implements Runnable {
		public void run() {
			try {
				// コンペ一覧画面に移動
				Intent i = new Intent(getApplication(), ShowCompeListActivity.class);
				startActivity(i);
				// Finishing after starting the list removes the splash from the back stack; the
				// transition override follows, as Android requires it right after startActivity or
				// finish.
				finish();

				// アニメーション
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			} catch (Exception e) {
				for (StackTraceElement element : e.getStackTrace()) {
					Log.e("run", element.toString());
				}
				showErrorDialog("システムエラーが起きました。");

				finish();
			}
		}
	}

}
