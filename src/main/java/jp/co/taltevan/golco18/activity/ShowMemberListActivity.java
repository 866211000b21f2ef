/*
 * Shows the member list of one competition, carried in a GolconBean from the previous screen. When
 * the "Refresh" extra is true, onResume starts a background task; inBackground posts a request and
 * keeps the JSON reply in threadJson, and postExecute turns that reply into member beans and fills
 * the list. Otherwise the list is built from the bean's own member data. The register button or a
 * tapped row passes the bean to RegisterMemberActivity and closes this screen, while Back returns
 * to ShowConfirmCompeInfoActivity. MemberPosition holds the first visible row index and that row's
 * top offset, and travels through intents and saved state so the scroll position can be restored.
 */
package jp.co.taltevan.golco18.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.adapter.MemberListAdapter;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.GroupInfoBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.key.ConstKey;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.DateUtil;
import jp.co.taltevan.golco18.util.ListUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * MemberListの画面
 *
 */
public class ShowMemberListActivity extends AbstractListActivity implements
		View.OnClickListener {

	/**
	 * Suffix of each group heading, placed after the group number, for example "<prefix> 3組".
	 */
	private static final String TXT_UNIT_GROUP = "組";

	/** プリファレンス */
	protected static PreferenceManager preference;

	// 画面部品
	private TextView lblTitle;
	private Button btnRegMember;
	Dialog dialog;

	// 次画面にわたす情報
	private GolconBean entGolconBean = null;
	/**
	 * Chooses between a server reload and the cached member data in onResume; it stays false
	 * unless the "Refresh" extra says otherwise.
	 */
	private boolean blRefresh = false;

	// カーソルの位置
	private int[] MemberPosition;

	// サーバーリクエスト用変数
	private volatile JSONObject threadJson = null;

	// サーバーリクエスト種類用コンスタント
	private final int SHOW_MEMBER_LIST_REFRESH = 1; // 更新用

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_show_member_list);
		// Any failure while reading views or extras is logged and shown as a system error dialog
		// instead of ending the activity.
		try{
			// プリファレンス
			preference = PreferenceManager.getPreference(this);

			// 画面部品取得
			lblTitle = (TextView) findViewById(R.id.lblTitle);
			btnRegMember = (Button) findViewById(R.id.btnRegMember);
			// Listener追加
			btnRegMember.setOnClickListener(this);
			// 前画面から検索条件取得
			Bundle extras = getIntent().getExtras();
			// Without extras, entGolconBean stays null and blRefresh stays false.
			if (extras != null) {
				// GolconBeanの取得
				entGolconBean = (GolconBean) extras.getSerializable("entGolconBean");
				// The key is checked first so that an intent without "Refresh" keeps the default
				// of false.
				if (extras.containsKey("Refresh")) {
					blRefresh = extras.getBoolean("Refresh");
				}
			}

			// カーソルの位置の取得(復帰用)
			MemberPosition = ListUtil.setListPosition(getIntent().getIntArrayExtra("MemberPosition"));

		}catch (Exception e) {
			// Logs every stack frame under the method's name as the tag; the same pattern repeats
			// in each handler below.
			StackTraceElement[] ste = e.getStackTrace();
			for (int intCnt = 0; intCnt < ste.length ; intCnt++){
				Log.e("onCreate", ste[intCnt].toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Title表示
			lblTitle.setText(getResources().getString(R.string.g090_title));

			// On the refresh path, the list and scroll position are set later in postExecute, once
			// the reply has arrived.
			if (blRefresh){
				// メンバー一覧再検索
				loadingAsyncTask = new LoadingAsyncTask();
				// The constant is the step value that inBackground and postExecute switch on.
				loadingAsyncTask.execute(SHOW_MEMBER_LIST_REFRESH);
			} else {
				// メンバー一覧を設定
				setMemberList(entGolconBean.MemberInfoList());
				// カーソル位置
				getListView().setSelectionFromTop(MemberPosition[0],MemberPosition[1]);
			}

		} catch (ServerApiException e) {
			StackTraceElement[] ste = e.getStackTrace();
			for (StackTraceElement st : ste) {
				Log.e("onResume", st.toString());
			}
			showErrorDialog(e.getMessage());
		} catch (Exception e) {
			StackTraceElement[] ste = e.getStackTrace();
			for (StackTraceElement st : ste) {
				Log.e("onResume", st.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	/**
	 * スクロール位置の保存
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		try {
			// アダプターのメンバーがカウント0なら処理スキップ
			if (getListView().getCount() > 0) {
				// Stores the first visible row index and the pixel offset of its top, so
				// setSelectionFromTop can scroll back to the same spot; row 5 scrolled 20px up
				// gives {5, -20}. The count check keeps getChildAt(0) from running on an empty
				// list.
				MemberPosition[0] = getListView().getFirstVisiblePosition();
				MemberPosition[1] = getListView().getChildAt(0).getTop();
				// カーソルの位置の保存(復帰用)
				savedInstanceState.putIntArray("MemberPosition", MemberPosition);
			}

		} catch (Exception e) {
			StackTraceElement[] ste = e.getStackTrace();
			for (StackTraceElement st : ste) {
				Log.e("onSaveInstanceState", st.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	/**
	 * スクロール位置の復帰
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this before onResume, so the position restored here is the one onResume
		// applies.
		try {
			// カーソルの位置の取得(復帰用)
			MemberPosition = ListUtil.setListPosition(savedInstanceState.getIntArray("MemberPosition"));

		} catch (Exception e) {
			StackTraceElement[] ste = e.getStackTrace();
			for (StackTraceElement st : ste) {
				Log.e("onRestoreInstanceState", st.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}


	@Override
	public void onClick(View v) {
		try {
			// Only the register button is given this listener in onCreate.
			if (R.id.btnRegMember == v.getId()) {
				// Intentの作成
				MemberInfoBean entMemberInfo = new MemberInfoBean();
				// A newly constructed MemberInfoBean, not a row's bean, goes to the registration
				// screen.
				entGolconBean.entMemberInfoBean = entMemberInfo;
				Intent intent = new Intent(this,
						RegisterMemberActivity.class);
				intent.putExtra("entGolconBean", entGolconBean);
				startActivity(intent);
				// This screen is finished, so it is not on the back stack; coming back means
				// starting it again with a new intent.
				finish();
			}
		} catch (Exception e) {
			StackTraceElement[] ste = e.getStackTrace();
			for (StackTraceElement st : ste) {
				Log.e("onClick", st.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}

	}

	/**
	 *
	 * 選手リストクリック時の処理
	 *
	 **/
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try {
			// 選手情報BEANを取得する
			MemberInfoBean entMemberInfo = (MemberInfoBean) l.getItemAtPosition(position);
			entGolconBean.entMemberInfoBean = entMemberInfo;
			// Intentの作成
			Intent intent = new Intent(this,
					RegisterMemberActivity.class);
			intent.putExtra("entGolconBean", entGolconBean);

			// 選択済みのカーソル位置を記憶させる
			if (getListView().getCount() > 0) {
				// The position is put in the intent so it can come back through the
				// "MemberPosition" extra that onCreate reads.
				MemberPosition[0] = getListView().getFirstVisiblePosition();
				MemberPosition[1] = getListView().getChildAt(0).getTop();
				// カーソルの位置の保存(復帰用)
				intent.putExtra("MemberPosition", MemberPosition);
			}

			startActivity(intent);
			finish();
		} catch (Exception e) {
			// 例外発生処理
			StackTraceElement[] ste = e.getStackTrace();
			for (StackTraceElement st : ste) {
				Log.e("onListItemClick", st.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	/**
	 * 戻るを押下すると大会確認画面に戻る
	 * 
	 * @param keyEvent
	 * @return boolean
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		boolean blReturn = false;
		try {
			// 「戻る」ボタン
			if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Navigation happens on key up only. Key down returns true, so the default Back
				// handling in super never finishes the activity on its own.
				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					Intent intent = new Intent(this, ShowConfirmCompeInfoActivity.class);
					intent.putExtra("entGolconBean", entGolconBean);
					startActivity(intent);
					finish();
					return blReturn;
				}
				return true;
			}
		} catch (Exception e) {
			// 例外発生処理
			StackTraceElement[] ste = e.getStackTrace();
			for (StackTraceElement st : ste) {
				Log.e("dispatchKeyEvent", st.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
		// 入力フォーム上での処理
		blReturn = super.dispatchKeyEvent(keyEvent);
		return blReturn;
	}

	/**
	 *
	 * 取得したjsonをMemberInfoBeanのMapに格納(Override不要)
	 *
	 * @param (json)
	 *            取得したjson
	 *
	 * @return (LinkedHashMap<Long, MemberInfoBean>)メンバーIDをキーとしたデータ
	 *
	 */
	private LinkedHashMap<Long, MemberInfoBean> setMemberInfoBeanList(
			JSONObject objJson) throws Exception {
		try {
			// Each element of "mlst" becomes one MemberInfoBean. The LinkedHashMap keeps the order
			// of the reply, and a repeated "mid" replaces the earlier bean in its first position.
			JSONArray aryJson = objJson.getJSONArray("mlst");
			LinkedHashMap<Long, MemberInfoBean> lhmMemberInfoBean =
					new LinkedHashMap<Long, MemberInfoBean>();
			// 組編成が両方不明(-1)の場合は初回取得にする為
			int iGroupCode = -1;
			int iGroupNumber = -1;
			// Only the first member of each run with the same gcd and gno gets a heading; the -1
			// start values make sure the first member always gets one. Pairs (IN,1),(IN,1),(IN,2)
			// give heading, null, heading.
			for (int i = 0; i < aryJson.length(); i++) {
				MemberInfoBean entMemberInfoBean = new MemberInfoBean();
				JSONObject objCompe = aryJson.getJSONObject(i);
				entMemberInfoBean.MemberId = objCompe.getLong("mid");
				entMemberInfoBean.MemberName = objCompe.getString("nm");
				entMemberInfoBean.HandiCap = objCompe.getInt("hc");
				entMemberInfoBean.BirthDay = DateUtil.convertStringToDate(objCompe.getString("dt"), "yyyy-MM-dd");
				entMemberInfoBean.GroupCode = objCompe.getInt("gcd");
				entMemberInfoBean.GroupNumber = objCompe.getInt("gno");
				entMemberInfoBean.Id = objCompe.getString("jid");
				// グループCDまたはグループ編成が異なるなら見出しに項目を追加
				if (iGroupCode != objCompe.getInt("gcd") || iGroupNumber != objCompe.getInt("gno")){
					String strGroupTitle = "";
					// A code that is neither IN nor OUT leaves the prefix empty, so the title
					// starts with a space.
					switch (entMemberInfoBean.GroupCode){
						case GroupInfoBean.GROUP_CODE_IN:
							strGroupTitle = ConstKey.GROUP_CODE.In.toString();
							break;
						case GroupInfoBean.GROUP_CODE_OUT:
							strGroupTitle = ConstKey.GROUP_CODE.Out.toString();
							break;
					}
					// 見出しのタイトル成形
					entMemberInfoBean.GroupTitle = strGroupTitle + " " + String.valueOf(entMemberInfoBean.GroupNumber) + TXT_UNIT_GROUP;
					// 現在のグループCDとグループ編成を記憶
					iGroupCode = objCompe.getInt("gcd");
					iGroupNumber = objCompe.getInt("gno");
				} else {
					// 同じ組なら見出しはnull
					entMemberInfoBean.GroupTitle = null;
				}

				lhmMemberInfoBean.put(entMemberInfoBean.MemberId,entMemberInfoBean);
			}
			return lhmMemberInfoBean;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 *
	 * 画面上のリストにリストデータをセットしViewを更新
	 *
	 *
	 * @param (lstMemberInfoBean)
	 *            リストデータ
	 *
	 */
	private void setMemberList(ArrayList<MemberInfoBean> lstMemberInfoBean) throws Exception {
		try {
			boolean isEnabledFlag = false;

			// Only competitions whose CompeStatus is 1 show the register button and enable the
			// adapter rows; otherwise the button keeps the visibility set in the layout.
			if (entGolconBean.entCompeInfoBean.CompeStatus == 1){
				isEnabledFlag = true;
				btnRegMember.setVisibility(View.VISIBLE);
			}
			// MemberInfoBeanの一覧をAdapterにセット
			MemberListAdapter adapter = new MemberListAdapter(this,
					R.layout.row_member_list,
					lstMemberInfoBean, isEnabledFlag);

			// アダプターをセット
			setListAdapter(adapter);
		} catch (Exception e) {
			throw e;
		}
	}

	/************** 親クラスのメソッドをオーバーライド *****************/

	/**
	 *
	 * サーバーリクエストのスレッド処理が記述される
	 * step=1で処理を分岐するための記述が必要
	 *
	 * このメソッド内であがるExceptionは捕捉不要
	 *
	 *
	 * @param (step) 処理の分岐用
	 *
	 * @return (step) postExecuteで使用する為リターンさせる。
	 *
	 */
	@Override
	protected Integer inBackground(int step) throws Exception {
		// For a refresh, this sends the user id, language, api number, competition id and an empty
		// "ord" value, and keeps the parsed reply in the volatile threadJson for postExecute to
		// read. Any other step sends nothing.
		switch (step) {
		// 更新押した場合の処理
		case SHOW_MEMBER_LIST_REFRESH:
			try {
				// サーバーリクエスト用の値格納
				JSONObject json = new JSONObject();
				json.put("uid", preference.getUID());
				json.put("lng", "ja");
				json.put("api", 1);
				json.put("tid", entGolconBean.entCompeInfoBean.CompeId);
				json.put("ord", "");
				// サーバーリクエスト
				threadJson = WebDao.postJsonData(
						"https://www.golfapp.example/service/get/tourney/members.php", json.toString());
			} catch (ServerApiException e) {
				throw e;
			} catch (Exception e) {
				throw e;
			}
			break;
		}

		// The step is returned unchanged so postExecute can branch on the same value.
		return step;
	}

	/**
	 *
	 * スレッド処理後の処理
	 * postExecuteでも分岐用にstepを使用している
	 *
	 * @param (step)
	 *            処理の分岐用
	 *
	 * @return (なし)
	 *
	 */
	@Override
	protected void postExecute(int step) {
		switch (step) {
		// 更新が起点の場合
		case SHOW_MEMBER_LIST_REFRESH:
			try {
				// クリアすることによって最新状態に更新
				entGolconBean.clearCache();
				// メンバー情報の設定
				entGolconBean.lhmMemberInfoBean = setMemberInfoBeanList(threadJson);
				entGolconBean.entCompeInfoBean.EntryCount = entGolconBean.lhmMemberInfoBean.size();
				setMemberList(entGolconBean.MemberInfoList());
				// カーソル位置
				getListView().setSelectionFromTop(MemberPosition[0],MemberPosition[1]);
			}catch(Exception e) {
				// 例外発生処理
				StackTraceElement[] ste = e.getStackTrace();
				for (StackTraceElement st : ste) {
					Log.e("onCreate", st.toString());
				}
				showErrorDialog("システムエラーが起きました。");
			}
			break;
		}
	}

}
