/*
 * Lists golf-course areas and their prefectures fetched from the server and lets the user pick one
 * for the course search. onCreate reads the two GolconBean extras and a saved scroll position from
 * the intent. onResume ensures those beans exist and then starts LoadingAsyncTask with
 * GET_COURSE_AREA: inBackground posts the request off the UI thread and stores the reply in
 * threadJson, and postExecute turns it into one row per prefecture, binds the adapter and restores
 * the scroll position. A tap copies the chosen row into entGolconBeanTemp and moves on to
 * SearchCourseActivity, while the back key returns to one of two registration screens.
 */
package jp.co.taltevan.golco18.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.adapter.CourseAreaAdapter;
import jp.co.taltevan.golco18.bean.CourseInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.ListUtil;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchCourseAreaActivity extends AbstractListActivity {
	/**
	 * Holds the values passed in from the previous screen; on back, its course name decides which
	 * screen to return to.
	 */
	private GolconBean entGolconBean       = null;
	/**
	 * Receives the chosen area and prefecture, and is passed on to whichever screen comes next.
	 */
	private GolconBean entGolconBeanTemp   = null;
	/**
	 * Static, so every instance of this activity shares the one assigned last; it is read on the
	 * background thread for the user id.
	 */
	private static PreferenceManager preference;
	private TextView lblTitle;

	/**
	 * Index 0 is the first visible row and index 1 is that row's top offset in pixels, matching
	 * the two arguments of setSelectionFromTop.
	 */
	private int[] AreaPosition;
	/**
	 * Volatile because inBackground writes it on a worker thread and postExecute reads it
	 * afterwards.
	 */
	private volatile JSONObject threadJson = null;
	final private int GET_COURSE_AREA      = 1;

	//*****************************************************************************************************************//
	//   onCreate
	//*****************************************************************************************************************//
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Any failure in the try below only logs and shows the dialog, so the activity stays open
		// with whatever was set before the failure.
		super.onCreate(savedInstanceState);

		try {
			//画面を設定する
			setContentView(R.layout.activity_search_course_area);
			lblTitle = (TextView)this.findViewById(R.id.lblTitle);

			//preferenceを取得（ユーザー情報含む）
			preference = PreferenceManager.getPreference(this);

			// Without extras both beans stay null here; setGolconInfo creates empty ones in
			// onResume.
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				entGolconBean     = (GolconBean) extras.getSerializable("entGolconBean");
				entGolconBeanTemp = (GolconBean) extras.getSerializable("entGolconBeanTemp");
			}

			//リストの位置を取得する
			AreaPosition = ListUtil.setListPosition(getIntent().getIntArrayExtra("AreaPosition"));

		} catch(Exception e) {
			StackTraceElement[] elms = e.getStackTrace();
			for(StackTraceElement elm : elms){
				Log.e("onCreate", elm.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}

	}

	//*****************************************************************************************************************//
	//   onResume
	//*****************************************************************************************************************//
	@Override
	protected void onResume() {
		super.onResume();

		try {
			//GolconBeanを検査する
			setGolconInfo();

			//タイトルを設定する
			lblTitle.setText(R.string.g040_title);

			//エリア情報を取得する
			loadingAsyncTask = new LoadingAsyncTask();
			loadingAsyncTask.execute(GET_COURSE_AREA);

		} catch (ServerApiException e) {
			StackTraceElement[] elms = e.getStackTrace();
			for(StackTraceElement elm : elms) {
				Log.e("onResume", elm.toString());
			}
			showErrorDialog(e.getMessage());

		} catch(Exception e) {
			StackTraceElement[] elms = e.getStackTrace();
			for(StackTraceElement elm : elms) {
				Log.e("onResume", elm.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	//*****************************************************************************************************************//
	//   onSaveInstanceState
	//*****************************************************************************************************************//
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		try {
			// The position is only saved when rows exist; otherwise the bundle has no
			// "AreaPosition" key and onRestoreInstanceState passes null to ListUtil.
			if(getListView().getCount() > 0) {
				AreaPosition[0] = getListView().getFirstVisiblePosition();
				AreaPosition[1] = getListView().getChildAt(0).getTop() ;
				savedInstanceState.putIntArray("AreaPosition", AreaPosition);
			}

		}catch (Exception e){
			StackTraceElement[] elms = e.getStackTrace();
			for(StackTraceElement elm : elms) {
				Log.e("onSaveInstanceState", elm.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	//*****************************************************************************************************************//
	//   onRestoreInstanceState
	//*****************************************************************************************************************//
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// Android calls this after onCreate and before onResume, so a restored position
			// replaces the intent's one before postExecute applies it.
			AreaPosition = ListUtil.setListPosition(savedInstanceState.getIntArray("AreaPosition"));

		} catch(Exception e){
			StackTraceElement[] elms = e.getStackTrace();
			for(StackTraceElement elm : elms){
				Log.e("onRestoreInstanceState", elm.toString());
			}
			showErrorDialog("システムエラーが起きました。");

		}
	}

	//*****************************************************************************************************************//
	//   List Click
	//*****************************************************************************************************************//
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		try {
			// The temp bean must be updated before it is attached to the intent below, so the next
			// screen receives the selection.
			CourseInfoBean entCourseInfoBean = (CourseInfoBean) l.getItemAtPosition(position);

			//選択したコース情報を取得する
			getSelectedCourseArea(entCourseInfoBean);

			//コースを選択する(選択したコースを引数に、次画面にてコースを確定する)
			Intent intent = new Intent(this, SearchCourseActivity.class);
			intent.putExtra("entGolconBean", entGolconBean);
			intent.putExtra("entGolconBeanTemp", entGolconBeanTemp);

			//リストの位置を設定する
			if(getListView().getCount() > 0) {
				AreaPosition[0] = getListView().getFirstVisiblePosition();
				AreaPosition[1] = getListView().getChildAt(0).getTop() ;
				intent.putExtra("AreaPosition", AreaPosition);
			}

			startActivity(intent);
			// Finishing drops this screen from the task, so coming back to it means a new launch
			// from an intent that carries AreaPosition.
			finish();

		}catch (Exception e) {
			StackTraceElement[] elms = e.getStackTrace();
			for(StackTraceElement elm : elms) {
				Log.e("onListItemClick", elm.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	//*****************************************************************************************************************//
	//   キーイベントを取得する
	//*****************************************************************************************************************//
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			//PUSHイベントを取得
			int keyCode = event.getKeyCode();

			//主にAndroidボタン押下、リリースボタン押下処理
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				Intent intent = null;
				
				//以前の状況を判断し、PreActivityに遷移させる
				if(StringUtil.isEmpty(entGolconBean.entCourseInfoBean.CourseName)) {
					intent = new Intent(this, RegisterCompeActivity.class);
				} else {
					intent = new Intent(this, RegisterCourseInfoActivity.class);
				}

				intent.putExtra("entGolconBeanTemp", entGolconBeanTemp);
				intent.putExtra("entGolconBean", entGolconBean);
				startActivity(intent);
				finish();
				return true;
			}

		} catch (Exception e) {
			StackTraceElement[] elms = e.getStackTrace();
			for(StackTraceElement elm : elms) {
				Log.e("dispatchKeyEvent", elm.toString());
			}
			// After an error the event falls through to the default handling below.
			showErrorDialog("システムエラーが起きました。");
		}

		//設定した以外のキーは既定の方法で処理を行う
		return super.dispatchKeyEvent(event);
	}

	//*****************************************************************************************************************//
	//  GolconBeanのチェック処理
	//*****************************************************************************************************************//
	private void setGolconInfo() throws Exception {

		// Runs on every onResume, so all four objects are non-null before the list is loaded or a
		// row can be tapped.
		try {
			//コース情報を取得するcidが設定されていない場合
			if(entGolconBean == null) {
				entGolconBean = new GolconBean();
			}

			if(entGolconBean.entCourseInfoBean == null) {
				entGolconBean.entCourseInfoBean = new CourseInfoBean();
			}

			//変更後の情報格納場所
			if(entGolconBeanTemp == null) {
				entGolconBeanTemp = new GolconBean();
			}

			if(entGolconBeanTemp.entCourseInfoBean == null) {
				entGolconBeanTemp.entCourseInfoBean = new CourseInfoBean();
			}

			//検索条件を格納するフィールド
			entGolconBeanTemp.entCourseInfoBean.strSearchCourseName = "";

		} catch (Exception e) {
			throw e;
		}
	}

	//*****************************************************************************************************************//
	//   api:get/course/areas.phpを実行し、戻り値を取得する(舞台のエリア情報を取得)
	//*****************************************************************************************************************//
	private JSONObject getCourseAreaList() throws Exception {
		try {
			//Json構築
			JSONObject jsonData = new JSONObject();
			// Runs on the worker thread via inBackground; "api" sends the device SDK level, while
			// "ccd" is a fixed number.
			jsonData.put("uid", preference.getUID());
			jsonData.put("lng", "ja");
			jsonData.put("api", Build.VERSION.SDK_INT);
			jsonData.put("ccd", 392);

			//api:get/course/areas.phpを実行
			JSONObject retJson = WebDao.postJsonData("https://www.golfapp.example/service/get/course/areas.php", jsonData.toString());
			return retJson;

		} catch (Exception e) {
			throw e;
		}
	}

	//*****************************************************************************************************************//
	//   コースエリア情報を取得する(エリアコード、プリフェクションコード、エリア名、プリフェクション名を取り出す)
	//*****************************************************************************************************************//
	@SuppressLint("UseSparseArrays")
	private ArrayList<CourseInfoBean> setCourseArea(JSONObject objJson) throws Exception {
		ArrayList<CourseInfoBean> lstCourseAreaBean = new ArrayList<CourseInfoBean>();

		try {
			//JSONデータを展開してCourseinfoBeanに格納
			JSONArray aryJson = objJson.getJSONArray("alst");
			for (int i = 0; i < aryJson.length(); i++) {

				//エリア情報を取得
				JSONObject jsoCourseArea = aryJson.getJSONObject(i);

				//エリアコードを取得
				int intAreaCode = jsoCourseArea.getInt("acd");
				String strAreaName = jsoCourseArea.getString("anm");

				// The nested array reuses the keys "alst", "acd" and "anm" one level down, for
				// prefectures instead of areas.
				JSONArray jsaDetailArea = jsoCourseArea.getJSONArray("alst");
				//プリフェクションコードを取得
				for(int j = 0; j < jsaDetailArea.length(); j++) {
					CourseInfoBean entCourseAreaBean = new CourseInfoBean();
					entCourseAreaBean.intAreaCode = intAreaCode;
					// The result is flattened to one row per prefecture, and only the first row of
					// an area carries its name. For example, area acd 3 with two prefectures gives
					// two rows with intAreaCode 3, and only the first has strAreaName. An area
					// with an empty nested list adds no rows.
					if(j == 0) {
						entCourseAreaBean.strAreaName = strAreaName;
					}

					//プリフェクション名を取得
					JSONObject jsoDetailArea = jsaDetailArea.getJSONObject(j);

					//プリフェクションコード
					int intPrefectureCode = jsoDetailArea.getInt("acd");
					entCourseAreaBean.intPrefectureCode = intPrefectureCode;

					//プリフェクション名(日本の場合「都道府県」になります)
					String strPrefectureName = jsoDetailArea.getString("anm");
					entCourseAreaBean.strPrefectureName = strPrefectureName;

					lstCourseAreaBean.add(entCourseAreaBean);
				}
			}

			return lstCourseAreaBean;

		}catch (Exception e) {
			throw e;
		}
	}

	//*****************************************************************************************************************//
	//   リストバインディング(構築したデータと、アダプタを結び付ける)
	//*****************************************************************************************************************//
	private void setCourseAreaList(ArrayList<CourseInfoBean> lstCourseAreaBean) throws Exception {
		try {

			//アダプタのセット
			CourseAreaAdapter adapter = new CourseAreaAdapter(SearchCourseAreaActivity.this, R.layout.row_search_area, lstCourseAreaBean);
			// Each load builds a new adapter and replaces the previous one.
			setListAdapter(adapter);

		}catch (Exception e){
			throw e;
		}
	}

	//*****************************************************************************************************************//
	//   選択したエリアを取得する
	//*****************************************************************************************************************//
	private void getSelectedCourseArea(CourseInfoBean entCourseInfoBean) throws Exception {
		try {
			//Temp情報のエリアコードを保存
			entGolconBeanTemp.entCourseInfoBean.intAreaCode = entCourseInfoBean.intAreaCode;

			//Temp情報のエリア名を保存 (only an area's first row holds its name, so it is read there)
			for (int i = 0; i < getListView().getCount(); i++) {
				CourseInfoBean entRow = (CourseInfoBean) getListView().getItemAtPosition(i);
				if (entRow.intAreaCode == entCourseInfoBean.intAreaCode && !StringUtil.isEmpty(entRow.strAreaName)) {
					entGolconBeanTemp.entCourseInfoBean.strAreaName = entRow.strAreaName;
				}
			}

			//Temp情報のプリフェクションコードを保存
			entGolconBeanTemp.entCourseInfoBean.intPrefectureCode = entCourseInfoBean.intPrefectureCode;

			//Temp情報のプリフェクション名を保存
			entGolconBeanTemp.entCourseInfoBean.strPrefectureName = entCourseInfoBean.strPrefectureName;

		} catch (Exception e) {
			throw e;
		}
	}

	//*****************************************************************************************************************//
	//   スレッド内処理
	//*****************************************************************************************************************//
	@Override
	protected Integer inBackground(int procId) throws Exception {
		switch(procId) {
			// エリアリストを取得する
			case GET_COURSE_AREA:
				try {
					this.threadJson = getCourseAreaList();

				} catch (ServerApiException e) {
					throw e;

				} catch (Exception e) {
					throw e;
				}
				break;
		}
		// Returns procId unchanged, so postExecute can switch on the same id.
		return procId;
	}

	@Override
	//*****************************************************************************************************************//
	//   スレッド後処理
	//*****************************************************************************************************************//
	protected void postExecute(int procId) {

		switch(procId) {
			case GET_COURSE_AREA:
				try {
					//リスト（エリア情報）データを取得
					ArrayList<CourseInfoBean> lstCourseAreaBean = setCourseArea(this.threadJson);

					//リスト（エリア情報）を構築する
					this.setCourseAreaList(lstCourseAreaBean);

					//リストの位置を設定する
					getListView().setSelectionFromTop(AreaPosition[0], AreaPosition[1]);

				} catch (Exception e) {
					StackTraceElement[] elms = e.getStackTrace();
					for(StackTraceElement elm : elms) {
						Log.e("onCreate", elm.toString());
					}
					showErrorDialog("システムエラーが起きました。");
				}
				break;
		}
	}
}
