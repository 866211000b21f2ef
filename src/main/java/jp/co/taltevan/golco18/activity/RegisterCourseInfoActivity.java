/*
 * Lets the user view and edit a golf course's name and its per-hole par and handicap list, then
 * either registers the course with the server or hands it back to the match-setup screen. Two
 * GolconBean copies travel between screens as Intent extras: entGolconBean holds the committed
 * match, and entGolconBeanTemp holds edits in progress. updateCourseInfo copies the temp course
 * into the main bean only after the header button passes validation. onResume fills both beans,
 * re-reading the match from the server when its status is not 0, and loads the holes through a
 * background task when the temp bean has no list. Scroll positions for this list and for earlier
 * list screens travel in int-array extras so each screen can restore its own.
 */
package jp.co.taltevan.golco18.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import jp.co.taltevan.golco18.adapter.CourseHoleAdapter;
import jp.co.taltevan.golco18.bean.CompeInfoBean;
import jp.co.taltevan.golco18.bean.CourseHoleBean;
import jp.co.taltevan.golco18.bean.CourseInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.ListUtil;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コース登録画面Activityクラス.
 */
public class RegisterCourseInfoActivity extends AbstractListActivity implements View.OnClickListener, View.OnFocusChangeListener {

	/**	ユーザ情報設定ファイル. */
	private static PreferenceManager preference = null;

	/** タイトルテキストビュー. */
	private TextView lblTitle;

	/** ヘッダーボタン. */
	private Button btnHeader;

	/** コース名. */
	private EditText txtCourseName;

	/** コースホールリスト. */
	private ListView lsvCourseHoleList;

	/** スクロール位置保持用配列(エリア名). */
	private int[] AreaPosition;

	/** スクロール位置保持用配列(コース名).  */
	private int[] CoursePosition;

	/** スクロール位置保持用配列(コースホール). */
	private int[] CourseHolePosition;

	/** 画面復帰の判定用. */
	private boolean isSavedInstance = false;

	/** エラーメッセージ用. */
	private String strErrorMsg = "";

	/** ゴルコン情報Bean.  */
	private GolconBean entGolconBean = null;

	/** ゴルコン情報退避Bean.  */
	private GolconBean entGolconBeanTemp = null;

	/** Alert メッセージ. */
	private String COURSE_NAME_INPUT_ERROR = "コース名を入力してください";
	/**
	 * validateCourseInfo joins this message and the course-name message into one dialog text when
	 * both checks fail.
	 */
	private String HDCP_DOUBLE_ERROR = "ハンディキャップは各ホールで異なる数値にしてください";

	/**
	 * Holds the hole-list reply, which inBackground writes and postExecute reads; volatile makes a
	 * write on one thread visible to a read on another.
	 */
	private volatile JSONObject threadJson = null;
	/**
	 * Process ids for the loading task; inBackground and postExecute both switch on them to choose
	 * between the hole fetch and the course registration.
	 */
	private final int GET_COURSE_HOLES = 1;
	private final int REGISTER_COURSE_HOLES = 2;

