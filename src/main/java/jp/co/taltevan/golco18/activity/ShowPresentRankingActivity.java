/*
 * Shows the leaderboard of one competition together with a strip of score comments. Each onResume
 * starts a loading task with GET_SCORE_LIST. inBackground posts the user and competition IDs to
 * the leader endpoint and keeps the reply in threadJson. postExecute turns that reply into score
 * and comment beans and rebuilds the views. The GolconBean from the extras supplies the
 * competition ID, the member lookup and the user's own group. With the tapped member set, it is
 * passed on to the hole-by-hole and score detail screens.
 */
package jp.co.taltevan.golco18.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.bean.CommentBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.bean.ScoreInfoBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.viewParts.CommentTickerView;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * プレゼントランキング画面
 */
public class ShowPresentRankingActivity extends AbstractActivity implements View.OnClickListener{
	/** 選択されたゴルフコンペ情報 */
	private GolconBean entGolconBean = null;
	/** プリファレンス */
	protected static PreferenceManager preference;
	/** json格納(ThreadUI用) */
	private volatile JSONObject threadJson = null;

	/** タスクID：スコアリスト一覧取得処理 */
	private final int GET_SCORE_LIST = 1;

	/**
	 * Leaderboard rows; emptied and refilled on every load so that repeated resumes do not stack
	 * duplicate rows.
	 */
	private TableLayout tblScore;
	/**
	 * Holds one TextView per comment; it is also cleared before each refill.
	 */
	private LinearLayout linTicker;
	private CommentTickerView ctvTicker;

    /**
     * 生成時のイベントです。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_present_ranking);

		// Any failure while reading the preference, the extras or the views is logged frame by
		// frame and reported with the generic error dialog instead of escaping onCreate.
		try {
			// プリファレンスの取得
            preference = PreferenceManager.getPreference(this);

        	// ユーザー選択情報の取得
            Bundle extras = getIntent().getExtras();
    		// Without extras, entGolconBean stays null, yet the request and the view building both
    		// read it, so callers are expected to pass it under "entGolconBean".
    		if (extras != null) {
    			entGolconBean = (GolconBean) extras.getSerializable("entGolconBean");
    		}

            tblScore = (TableLayout) findViewById(R.id.tblScore);
            linTicker = (LinearLayout) findViewById(R.id.linTicker);
            ctvTicker = (CommentTickerView) findViewById(R.id.ctvTicker);

       } catch(Exception e) {
            for (StackTraceElement traceElement : e.getStackTrace()) {
            	Log.e("onCreate", traceElement.toString());
            }
			showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
        }
    }

    /**
     * 再開時のイベントです。
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Data are reloaded on every resume, including a return from the score detail screen, so
        // the board and ticker are rebuilt from a fresh server reply each time.
        try {
            // この画面に必要な全情報を取得する
        	showView();
        } catch (ServerApiException e) {
        	// A ServerApiException has its own message shown in the dialog; any other exception
        	// gets the fixed generic message.
        	for (StackTraceElement traceElement : e.getStackTrace()) {
            	Log.e("onResume", traceElement.toString());
            }
        	showErrorDialog(e.getMessage());
        } catch(Exception e) {
        	for (StackTraceElement traceElement : e.getStackTrace()) {
            	Log.e("onResume", traceElement.toString());
            }
			showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
        }
    }

	/**
	 * Rows and ticker entries register their own anonymous listeners in setView rather than this
	 * one.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * 該当する画面に必要なデータを取得します。
	 * @throws Exception 例外
	 */
	public void showView() throws Exception {
		// Only starts the task; the request runs in inBackground and the view building in
		// postExecute.
		try {
	        // 読み込み中画面を表示します。
	        loadingAsyncTask = new LoadingAsyncTask();
	        loadingAsyncTask.execute(GET_SCORE_LIST);

		} catch(Exception e) {
			throw e;
		}
	}

	/*************************************************
	 * 以下、実処理となります。
	 *************************************************/

