/*
 * Shows the user's competitions in a list fetched from a server and lets the user open one, create
 * one, or join one by entering an ID. Each onResume starts a background task with SHOW_COMPE_LIST.
 * inBackground posts the request and stores the response in threadJson, and postExecute on the UI
 * thread parses it into CompeInfoBean rows, installs a new adapter and scrolls to the saved
 * position. Joining goes through dialog 17, whose button stores strJoinId and runs JOIN_COMPE,
 * which posts the join and then refetches the list. The scroll position is a pair of first visible
 * row and its top offset; it travels to the next screen in entGolconBean and is kept in the saved
 * instance state. Back must be released twice within two seconds to close the screen.
 */
package jp.co.taltevan.golco18.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.adapter.CompeListAdapter;
import jp.co.taltevan.golco18.bean.CompeInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.DateUtil;
import jp.co.taltevan.golco18.util.ListUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowCompeListActivity extends AbstractListActivity implements View.OnClickListener {
	// インテントオブジェクト受け取り用値オブジェクト
	private GolconBean		entGolconBean	= null;
	private PreferenceManager preference;
	private TextView lblTitle;
	/**
	 * Kept so that the second Back release can cancel the exit toast while it is still showing.
	 */
	private Toast mToast;
	private static final int APP_EXIT_TOAST_DURATION   = Toast.LENGTH_SHORT;
	private static final long APP_EXIT_TOAST_DURATION_MS = 2000;
	/**
	 * Time in ms of the last Back release that showed the exit toast; starting at 0 makes the
	 * first release show it.
	 */
	private long mLastBackPressed  = 0;
	/**
	 * Rebound each time the join dialog is built, and read later by that dialog's positive button
	 * listener.
	 */
	private EditText txtJoin;
	/**
	 * Written by the background task and read on the UI thread, hence volatile. It holds the last
	 * list response.
	 */
	private volatile JSONObject threadJson				= null;
	/** The join ID the join dialog hands to the background task, apart from the list response. */
	private volatile String strJoinId					= null;

	// バックグラウンド処理ID
	private final int SHOW_COMPE_LIST					= 1;
	/**
	 * Task IDs passed to LoadingAsyncTask.execute; inBackground and postExecute switch on these
	 * same values.
	 */
	private final int JOIN_COMPE						= 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			// Viewを作成
			setContentView(R.layout.activity_show_compe_list);

			// Preferenceの読み込み
			preference = PreferenceManager.getPreference(this);

			// View
			lblTitle = (TextView)findViewById(R.id.lblTitle);
			// How to ボタン
			Button btnHowTo			= (Button)findViewById(R.id.btnHowTo);
			btnHowTo.setOnClickListener(this);
			// コンペに参加
			ImageView imgJoinCompe			= (ImageView)findViewById(R.id.imgJoinCompe);
			imgJoinCompe.setOnClickListener(this);
			// コンペを作成
			ImageView imgCreateCompe			= (ImageView)findViewById(R.id.imgCreateCompe);
			imgCreateCompe.setOnClickListener(this);

			// インテントオブジェクトの受け取り
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// インテントオブジェクト受け取り
				entGolconBean  = (GolconBean)extras.getSerializable("entGolconBean");
			}

			// リスト位置
			int aryCompeListPosityon[] = new int[2];

			// Only the scroll position is taken from an incoming bean; without one the pair stays
			// {0, 0}, the top of the list.
			if (entGolconBean != null && entGolconBean.entCompeInfoBean != null) {
				aryCompeListPosityon = ListUtil.setListPosition(entGolconBean.entCompeInfoBean.CompeListPosition);
			}

			// インテントオブジェクト生成
			entGolconBean = new GolconBean();
			// The bean is rebuilt so nothing else from the intent is carried on; postExecute reads
			// CompeListPosition from it, so this object must exist before the first list load.
			entGolconBean.entCompeInfoBean = new CompeInfoBean();
			entGolconBean.entCompeInfoBean.CompeListPosition = aryCompeListPosityon;

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("onCreate", element.toString());
			}
			// エラーダイアログ表示
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		try {
			lblTitle.setText(R.string.g020_title);

			// The list is refetched on every resume, which comes after onRestoreInstanceState has
			// put back any saved position, so postExecute scrolls there.
			loadingAsyncTask = new LoadingAsyncTask();
			loadingAsyncTask.execute(SHOW_COMPE_LIST);

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("onResume", element.toString());
			}
			// エラーダイアログ表示
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		try {
			// 再開時のリスト位置
			if(getListView().getCount() > 0){
				// First visible adapter position and the pixel top of the first child, e.g. {5,
				// -20} when row 5 sits 20 px above the list top; setSelectionFromTop takes the
				// same pair.
				int aryCompeListPosition[] = {getListView().getFirstVisiblePosition(), getListView().getChildAt(0).getTop()};
				outState.putIntArray("AreaPosition", aryCompeListPosition);
			}

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("onSaveInstanceState", element.toString());
			}
			// エラーダイアログ表示
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){

		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate, so entGolconBean is already built; the restored pair is used once
		// the list loads in postExecute.
		try {
			// 再開時のリスト位置
			entGolconBean.entCompeInfoBean.CompeListPosition = ListUtil.setListPosition(savedInstanceState.getIntArray("AreaPosition"));

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("onRestoreInstanceState", element.toString());
			}
			// エラーダイアログ表示
			showErrorDialog("システムエラーが起きました。");
		}
	}

	public void onClick(View v) {

		try {
			if (R.id.imgCreateCompe == v.getId()) {
				// コンペ作成画面生成
				Intent intent = new Intent(this, RegisterCompeActivity.class);

				// 再開時のリスト位置
				if(getListView().getCount() > 0){
					int aryCompeListPosition[] = {getListView().getFirstVisiblePosition(), getListView().getChildAt(0).getTop()};
					// Stored in the bean passed to the next screen; onCreate reads
					// CompeListPosition back from any bean it receives.
					entGolconBean.entCompeInfoBean.CompeListPosition = aryCompeListPosition;
				}

				// インテントオブジェクトの設定
				entGolconBean.clearCache(false);

				intent.putExtra("entGolconBean", entGolconBean);
				// コンペ作成画面へ
				startActivity(intent);

				// Activity終了
				finish();

			} else if (R.id.imgJoinCompe == v.getId()) {

				// コンペ参加
				showDialog(17);
			} else if (R.id.btnHowTo == v.getId()) {
				// ブラウザへ飛ぶ
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.golfapp.example/operation.html"));
				startActivity(intent);
			}
		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("onClick", element.toString());
			}
			// エラーダイアログ表示
			showErrorDialog("システムエラーが起きました。");

		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		try {
			// 選択されたコンペ情報取得
			CompeInfoBean entCompeInfo = (CompeInfoBean)l.getItemAtPosition(position);

			// 再開時のリスト位置
			if(getListView().getCount() > 0){
				// The position is stored on the chosen row's bean, which then becomes
				// entGolconBean's compe info, so it travels with the selection.
				int aryCompeListPosition[] = {getListView().getFirstVisiblePosition(), getListView().getChildAt(0).getTop()};
				entCompeInfo.CompeListPosition = aryCompeListPosition;
			}

			// ローカルに保存
			entGolconBean.entCompeInfoBean = entCompeInfo;

			// コンペ情報確認画面生成
			Intent intent = new Intent(this, ShowConfirmCompeInfoActivity.class);

			// インテントオブジェクトの設定
			entGolconBean.clearCache(false);

			intent.putExtra("entGolconBean", entGolconBean);
			// コンペ情報確認画面へ
			startActivity(intent);

			// Activity終了
			finish();

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("onListItemClick", element.toString());
			}
			// エラーダイアログ表示
			showErrorDialog("システムエラーが起きました。");
		}
	}

	/***************************************************************
	 * バックキーが押された場合に終了
	 ***************************************************************/
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// For Back, both press and release return true and so are consumed; super never sees Back
		// unless the handling throws.
		boolean dispatch = true;
		try
		{
			int keyCode = event.getKeyCode();
			switch(keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Only the release counts. After a release at 10000 ms, one at 11500 ms finds
					// 10000 < 9500 false and finishes, while one at 12500 ms finds 10000 < 10500
					// true and shows the toast again.
					if(event.getAction() == KeyEvent.ACTION_UP) {
						// バックボタン上げた時のみ動作
						if(mLastBackPressed < System.currentTimeMillis() - APP_EXIT_TOAST_DURATION_MS) {
							mToast = Toast.makeText(getApplicationContext(),
								R.string.g020_pop_msg,
								APP_EXIT_TOAST_DURATION);
							mToast.show();
							mLastBackPressed = System.currentTimeMillis();
							dispatch = true;
						} else {
							if(mToast != null) {
								// The toast is made with the application context, so it is
								// cancelled explicitly when the screen closes.
								mToast.cancel();
							}
							// Activity終了
							finish();
						}
					}
					// バックキーのイベントはここで消費する
					return(dispatch);
				default:
					// 処理なし
					break;
			}
		}
		catch (Exception e)
		{
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("dispatchKeyEvent", element.toString());
			}
			// エラーダイアログ表示
			showErrorDialog("システムエラーが起きました。");
		}

		// Reached for every key other than Back, and when the Back handling throws.
		dispatch = super.dispatchKeyEvent(event);

		return(dispatch);
	}


	@Override
	protected Dialog onCreateDialog(int id) {


		// For other IDs, or if building the join dialog throws, the base class result is what is
		// returned.
		Dialog ret = super.onCreateDialog(id);

		switch (id) {
			case 17: // コンペ（ラウンド）参加
				try {
					// showDialog keeps this dialog and reuses it until removeDialog(17) in
					// postExecute drops it.
					ret = createCompeJoinDialog();
				} catch (Exception e) {
					for (StackTraceElement element : e.getStackTrace()) {
						Log.e("onCreateDialog", element.toString());
					}
					// エラーダイアログ表示
					showErrorDialog("システムエラーが起きました。");
				}
				break;
			default:
				break;
		}
		return ret;
	}

	private Dialog createCompeJoinDialog() throws Exception{
		AlertDialog.Builder dlg;
		try {
			// コンペ参加ID入力ダイアログ表示
			dlg = new AlertDialog.Builder(this);
			dlg.setTitle("コンペに参加");
			LayoutInflater inflater = LayoutInflater.from(this);
			// A new view is inflated on every build, so txtJoin points at the field of the current
			// dialog.
			View v = inflater.inflate(R.layout.dialog_compe_join, null);
			txtJoin			= (EditText)v.findViewById(R.id.txtJoin);

			dlg.setView(v);

			//確定ボタンが押された時の動作
			dlg.setPositiveButton("コンペに参加", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						// The ID is passed to the background task in its own field, so a list
						// fetch still running or failed cannot drop it.
						strJoinId = txtJoin.getText().toString();

						// The task starts even when the field is empty; inBackground then sends an
						// empty jid because only null is skipped.
						loadingAsyncTask = new LoadingAsyncTask();
						loadingAsyncTask.execute(JOIN_COMPE);

					} catch (Exception e) {
						for (StackTraceElement element : e.getStackTrace()) {
							Log.e("onClick", element.toString());
						}
					// エラーダイアログ表示
					showErrorDialog("システムエラーが起きました。");
					}
				}
			});

		} catch (Exception e) {
			throw e;
		}

		return dlg.create();
	}

	private JSONObject getCompeList() throws Exception{
		JSONObject json = null;

		try {

			// Request body: the user ID from preferences, language fixed to ja and api 1; the join
			// request opens with the same three keys.
			json = new JSONObject();
			json.put("uid", preference.getUID());
			json.put("lng", "ja");
			json.put("api", 1);

			// Called from inBackground, off the UI thread; the response replaces the request
			// object in json.
			json = WebDao.postJsonData("https://www.golfapp.example/service/get/tourneys.php", json.toString());

		} catch (Exception e) {
			throw e;
		}

		return json;

	}

	private ArrayList<CompeInfoBean> setCompeInfoBean(JSONObject objJson) throws Exception {
		try {
			// 送られてきたJSONをパースする
			JSONArray aryJson = objJson.getJSONArray("tlst");

			// A missing or wrongly typed key makes the org.json getters throw JSONException, so
			// one bad entry fails the whole list; an empty tlst gives an empty list.
			ArrayList<CompeInfoBean> lstCompeInfoBean = new ArrayList<CompeInfoBean>();
			for(int i = 0;i < aryJson.length();i++){
				CompeInfoBean entCompeInfoBean = new CompeInfoBean();
				JSONObject objCompe = aryJson.getJSONObject(i);
				entCompeInfoBean.CompeId = objCompe.getLong("tid");
				entCompeInfoBean.CompeName = objCompe.getString("nm");
				// dt is parsed with the pattern yyyy-MM-dd.
				entCompeInfoBean.EventDate = DateUtil.convertStringToDate(objCompe.getString("dt"), "yyyy-MM-dd");
				entCompeInfoBean.EntryCount = objCompe.getInt("cnt");
				entCompeInfoBean.CompeStatus = objCompe.getInt("sts");
				entCompeInfoBean.OwnerFlag = objCompe.getInt("own");
				lstCompeInfoBean.add(entCompeInfoBean);
			}

			return lstCompeInfoBean;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * A new adapter replaces the old one on every call, so rows from an earlier load never pile
	 * up.
	 */
	private void setCompeList(ArrayList<CompeInfoBean> lstCompeInfoBean) throws Exception {

		try {
			// カスタムアダプタを生成
			CompeListAdapter adapter =
				new CompeListAdapter(this, R.layout.row_compe_list, lstCompeInfoBean);
			// アダプタを設定
			setListAdapter(adapter);

		} catch (Exception e) {
			throw e;
		}
	}

	private JSONObject setCompeJoin(String strJoinId) throws Exception {

		JSONObject json = null;

		try {
			json = new JSONObject();
			json.put("uid", preference.getUID());
			json.put("lng", "ja");
			json.put("api", 1);
			// The entered ID is sent as jid together with the keys of the list request.
			json.put("jid", strJoinId);

			// コンペ参加APIコール＆結果取得
			json = WebDao.postJsonData("https://www.golfapp.example/service/set/tourney/join.php", json.toString());
		} catch (Exception e) {
			throw e;
		}
		return json;
	}

	private void updateCompeList() throws Exception {

		try {
			ArrayList<CompeInfoBean> lstCompeInfoBean = setCompeInfoBean(threadJson);
			setCompeList(lstCompeInfoBean);
			// No scroll position is restored on this path, unlike the SHOW_COMPE_LIST branch of
			// postExecute.
			CompeListAdapter adapter = (CompeListAdapter)getListView().getAdapter();
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	protected Integer inBackground(int procId) throws Exception {

		try {
			switch (procId) {
				case SHOW_COMPE_LIST:
					// threadJson is volatile so that postExecute on the UI thread reads the value
					// written here.
					threadJson = getCompeList();
					break;
				case JOIN_COMPE:
					// The join response is ignored. The list is then refetched.
					if(strJoinId != null) {
						// コンペ参加実行
						setCompeJoin(strJoinId);
					}
					// The list is fetched whether or not a join was sent, so postExecute always
					// has a fresh response to show.
					threadJson = getCompeList();
					break;
				default:
					break;
			}
		} catch(ServerApiException e) {
			// 例外を再スロー
			throw e;
		}
		catch(Exception e) {
			// 例外を再スロー
			throw e;
		}
		return Integer.valueOf(procId);
	}

	@Override
	protected void postExecute(int procId) {
		try {
			switch (procId) {
				case SHOW_COMPE_LIST:
					ArrayList<CompeInfoBean> lstCompeInfoBean = setCompeInfoBean(threadJson);
					// Scrolls to the pair held in entGolconBean, which comes from onCreate, from
					// onRestoreInstanceState, or is {0, 0}.
					setCompeList(lstCompeInfoBean);

					// リスト位置設定
					getListView().setSelectionFromTop(entGolconBean.entCompeInfoBean.CompeListPosition[0], entGolconBean.entCompeInfoBean.CompeListPosition[1]);

					break;
				case JOIN_COMPE:
					updateCompeList();
					// Drops the kept join dialog, so the next showDialog(17) builds a new one with
					// a new input field and rebinds txtJoin.
					removeDialog(17);
					break;
				default:
					break;
			}

		} catch (Exception e) {
			// If parsing fails, setCompeList is never reached, so the previous adapter and its
			// rows stay on screen behind the error dialog.
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("onCreate", element.toString());
			}
			// エラーダイアログ表示
			showErrorDialog("システムエラーが起きました。");
		}
	}

}