	/**
	 * Binds the views and listeners and reads the two beans and three scroll arrays from the
	 * launching Intent; nothing is loaded here, because onResume loads data each time the screen
	 * returns. With no extras both beans stay null, and setGolconInfo creates them later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			//View読み込み
			setContentView(R.layout.activity_register_course_info);

			//プリファレンス取得
			preference = PreferenceManager.getPreference(this);

			//画面項目関連付け
			lblTitle = (TextView) findViewById(R.id.lblTitle);

			//ヘッダーボタン
			btnHeader = (Button) findViewById(R.id.btnHeader);
			btnHeader.setText(R.string.g060_btn_header);
			btnHeader.setOnClickListener(this);

			//コース名
			txtCourseName = (EditText) findViewById(R.id.txtCourseName);
			txtCourseName.setOnFocusChangeListener(this);

			//リスト
			lsvCourseHoleList = getListView();
			lsvCourseHoleList.setOnFocusChangeListener(this);

			//画面初期化
			// 引数(ゴルコン情報Bean)
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				entGolconBean = (GolconBean)extras.getSerializable("entGolconBean");
				entGolconBeanTemp = (GolconBean)extras.getSerializable("entGolconBeanTemp");
			}

			//引数(スクロール位置)
			AreaPosition = ListUtil.setListPosition(getIntent().getIntArrayExtra("AreaPosition"));
			CoursePosition = ListUtil.setListPosition(getIntent().getIntArrayExtra("CoursePosition"));
			CourseHolePosition = ListUtil.setListPosition(getIntent().getIntArrayExtra("CourseHolePosition"));

		} catch (Exception e) {
			// Each stack frame is logged on its own line, then a generic system-error dialog is
			// shown; the other event and lifecycle handlers repeat this pattern.
			for (StackTraceElement s: e.getStackTrace()) {
				Log.e("onCreate",s.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	/**
	 * Runs after onCreate and, on a restore, after onRestoreInstanceState, so isSavedInstance
	 * tells a restored screen from a fresh one. setGolconInfo must run first, because every later
	 * line dereferences entGolconBeanTemp.entCourseInfoBean, which it creates when missing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			//ゴルコン情報設定
			setGolconInfo();

			//タイトル
			lblTitle.setText(R.string.g060_title);

			//画面復帰の場合は保持データ優先にする
			if(!isSavedInstance) {
				//コース名
				txtCourseName.setText(entGolconBeanTemp.entCourseInfoBean.CourseName);
			} else {
				// On a restore the EditText keeps the text Android saved for it, so that text is
				// not overwritten; clearing the flag makes the next plain resume copy the bean's
				// name in again.
				isSavedInstance = false;
			}

			//コースホールリスト Beanにリストが無い場合は非同期で読み込み
			if(entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean == null) {
				// A null list means no holes came with the beans, so they are fetched by course id
				// in the background, and postExecute builds the rows and restores the scroll; a
				// non-null list is shown directly.
				loadingAsyncTask = new LoadingAsyncTask();
				loadingAsyncTask.execute(GET_COURSE_HOLES);
			} else {
				setCourseHoleList(entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean);

				// スクロール位置設定
				getListView().setSelectionFromTop(CourseHolePosition[0], CourseHolePosition[1]);
			}

		} catch (ServerApiException e) {
			for (StackTraceElement s: e.getStackTrace()) {
				Log.e("onResume",s.toString());
			}
			showErrorDialog(e.getMessage());
		} catch (Exception e) {
			for (StackTraceElement s: e.getStackTrace()) {
				Log.e("onResume",s.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}

	}

	/**
	 * Saves the error text, the typed course name and, only when the list has rows, the first
	 * visible row index and that row's top offset in pixels; the row-count check keeps
	 * getChildAt(0) from being reached on an empty list.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
			savedInstanceState.putString("ErrorMessage", this.strErrorMsg);
			savedInstanceState.putString("CourseName", txtCourseName.getText().toString());
			if (getListView().getCount() > 0) {
				// スクロール位置保持(コースホール用)
				CourseHolePosition[0] = getListView().getFirstVisiblePosition();
				CourseHolePosition[1] = getListView().getChildAt(0).getTop();
				savedInstanceState.putIntArray("CourseHolePosition", CourseHolePosition);
			}
		} catch (Exception e) {
			for (StackTraceElement s: e.getStackTrace()) {
				Log.e("onSaveInstanceState",s.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	/**
	 * Android calls this before onResume only when restoring saved state; setting isSavedInstance
	 * stops onResume from replacing the restored text, and the saved scroll pair replaces the one
	 * from the Intent.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			this.isSavedInstance = true;
			// 復帰時
			this.strErrorMsg = savedInstanceState.getString("ErrorMessage");
            String strCourseName = savedInstanceState.getString("CourseName");
            // Temp is absent when the caller passed none; setGolconInfo makes it in onResume.
            if (entGolconBeanTemp != null) {
                entGolconBeanTemp.entCourseInfoBean.CourseName = strCourseName;
            }
			// スクロール位置復帰
			CourseHolePosition = ListUtil.setListPosition(savedInstanceState.getIntArray("CourseHolePosition"));
		} catch (Exception e) {
			for (StackTraceElement s: e.getStackTrace()) {
				Log.e("onRestoreInstanceState",s.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	/**
	 * フォーカスイベント
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Keeps focus off the text field and the list: when the course name loses focus, the
		// header button, made focusable here, takes focus and the soft keyboard is hidden; when
		// the list gains focus, the header button takes it instead.
		try {
			switch (v.getId()) {
			case R.id.txtCourseName:
				//キーボードを閉じる
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if(hasFocus==false){
					btnHeader.setFocusable(true);
					btnHeader.setFocusableInTouchMode(true);
				    btnHeader.requestFocus();
				    btnHeader.requestFocusFromTouch();
				    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				break;
				default:
					if(v.getId()==lsvCourseHoleList.getId() && hasFocus) {
						btnHeader.setFocusable(true);
					    btnHeader.setFocusableInTouchMode(true);
						btnHeader.requestFocus();
					}
					break;
			}
		} catch (Exception e) {
			for (StackTraceElement s: e.getStackTrace()) {
				Log.e("onFocusChange",s.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}



	/**
	 * For the header button, validation errors go to dialog 8. Otherwise the typed values are
	 * copied into the temp bean and then into the main bean; this order matters because
	 * registration reads the main bean. Status 1 sends the course to the server in the background
	 * and moves on in postExecute, while any other status returns straight to
	 * RegisterCompeActivity with only the main bean.
	 */
	@Override
	public void onClick(View v) {
		try {
			// 登録ボタンの処理
			if(R.id.btnHeader == v.getId()){
				String strErrorMsg = validateCourseInfo();
				if(!StringUtil.isEmpty(strErrorMsg)) {
					this.strErrorMsg = strErrorMsg;
					// Android caches a dialog per id, so removing it first makes onCreateDialog
					// build a new one with the current strErrorMsg instead of showing the first
					// message again.
					removeDialog(8);
					showDialog(8);
				} else {
					//入力値保持
					getInputCourseInfo();

					//マッチに反映
					updateCourseInfo();

					//競技ステータスに応じて登録・確認画面へ遷移
					if(entGolconBean.entCompeInfoBean.CompeStatus == 1) {
						loadingAsyncTask = new LoadingAsyncTask();
						loadingAsyncTask.execute(REGISTER_COURSE_HOLES);
					} else {
						//isChangedをリフレッシュ
						resetIsChangedFlags(entGolconBean);

						Intent intent = new Intent(this, RegisterCompeActivity.class);
						// Beanを次画面に
						intent.putExtra("entGolconBean", entGolconBean);
						startActivity(intent);
						// finish removes this screen, so Back on the next screen does not return
						// here.
						finish();
					}
				}
			}

		} catch (ServerApiException e) {
			for (StackTraceElement s: e.getStackTrace()) {
				Log.e("onClick",s.toString());
			}
			showErrorDialog(e.getMessage());
		} catch (Exception e) {
			for (StackTraceElement s: e.getStackTrace()) {
				Log.e("onClick",s.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	/**
	 * リストアイテムクリックイベント.
	 * @param l ListView
	 * @param v View
	 * @param position 選択したインデックス(position)
	 * @param id long ID
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens EntryCourseInfoActivity for the tapped row after saving the current inputs into
		// the temp bean so the next screen receives them. HoleId is the 0-based row index, so the
		// first hole row sends 0.
		super.onListItemClick(l, v, position, id);
		try {
			//入力値保持
			getInputCourseInfo();

			//編集処理へ遷移
			Intent intent = new Intent(this, EntryCourseInfoActivity.class);
			// Beanを次画面に
			intent.putExtra("entGolconBean", entGolconBean);
			intent.putExtra("entGolconBeanTemp", entGolconBeanTemp);

			// スクロール位置退避(エリア名、コース名)
			intent.putExtra("AreaPosition", AreaPosition);
			intent.putExtra("CoursePosition", CoursePosition);

			//スクロール保持
			if (getListView().getCount() > 0) {
				// This is the same two-element position as in onSaveInstanceState, so the hole
				// list can be scrolled back when this screen is opened again with it.
				CourseHolePosition[0] = getListView().getFirstVisiblePosition();
				CourseHolePosition[1] = getListView().getChildAt(0).getTop();
				// スクロール位置退避(インデックス、スクロール位置(Tポジション位置))
				intent.putExtra("CourseHolePosition", CourseHolePosition);
			}

			//ホールIDを次画面に
			intent.putExtra("HoleId",position);

			startActivity(intent);
			finish();

		} catch (Exception e) {
			for (StackTraceElement s: e.getStackTrace()) {
				Log.e("onListItemClick",s.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	/**
	 * KeyEventのDispatch.
	 * @param event KeyEvent
	 * @return boolean true:この画面で処理済み
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the release of the Back key is handled here; the press and every other key fall
		// through to super, as does any event that throws. If any hole bean has isChanged set,
		// dialog 10 asks before leaving; otherwise backToPrevious runs at once, and in both cases
		// the event is consumed so the default Back handling does not also run.
		try {
			boolean retFlag = false;
	        int nKeycode = event.getKeyCode();
	        if( (nKeycode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) ){

				boolean isCourseChanged = false;
	        	//isChangedが立っているかチェック
	        	if(entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean != null) {
	        		for (CourseHoleBean obj : entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean) {
	        			if (obj.isChanged == true) {
							isCourseChanged = true;
							break;
	        			}
	        		}
	        	}

	        	//isChangedが立っている場合は確認dialog
	        	if (isCourseChanged) {
					showDialog(10);
		            retFlag = true;
				} else {
					backToPrevious();
		            retFlag = true;
				}
			}

			if(retFlag) {
				return retFlag;
			}
		} catch (Exception e) {
			for (StackTraceElement s : e.getStackTrace()) {
				Log.e("dispatchKeyEvent", s.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * ダイアログIDに応じたダイアログを生成.
	 * @param dialogId ダイアログID
	 * @return Dialog 	ダイアログ
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Ids 7, 8 and 10 match the showDialog calls in this class; any other id returns what the
		// superclass built.
		Dialog dialog = super.onCreateDialog(dialogId);
		try {
			switch (dialogId) {
			case 7:
			// コース再検索の確認
				dialog = createResearchConfirm();
				break;
			case 8:
				// コース情報の入力エラー
				dialog = createRegisterCourseError();
				break;
			case 10:
				//コース情報が保存されない旨の確認ダイアログを生成
				dialog = createCourseIsChangedDialog();
				break;
			}
		} catch (Exception e) {
			for (StackTraceElement s: e.getStackTrace()) {
				Log.e("onCreateDialog",s.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}

		return dialog;
	}

	/**
	 * コース再検索ダイアログのダイアログ.
	 *
	 * @return 生成したダイアログ
	 * @throws Exception 例外
	 */
	private Dialog createResearchConfirm() throws Exception {
		// ダイアログのBuilder
		AlertDialog.Builder dlg = null;
		try {
			// ベースの生成
			dlg = new AlertDialog.Builder(this);
			// タイトルの設定
			dlg.setTitle("コースの再検索");
			// 本文の設定
			dlg.setMessage("入力されたコースデータはリセットされます");
			// Positiveボタンの起動
			// リスナの設定
			dlg.setPositiveButton("再検索", new DialogInterface.OnClickListener() {
				/**
				 * クリック時の処理.
				 * @param dialog ダイアログ
				 * @param which ボタンID
				 */
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opening the area search passes both beans unchanged; the dialog is dismissed
					// before finish so the activity does not end with it still showing.
					try {
						Intent intent = new Intent();
						intent.setClass(RegisterCourseInfoActivity.this, SearchCourseAreaActivity.class);
						// Beanを次画面に
						intent.putExtra("entGolconBean", entGolconBean);
						intent.putExtra("entGolconBeanTemp", entGolconBeanTemp);
						startActivity(intent);
						// ダイアログを非表示に
						dismissDialog(7);
						finish();
					}  catch (Exception e) {
						for (StackTraceElement s: e.getStackTrace()) {
							Log.e("onClick",s.toString());
						}
						showErrorDialog("システムエラーが起きました。");
					}
				}
			});
			// Negativeボタンの設定
			// リスナの設定
			dlg.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                 /**
                  * クリック時の処理.
                  * @param dialog ダイアログ
                  * @param which ボタンID
                  */
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ダイアログを非表示に
					dismissDialog(7);
				}
			});
		} catch (Exception e) {
			throw e;
		}
		return dlg.create();
	}