	/**
	*
	* 自滑スコアリスト一覧取得処理を行います。
	*
	* @return スコアリスト情報のJSON
	* @throws Exception 例外
	*/
	private JSONObject getScoreListData() throws Exception {

		// The request body is the stored UID, a fixed language and API value, the competition ID
		// and a fixed count of 10. The parsed reply from WebDao.postJsonData is returned, and a
		// ServerApiException from that call propagates to inBackground.
		try {
			// Jsonデータの作成
			JSONObject data = new JSONObject();
			data.put("uid", preference.getUID());
			data.put("lng", "ja");
			data.put("api", 1);
			data.put("tid", entGolconBean.entCompeInfoBean.CompeId);
			data.put("ccnt", 10);

				try {
					// スコアリスト一覧を取得
					return WebDao.postJsonData("https://www.scoreservice.example/service/get/tourney/score/leader.php", data.toString());
				} catch (ServerApiException e) {
					throw e;
				}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	*
	* 自滑スコアリスト一覧を設定します。
	*
	* @param objJson 自滑スコアリストJSONデータ
	* @return 自滑スコアリスト
	* @throws Exception 例外
	*/
	private ArrayList<ScoreInfoBean> setScoreInfoBean(JSONObject objJson) throws Exception {

			try {
					// Each "slst" entry becomes one ScoreInfoBean in array order, so the list
					// keeps the server's ordering. An empty array gives an empty list and a table
					// with only the title row. A missing key or a non-numeric value makes getInt
					// or getLong throw, failing the whole list.
					JSONArray aryJson = objJson.getJSONArray("slst");
					ArrayList<ScoreInfoBean> lstScoreInfoBean = new ArrayList<ScoreInfoBean>();
					for (int i = 0; i < aryJson.length(); i++) {
						ScoreInfoBean entScoreInfoBean = new ScoreInfoBean();

						JSONObject objCompe = aryJson.getJSONObject(i);
						entScoreInfoBean.Rank = objCompe.getInt("rnk");
						entScoreInfoBean.MemberId = objCompe.getLong("mid");
						entScoreInfoBean.NetScore = objCompe.getString("nsc");
						entScoreInfoBean.HoleNo = objCompe.getString("no");
						entScoreInfoBean.Retired = objCompe.getInt("rtd");

						lstScoreInfoBean.add(entScoreInfoBean);

					}

				return lstScoreInfoBean;

			} catch (Exception e) {
				throw e;
			}
	}

	/**
	*
	* 自滑コメントリスト一覧を設定します。
	*
	* @param entGolconBean ゴルフコンペ情報
	* @param objJson 自滑スコアリストJSONデータ
	* @return 自滑コメントリスト
	* @throws Exception 例外
	*/
	private ArrayList<CommentBean> setCommentBeanList(GolconBean entGolconBean, JSONObject objJson) throws Exception {

			try {
					// Same pattern for "clst". The poster's name is looked up by mid in
					// lhmMemberInfoBean and falls back to an empty string when the member is not
					// in the map, so the entry still appears in the ticker.
					JSONArray aryJson = objJson.getJSONArray("clst");
					ArrayList<CommentBean> lstCommentBean = new ArrayList<CommentBean>();
					for (int i = 0; i < aryJson.length(); i++) {
						CommentBean entCommentBean = new CommentBean();

						JSONObject objCompe = aryJson.getJSONObject(i);
						entCommentBean.CompeScorId = objCompe.getLong("sid");
						entCommentBean.CompeMemberId = objCompe.getLong("mid");
						entCommentBean.HoleNumber = objCompe.getInt("no");
						entCommentBean.Comment = objCompe.getString("cmt");

						// コンペ参加者名の設定
						MemberInfoBean member = entGolconBean.lhmMemberInfoBean.get(entCommentBean.CompeMemberId);
						if (member == null) {
							entCommentBean.CompeMemberName = "";
						} else {
							entCommentBean.CompeMemberName = member.MemberName;
						}

						lstCommentBean.add(entCommentBean);

					}

				return lstCommentBean;

			} catch (Exception e) {
				throw e;
			}
	}

	/**
	*
	* 画面の設定を行います。
	*
	* @param lstScoreInfoBean 自滑スコアリスト
	* @param lstCommentBean 自滑コメントリスト
	* @throws Exception 例外
	*/
	private void setView(ArrayList<ScoreInfoBean> lstScoreInfoBean, ArrayList<CommentBean> lstCommentBean) throws Exception{
		// The title row is added first, then one inflated row per score in list order.
		try {
			// テーブルを初期化
			tblScore.removeAllViews();

			View view;
			// タイトルを設定
			view = LayoutInflater.from(this).inflate(R.layout.tablerow_score_list_title, null);
			tblScore.addView(view);
			// スコアリストを設定
			for (int j = 0; j < lstScoreInfoBean.size(); j++){
				// スコアインフォを取得
				final ScoreInfoBean sib = lstScoreInfoBean.get(j);
				// テーブルレイアウトにスコアリストを描画
				view = LayoutInflater.from(this).inflate(R.layout.tablerow_score_list, null);
				tblScore.addView(view);
				final TableRow trScore = (TableRow) view.findViewById(R.id.trScore);

				final TextView tvRank = (TextView) view.findViewById(R.id.lblRank);
				final TextView tvPlayer = (TextView) view.findViewById(R.id.lblPlayer);
				final TextView tvScore = (TextView) view.findViewById(R.id.lblScore);
				final TextView tvHole = (TextView) view.findViewById(R.id.lblHole);

				// Each score's MemberId is expected in lhmMemberInfoBean; a missing entry raises
				// an exception here that postExecute turns into the error dialog.
				final MemberInfoBean mib = entGolconBean.lhmMemberInfoBean.get(sib.MemberId);

				int iGroupCode = mib.GroupCode;
				int iGroupNo = mib.GroupNumber;

				// The user's own group comes from the competition info. A row is shaded with the
				// second colour only when both group code and group number match; for example, own
				// group 2/3 shades 2/3 but not 2/4.
				int iOnesGroupCode = entGolconBean.entCompeInfoBean.OnesGroupCode;
				int iOnesGroupNo = entGolconBean.entCompeInfoBean.OnesGroupNumber;

				// タイトルの設定
				// 棄権の場合
				if(sib.Retired == 1){
					// A retired player (Retired == 1) shows "-" instead of a rank; rnk 3 with rtd
					// 0 shows "3", and with rtd 1 it shows "-".
					tvRank.setText("-");
				} else{
					tvRank.setText(String.valueOf(sib.Rank));
				}
				tvPlayer.setText(String.valueOf(mib.MemberName));
				tvScore.setText(sib.NetScore);
				tvHole.setText(sib.HoleNo);

				// 同じグループ番号の場合、背景色を変える
				if(iGroupCode == iOnesGroupCode && iGroupNo == iOnesGroupNo){
					tvRank.setBackgroundColor(getResources().getColor(R.color.bg_leaderboard_table_2));
					tvPlayer.setBackgroundColor(getResources().getColor(R.color.bg_leaderboard_table_2));
					tvScore.setBackgroundColor(getResources().getColor(R.color.bg_leaderboard_table_2));
					tvHole.setBackgroundColor(getResources().getColor(R.color.bg_leaderboard_table_2));
				}

				// より詳しく。をタップした場合
				trScore.setClickable(true);
				// The listener captures this row's views and member. It marks the row with the
				// third colour, stores the member as entMemberInfoBean, opens the hole-by-hole
				// screen and finishes this activity.
				trScore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// 押下した行の色を変える
						tvRank.setBackgroundColor(getResources().getColor(R.color.bg_leaderboard_table_3));
						tvPlayer.setBackgroundColor(getResources().getColor(R.color.bg_leaderboard_table_3));
						tvScore.setBackgroundColor(getResources().getColor(R.color.bg_leaderboard_table_3));
						tvHole.setBackgroundColor(getResources().getColor(R.color.bg_leaderboard_table_3));

						// ホールバイホール画面へ遷移
						// ユーザー情報の設定
						entGolconBean.entMemberInfoBean = mib;
		                Intent intent = new Intent(v.getContext(), ShowHolebyholeActivity.class);
		                // パラメータの設定
		                intent.putExtra("previous_activity", "G130");
		                intent.putExtra("entGolconBean", entGolconBean);
		                startActivity(intent);
		                finish();
					}
				});
			}

			// コメントを設定
			linTicker.removeAllViews();
			// Each entry reads hole number, "H ", poster name, comment and four trailing spaces as
			// a separator; for example, hole 5, name X and comment "Nice" give "5H X Nice    ".
			for (int j = 0; j < lstCommentBean.size(); j++) {
				final CommentBean cb = lstCommentBean.get(j);
				// Line breaks become spaces so that each entry stays on one line in the horizontal
				// ticker.
				String strComment = cb.Comment.replace("\n"," "); // 強制的に改行を削除する

				final TextView tvComment = new TextView(this);
				tvComment.setTextColor(getResources().getColor(R.color.ft_basic_white));
				tvComment.setText(String.valueOf(cb.HoleNumber));
				tvComment.append("H ");
				tvComment.append(cb.CompeMemberName);
				tvComment.append(" ");
				tvComment.append(strComment);
				tvComment.append("    ");
				linTicker.addView(tvComment);

				// スコアコメントをタップした場合
				final MemberInfoBean mib = entGolconBean.lhmMemberInfoBean.get(cb.CompeMemberId);
				tvComment.setClickable(true);
				// Unlike the row listener, this one does not finish, so the detail screen returns
				// here. The hole number goes out as "Hole", which ShowScoreActivity reads as its
				// 1-based hole.
				tvComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// ユーザー情報の設定
						entGolconBean.entMemberInfoBean = mib;
		                Intent intent = new Intent(v.getContext(), ShowScoreActivity.class);
		                // パラメータ値の設定
		                intent.putExtra("parent_activity", "G130");
		                intent.putExtra("entGolconBean", entGolconBean);
		                intent.putExtra("Hole", cb.HoleNumber);
		                // 画面遷移
		                startActivity(intent);
					}
				});
			}
			ctvTicker.resetScroll();

		} catch (Exception e) {

			throw e;

		}

	}


	/*************************************************
	 *  以下、AsyncTask内の処理となります。
	 *************************************************/

	/**
	 * 非同期用処理です。
	 */
	@Override
	protected Integer inBackground(int procId) throws Exception {

		// For GET_SCORE_LIST the reply is stored in threadJson for postExecute to read; exceptions
		// are rethrown and procId is returned unchanged.
		switch (procId) {
		case GET_SCORE_LIST:
			try {
				// 自滑スコアリストデータの取得
				threadJson = getScoreListData();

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
	 * 非同期用処理後のイベントです。
	 */
	@Override
	protected void postExecute(int procId) {
		switch (procId) {
		case GET_SCORE_LIST:
			// Parsing and view building happen here because setView changes views. Any exception,
			// including a missing "slst" or "clst" key, ends in the generic error dialog.
			try {
				// 自滑スコアリストをスコア情報Beanに設定
				ArrayList<ScoreInfoBean> lstScoreInfoBean = setScoreInfoBean(threadJson);
				// 自滑コメントリストをスコアコメント情報Beanに設定
				ArrayList<CommentBean> lstCommentBean = setCommentBeanList(entGolconBean, threadJson);
				// 画面の設定
				setView(lstScoreInfoBean, lstCommentBean);
			} catch (Exception e) {
				// 例外時はエラーダイアログを表示します
	            for (StackTraceElement traceElement : e.getStackTrace()) {
	                Log.e("onCreate", traceElement.toString());
	            }
				showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
			}
			break;
		}

	}

}