	/**
	 * コース情報入力エラーのダイアログ.
	 *
	 * @return 生成したダイアログ
	 * @throws Exception 例外
	 */
	private Dialog createRegisterCourseError() throws Exception {
		// ダイアログのBuilder
		AlertDialog.Builder dlg = null;
		// The message is read from strErrorMsg when the dialog is built, so it stays fixed until
		// removeDialog(8) forces a rebuild; that is also why OK removes the dialog rather than
		// dismissing it.
		try {
			// ベースの生成
			dlg = new AlertDialog.Builder(this);
			// タイトルの設定
			dlg.setTitle("エラー");
			// 本文の設定
			dlg.setMessage(this.strErrorMsg);

			// Positiveボタンの設定
			// リスナの設定
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                /**
                 * クリック時の処理.
                 * @param dialog ダイアログ
                 * @param which ボタンID
                 */
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ダイアログを破棄
					removeDialog(8);
				}
			});
		} catch (Exception e) {
			throw e;
		}
		return dlg.create();
	}

	/**
	 * コースが未登録のまま画面移動する場合に表示するダイアログ.
	 *
	 * @return 生成したダイアログ
	 * @throws Exception 例外
	 */
	private Dialog createCourseIsChangedDialog() throws Exception {
		// ダイアログのBuilder
		AlertDialog.Builder dlg = null;
		// Yes leaves through backToPrevious without committing the edits held in the temp bean;
		// Cancel removes the dialog so it is rebuilt the next time it is shown.
		try {
			// ベースの生成
			dlg = new AlertDialog.Builder(this);
			// タイトルの設定
			dlg.setTitle("確認");
			// 本文の設定
			dlg.setMessage("このまま戻ると設定したコース情報は保存されません");
			// Positiveボタンの設定
			// リスナの設定
			dlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			 /**
	          * クリック時の処理.
	          * @param dialog ダイアログ
	          * @param which ボタンID
	          */
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//前画面へ遷移
					backToPrevious();
				}
			});
			// Negativeボタンの設定
			// リスナの設定
			dlg.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				/**
	              * クリック時の処理.
	              * @param dialog ダイアログ
	              * @param which ボタンID
	              */
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//ダイアログを破棄
					removeDialog(10);
				}
			});
		} catch (Exception e) {
			throw e;
		}
		return dlg.create();
	}

	/** ===================================================================================================
	 * Private Method.
	 */

	/**
	 * ゴルコン情報設定処理.
	 * ゴルコン情報Beanを取得し、各種情報を設定する。<br>
	 *
	 * 処理フロー
	 * <li>競技ステータスが0以外の場合、競技情報を取得</li>
	 * <li>ゴルコン情報Bean・退避Bean生成</li>
	 * @throws Exception 例外
	 */
	private void setGolconInfo() throws Exception {
		// When the match status is not 0, the server's copy replaces the status, course name and
		// holes in the main bean on every resume. This runs before the null checks, so a missing
		// main bean skips the fetch. The temp course is seeded from the main bean only when it has
		// none, and its hole list is then the same object as the main bean's, so edits through one
		// are seen through the other.
		try {
			//競技ステータスが0以外の場合は競技情報を取得
			if(entGolconBean != null && entGolconBean.entCompeInfoBean.CompeStatus != 0) {
				JSONObject objRes = getTourney();
				setTourney(objRes);
			}

			// ゴルコン情報Bean生成
			if(entGolconBean == null) {
				entGolconBean = new GolconBean();
				entGolconBean.entCompeInfoBean = new CompeInfoBean();
			}
			if(entGolconBean.entCourseInfoBean == null) {
				entGolconBean.entCourseInfoBean = new CourseInfoBean();
			}

			//ゴルコン情報退避Bean生成
			if(entGolconBeanTemp == null) {
				entGolconBeanTemp = new GolconBean();
			}
			if(entGolconBeanTemp.entCourseInfoBean == null) {
				entGolconBeanTemp.entCourseInfoBean = new CourseInfoBean();
				// ゴルコン情報Bean（マッチ情報）から引き継ぐ
				entGolconBeanTemp.entCourseInfoBean.CourseId = entGolconBean.entCourseInfoBean.CourseId;
				entGolconBeanTemp.entCourseInfoBean.CourseName = entGolconBean.entCourseInfoBean.CourseName;
				entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean = entGolconBean.entCourseInfoBean.lstCourseHoleBean;
			}

		} catch(Exception e) {
			throw e;
		}
	}

	/**
	 * 競技情報取得処理.
	 * 競技の付加情報を取得する。<br>
	 *
	 * 処理フロー
	 * <li>パラメータ設定</li>
	 * <li>WEB-API(競技の付加情報)呼び出し</li>
	 *
	 * @return JSONObject WEB-API呼出結果
	 * @throws Exception 例外
	 */
	private JSONObject getTourney()  throws Exception {
		try {
			// Sends the user id, language, device SDK level and match id; setTourney reads the
			// reply's sts, cnm and hlst keys.
			final JSONObject json = new JSONObject();
			json.put("uid", preference.getUID());
			json.put("lng", "ja");
			json.put("api", Build.VERSION.SDK_INT);			// API
			json.put("tid", entGolconBean.entCompeInfoBean.CompeId); // マッチID
			// onResume calls this on the UI thread, where Android refuses network access, so the
			// call runs on a worker thread and is waited for here.
			FutureTask<JSONObject> task = new FutureTask<JSONObject>(new Callable<JSONObject>() {
				@Override
				public JSONObject call() throws Exception {
					return WebDao.postJsonData("https://www.scoreservice.example/service/get/tourney.php", json.toString());
				}
			});
			// Starts a new thread for each call; task.get blocks the calling thread until the
			// request returns or throws.
			new Thread(task).start();
			try {
				return task.get();
			} catch (ExecutionException e) {
				// The call's own exception, so a ServerApiException still shows the server's message
				throw (Exception) e.getCause();
			}
		}catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 競技の付加情報を設定する.
	 * 処理フロー
	 * <li>競技ステータスとコース名を設定</li>
	 * <li>コースホールリストを設定</li>
	 *
	 * @param objJson WEB-APIの戻り値
	 * @throws Exception 例外
	 */
	private void setTourney(JSONObject objJson) throws Exception {
		// Replaces the main bean's course info with a fresh CourseInfoBean filled only with the
		// name and holes from the reply, so any CourseId it held is not carried over.
		try {
			//マッチ情報設定
			entGolconBean.entCompeInfoBean.CompeStatus = objJson.getInt("sts");	// マッチステータス

			// コース情報に値セット
			entGolconBean.entCourseInfoBean = new CourseInfoBean();
			entGolconBean.entCourseInfoBean.CourseName = objJson.getString("cnm");		// コース名

			//コースホールリスト
			entGolconBean.entCourseInfoBean.lstCourseHoleBean = setCourseHole(objJson);

		}catch (Exception e) {
			throw e;
		}
	}

	/**
	 * コースホールリスト取得処理.
	 * コースのホール情報を取得する。<br>
	 *
	 * 処理フロー
	 * <li>パラメータ設定</li>
	 * <li>WEB-API(コースホールリスト)呼び出し</li>
	 *
	 * @return JSONObject WEB-API呼出結果
	 * @throws Exception 例外
	 */
	private JSONObject getCourseHole()  throws Exception {
		try {
			// Runs from inBackground, so it calls WebDao directly; the course id comes from the
			// temp bean that setGolconInfo seeded.
			JSONObject json = new JSONObject();
			json.put("uid", preference.getUID());
			json.put("lng", "ja");
			json.put("api", Build.VERSION.SDK_INT);			// API
			json.put("cid", entGolconBeanTemp.entCourseInfoBean.CourseId); // コースID
			return WebDao.postJsonData("https://www.scoreservice.example/service/get/course/holes.php", json.toString());
		}catch (Exception e) {
			throw e;
		}
	}

	/**
	 * コースホール情報取得処理.
	 * コースのホールリスト取得APIから、コースホール情報を取得する。<br>
	 *
	 * 処理フロー
	 * <li>WEB-API戻り値からホールリストを取得</li>
	 *
	 * @param objJson WEB-APIの戻り値
	 * @return ArrayList<CourseHoleBean> コースのホールリスト
	 * @throws Exception 例外
	 */
	private ArrayList<CourseHoleBean> setCourseHole(JSONObject objJson) throws Exception {
		// Builds a new list on each call. Each hole reads the keys no, par and hc; a missing key
		// makes getInt throw a JSONException, which goes to the caller.
		ArrayList<CourseHoleBean> lstCourseHoleBean = new ArrayList<CourseHoleBean>();
		try {
			JSONArray aryJson = objJson.getJSONArray("hlst");
			//ホールリストが存在しない場合は18ホール分の初期値リストを用意する
			if(aryJson.length() == 0) {
				for(int i=0; i < 18; i++) {
					CourseHoleBean entCourseHoleBean = new CourseHoleBean();
					entCourseHoleBean.HoleNo = i+1;
					entCourseHoleBean.Par = 4;
					entCourseHoleBean.Hdcp = i+1;
					lstCourseHoleBean.add(entCourseHoleBean);
				}
			} else {
				for(int i=0; i < aryJson.length(); i++) {
					CourseHoleBean entCourseHoleBean = new CourseHoleBean();
					JSONObject objCourseHole = aryJson.getJSONObject(i);
					entCourseHoleBean.HoleNo = objCourseHole.getInt("no");
					entCourseHoleBean.Par = objCourseHole.getInt("par");
					entCourseHoleBean.Hdcp = objCourseHole.getInt("hc");
					lstCourseHoleBean.add(entCourseHoleBean);
				}
			}
		}catch (Exception e) {
			throw e;
		}

		return lstCourseHoleBean;
	}

	/**
	 * コースのホールリスト設定.
	 * アダプターを生成し、リストに設定する。<br>
	 *
	 * 処理フロー<br>
	 * <li>フッターにコース再検索ボタンを設定</li>
	 * <li>リストアダプタを生成</li>
	 *
	 * @param lstCourseHoleBean コースホールリスト
	 * @throws Exception 例外
	 */
	private void setCourseHoleList(ArrayList<CourseHoleBean> lstCourseHoleBean) throws Exception {
		// Only statuses 0 and 1 make the rows editable and add the re-search footer; for any other
		// status the adapter gets false and no footer is added. The method runs on each resume
		// that already has a list and after each background fetch, and it replaces the adapter
		// each time.
		boolean isEnabledFlag = false;
		try {
			// 競技ステータスが0または1の場合：編集可能
			if(entGolconBean.entCompeInfoBean.CompeStatus == 0
				|| entGolconBean.entCompeInfoBean.CompeStatus == 1) {
				isEnabledFlag = true;

				//リストフッタボタンの設定・追加
				Button btnFooter = new Button(this);
				btnFooter.setText(R.string.g060_btn_research_course);
				btnFooter.setTextColor(getResources().getColor(R.color.ft_basic_white));
				btnFooter.setBackgroundResource(R.drawable.btn_delete);

				// Saves the current inputs first, so checkChangeData sees them and the temp bean
				// is up to date for the search screen; with changes, dialog 7 asks before they are
				// reset, otherwise the search opens directly.
				btnFooter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							//入力値保持
							getInputCourseInfo();

							//コース情報に変更がある場合は確認ダイアログを表示
							boolean doDisplayDialogFlag = checkChangeData();
							//編集か否か分ける
							if(doDisplayDialogFlag) {
								showDialog(7);
							} else {
								Intent intent = new Intent();
								intent.setClass(RegisterCourseInfoActivity.this, SearchCourseAreaActivity.class);
								// Beanを次画面に
								intent.putExtra("entGolconBean", entGolconBean);
								intent.putExtra("entGolconBeanTemp", entGolconBeanTemp);
								startActivity(intent);
								finish();
							}
						}  catch (Exception e) {
							for (StackTraceElement s: e.getStackTrace()) {
								Log.e("onClick",s.toString());
							}
							showErrorDialog("システムエラーが起きました。");
						}
					}
				});
				// addFooterView(View) gives the footer a null data item, so getItemAtPosition
				// returns null for it and the null checks in validateCourseInfo and
				// getInputCourseInfo skip that row. It is added once, not again on each resume.
				if (lsvCourseHoleList.getFooterViewsCount() == 0) {
					lsvCourseHoleList.addFooterView(btnFooter);
				}
			}

			//リストアダプターを生成
			CourseHoleAdapter adapter = new CourseHoleAdapter(this, R.layout.row_course_hole, lstCourseHoleBean,isEnabledFlag);

			//リストに設定
			setListAdapter(adapter);

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * コース情報の変更確認.
	 * コース情報が初期状態から変更されているかを判定する。<br>
	 *
	 * 処理フロー<br>
	 * <li>コース名がある場合は変更されている</li>
	 * <li>いずれかのホールのPARが4以外、またはHDCPがホール番号と異なる場合は変更されている</li>
	 *
	 * @return boolean true:変更あり、false:変更無し
	 * @throws Exception 例外
	 */
	private boolean checkChangeData() throws Exception {
		// A course name in either bean counts as a change by itself; only when both names are
		// empty are the holes compared with the defaults from setCourseHole. For example, hole 2
		// with par 4 and handicap 3 returns true. The list must not be null here; the footer
		// listener calls getInputCourseInfo first, and that always sets a list.
		try {
			boolean blRet = false;

			//コース名
			if(!StringUtil.isEmpty(entGolconBean.entCourseInfoBean.CourseName)) {
				blRet = true;

			} else if(!StringUtil.isEmpty(entGolconBeanTemp.entCourseInfoBean.CourseName)) {
				blRet = true;
			} else{//コース名未入力の場合
				//コースホール
				ArrayList<CourseHoleBean> lstCourseHoleBean = entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean;
				for(CourseHoleBean entCourseHoleBean : lstCourseHoleBean) {
					if(entCourseHoleBean.Par != 4) {
						blRet = true;
						break;
					}
					if(entCourseHoleBean.HoleNo != entCourseHoleBean.Hdcp) {
						blRet = true;
						break;
					}
				}
			}
			return blRet;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * コース情報入力値のチェック.
	 * 入力されたコース情報のチェックを行う。<br>
	 *
	 * 処理フロー<br>
	 * <li>コース名が未入力の場合はエラーメッセージを設定</li>
	 * <li>HDCPの数値が重複しているかどうかチェック</li>
	 *
	 * @return String 問題が無い場合は空文字、問題がある場合はエラーメッセージ
	 */
	@SuppressLint("UseSparseArrays")
	private String validateCourseInfo() throws Exception {
		// 戻り値
		StringBuilder sbRet = new StringBuilder();

		// Reads the hole beans through the list view's items and skips the footer's null item. The
		// first repeated handicap ends the scan; for example, handicaps 1, 2 and 1 fail at the
		// third row, and with an empty name the result is both messages joined by the platform
		// line separator.
		try{
			//コース名
			String strCourseName = txtCourseName.getText().toString();
			if (StringUtil.isEmpty(strCourseName)) {
				sbRet.append(COURSE_NAME_INPUT_ERROR);
			}

			//HDCP重複チェック
			HashMap<Integer, Integer> mapHdcp = new HashMap<Integer, Integer>();
			for(int i=0; i < lsvCourseHoleList.getCount(); i++) {
				CourseHoleBean entCourseHoleBean = (CourseHoleBean)lsvCourseHoleList.getItemAtPosition(i);
				if (entCourseHoleBean != null) {
					// HDCPが重複していてはエラー
					boolean blDoubleFlag = mapHdcp.containsKey(entCourseHoleBean.Hdcp);
					if(blDoubleFlag) {
						if(sbRet.length() != 0) {
							sbRet.append(System.getProperty("line.separator"));
						}
						sbRet.append(HDCP_DOUBLE_ERROR);
						break;
					}
					mapHdcp.put(entCourseHoleBean.Hdcp, entCourseHoleBean.HoleNo);
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return sbRet.toString();
	}

	/**
	 * 入力されたコース情報を取得処理.
	 * 入力されたコース情報を退避用GolconBeanに設定する。
	 *
	 * 処理フロー<br>
	 * <li>入力されたコースのホール情報をHoleBeanに設定</li>
	 * <li>退避用BeanのコースBeanに入力値を反映</li>
	 *
	 * @throws Exception 例外
	 */
	private void getInputCourseInfo() throws Exception {
		// Replaces the temp bean's list with a new one built from the list view's items in row
		// order; because the footer's null item is left out, the list holds one entry per hole
		// row.
		try {
			// 入力項目を取得
			//コース名
			entGolconBeanTemp.entCourseInfoBean.CourseName = txtCourseName.getText().toString();

		  //コースホールBeanに添字順にセット
			ArrayList<CourseHoleBean> lstCourseHoleBean = new ArrayList<CourseHoleBean>();
			for(int i=0; i < lsvCourseHoleList.getCount(); i++) {
				CourseHoleBean entCourseHoleBean = (CourseHoleBean)lsvCourseHoleList.getItemAtPosition(i);
				if (entCourseHoleBean != null) {
					lstCourseHoleBean.add(entCourseHoleBean);
				}
			}
			entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean = lstCourseHoleBean;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * マッチ情報に入力されたコース情報を反映処理.
	 * 入力された値をマッチに反映させる。<br>
	 *
	 * 処理フロー<br>
	 * <li>退避用Beanのコースホール情報をマッチに反映</li>
	 *
	 * @throws Exception 例外
	 */
	private void updateCourseInfo() throws Exception {
		// Afterwards the main and temp beans refer to the same hole list object, so later changes
		// through either are shared.
		try {
			//コースID
			entGolconBean.entCourseInfoBean.CourseId = entGolconBeanTemp.entCourseInfoBean.CourseId;
			//コース名
			entGolconBean.entCourseInfoBean.CourseName = entGolconBeanTemp.entCourseInfoBean.CourseName;
			//コースホールBeanに設定
			entGolconBean.entCourseInfoBean.lstCourseHoleBean = entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean;

		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * コースの登録処理.
	 * 入力されたコース情報をサーバに登録する。<br>
	 *
	 * 処理フロー<br>
	 * <li>WEB-API(競技登録)呼び出し</li>
	 *
	 * @throws Exception 例外
	 */
	private void registerCourseInfo() throws Exception {
		// Called only from inBackground for REGISTER_COURSE_HOLES; the reply is not read here.
		try {
			//競技の基本パラメータを生成
			JSONObject obj = getCompeBaseInfo();

			//コースホール情報追加
			JSONArray aryCourseHoleList = getCourseHoleInfo();
			obj.put("hlst", aryCourseHoleList);

			//競技登録API-呼び出し
			WebDao.postJsonData("https://www.scoreservice.example/service/set/tourney.php", obj.toString());

		} catch (JSONException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 前画面への遷移.
	 * 各条件に応じてひとつ前の画面へ遷移<br>
	 */
	private void backToPrevious(){
		// An empty course name in the main bean sends the user back to course search with the temp
		// bean and the area and course scroll positions. Otherwise status 0 returns to match
		// registration and any other status goes to the match confirmation screen. Every target
		// receives the main bean.
		Intent intent;
		if (StringUtil.isEmpty(entGolconBean.entCourseInfoBean.CourseName)) {
			intent = new Intent(this, SearchCourseActivity.class);
			// Beanを次画面に
			intent.putExtra("entGolconBeanTemp", entGolconBeanTemp);
			intent.putExtra("AreaPosition", AreaPosition);
			intent.putExtra("CoursePosition", CoursePosition);
		} else if (entGolconBean.entCompeInfoBean.CompeStatus == 0) {
			intent = new Intent(this, RegisterCompeActivity.class);
		} else {
			intent = new Intent(this, ShowConfirmCompeInfoActivity.class);
		}
		// Beanを次画面に
		intent.putExtra("entGolconBean", entGolconBean);
		startActivity(intent);
		finish();
	}

	/**
	 * マッチ基本パラメータの生成.
	 * 競技登録APIに渡す基本パラメータを生成する。<br>
	 *
	 * 処理フロー<br>
	 * <li>パラメータ設定</li>
	 * <li>マッチIDとコース名をパラメータに設定</li>
	 *
	 * @return JSONObject マッチ基本情報パラメータ
	 * @throws Exception 例外
	 */
	private JSONObject getCompeBaseInfo() throws Exception {
		// Reads the main bean, so updateCourseInfo must already have copied the edited name in.
		JSONObject objRes = new JSONObject();
		try{
			objRes.put("uid", preference.getUID()); // ユーザID
			objRes.put("lng", "ja"); 				// 言語設定
			objRes.put("api", 1);		// API
			// マッチID
			objRes.put("tid", entGolconBean.entCompeInfoBean.CompeId);
			// コース名
			objRes.put("cnm", entGolconBean.entCourseInfoBean.CourseName);

			return objRes;
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * コースホール情報を取得処理.
	 * 入力されたコースのホール情報をパラメータに設定する。<br>
	 *
	 * 処理フロー<br>
	 * <li>パラメータにホール情報を設定</li>
	 *
	 * @return JSONArray コースホールリスト
	 * @throws Exception 例外
	 */
	private JSONArray getCourseHoleInfo() throws Exception {
			// Converts the holes in list order to objects with the keys no, par and hc, the same
			// keys setCourseHole reads. It reads the main bean's list, which updateCourseInfo sets
			// before registration starts.
			JSONArray aryRes = new JSONArray();
			try {
				//ArrayListをループしAPI用文字列に変換
				for(CourseHoleBean entCourseHoleBean: entGolconBean.entCourseInfoBean.lstCourseHoleBean) {
					JSONObject objCourseHole = new JSONObject();
					objCourseHole.put("no",entCourseHoleBean.HoleNo);	  // ホール番号
					objCourseHole.put("par",entCourseHoleBean.Par);		  // PAR
					objCourseHole.put("hc",entCourseHoleBean.Hdcp);		  // ハンディキャップ
					aryRes.put(objCourseHole);
				}
				return aryRes;
			} catch (Exception e) {
				throw e;
			}
	}

	/**
	 * GolconBeanのisChangedフラグをリフレッシュ.
	 * コースホールBeanのisChangedフラグを全て初期化する。
	 * @param entGolconBean ゴルコン情報Bean
	 */
	private void resetIsChangedFlags(GolconBean entGolconBean) {
		// Clears the flags that dispatchKeyEvent checks, so the bean handed to the next screen no
		// longer marks any hole as unsaved.
		for(CourseHoleBean obj: entGolconBean.entCourseInfoBean.lstCourseHoleBean) {
			obj.isChanged = false;
		}
	}

	/**
	 * 非同期処理
	 */
	@Override
	protected Integer inBackground(int procId)
			throws Exception {
		// Returns procId unchanged; GET_COURSE_HOLES leaves its reply in threadJson instead of
		// returning it, and REGISTER_COURSE_HOLES produces no value.
		switch (procId) {
			case GET_COURSE_HOLES:
				try {
					threadJson = getCourseHole();
				} catch (ServerApiException e) {
					throw e;
				} catch (Exception e) {
					throw e;
				}
				break;
			case REGISTER_COURSE_HOLES:
				try {
					registerCourseInfo();
				} catch (ServerApiException e) {
					throw e;
				} catch (Exception e) {
					throw e;
				}
				break;
		}
		return procId;
	}

	/**
	 * 非同期処理完了後の処理
	 */
	@Override
	protected void postExecute(int procId){
		// GET_COURSE_HOLES parses threadJson and passes the beans to setCourseHoleList without
		// storing them in the temp bean; getInputCourseInfo later collects them back from the list
		// view.
		switch (procId) {
			case GET_COURSE_HOLES:
				try {
					//コースホールリスト
					ArrayList<CourseHoleBean> lstCourseHoleBean = setCourseHole(threadJson);
					setCourseHoleList(lstCourseHoleBean);
					// スクロール位置設定
					getListView().setSelectionFromTop(CourseHolePosition[0],CourseHolePosition[1]);
				} catch (Exception e) {
					for (StackTraceElement s: e.getStackTrace()) {
						Log.e("onCreate",s.toString());
					}
					// システムエラーダイアログを表示
					showErrorDialog("システムエラーが起きました。");
				}
				break;
			case REGISTER_COURSE_HOLES:
				try {
					//isChangedをリフレッシュ
					resetIsChangedFlags(entGolconBean);

					// This path is reached only for status 1, so after registration it always
					// opens the confirmation screen, unlike backToPrevious, which also checks the
					// course name.
					Intent intent = new Intent(this, ShowConfirmCompeInfoActivity.class);
					// Beanを次画面に
					intent.putExtra("entGolconBean", entGolconBean);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					for (StackTraceElement s: e.getStackTrace()) {
						Log.e("onCreate",s.toString());
					}
					// システムエラーダイアログを表示
					showErrorDialog("システムエラーが起きました。");
				}
				break;
		}
	}
}
