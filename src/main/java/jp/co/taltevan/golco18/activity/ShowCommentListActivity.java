/*
 * Shows the comments posted in one tourney and opens a commenter's score from a tapped comment.
 * onCreate takes entGolconBean from the intent. Each onResume calls showView, which starts
 * LoadingAsyncTask with GET_COMMENT_LIST: inBackground posts the request on a worker thread into
 * threadJson, and postExecute parses "clst" into CommentBeans and binds them to a
 * CommentListAdapter that also receives entGolconBean. A tap looks up the commenter in
 * entGolconBean's member map and opens ShowScoreActivity at the commented hole.
 */
package jp.co.taltevan.golco18.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.adapter.CommentListAdapter;
import jp.co.taltevan.golco18.bean.CommentBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.DateUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowCommentListActivity extends AbstractListActivity implements View.OnClickListener {
	private GolconBean entGolconBean = null;
	/**
	 * Static and shared by every instance; it is read on the worker thread for the user id.
	 */
	protected static PreferenceManager preference;
	ArrayList<CommentBean> lstCommentBeanTest = new ArrayList<CommentBean>();

	/**
	 * Volatile because it is written in inBackground on a worker thread and read in postExecute.
	 */
	private volatile JSONObject threadJson = null;
	final private int GET_COMMENT_LIST   = 1;

	//*****************************************************************************************************************//
	//   onCreate
	//*****************************************************************************************************************//
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_comment_list);

		try{
			//preferenceを取得(ユーザー情報込み)
			preference = PreferenceManager.getPreference(this);

			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				// Without extras entGolconBean stays null, and later steps that read it fail into
				// the error dialog.
				entGolconBean = (GolconBean) extras.getSerializable("entGolconBean");
			}

		}catch (Exception e){
			StackTraceElement[] elms = e.getStackTrace();
			for(StackTraceElement elm : elms) {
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
			//ビューを構築する
			showView();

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
	//   Click
	//*****************************************************************************************************************//
	@Override
	public void onClick(View v) {}

	//*****************************************************************************************************************//
	//   List Click
	//*****************************************************************************************************************//
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		try {
			//クリックしたリスト情報を取得する
			CommentBean entCommentBean = (CommentBean) l.getItemAtPosition(position);

			//コメントしたユーザー情報を取得する
			boolean blRes = entGolconBean.lhmMemberInfoBean.containsKey(entCommentBean.CompeMemberId);
			if(blRes) {
				MemberInfoBean entMemberInfo = entGolconBean.lhmMemberInfoBean.get(entCommentBean.CompeMemberId);
				// This changes the shared bean itself, so the chosen member stays set on this
				// screen's bean too.
				entGolconBean.entMemberInfoBean = entMemberInfo;

				//コメントを選択したのでスコア詳細画面へ遷移する(選択したユーザー情報を引数に、次画面にスコアを確定する)
				Intent intent = new Intent(this, ShowScoreActivity.class);
				intent.putExtra("parent_activity", "G170");

				//キャッシュをクリアする
				entGolconBean.clearCache(false);

				intent.putExtra("entGolconBean", entGolconBean);
				intent.putExtra("Hole", entCommentBean.HoleNumber);
				// Unlike the area screen, this one does not finish, so returning here resumes it
				// and reloads the comments.
				startActivity(intent);
			}

		}catch (Exception e){
			StackTraceElement[] elms = e.getStackTrace();
			for(StackTraceElement elm : elms) {
				Log.e("onListItemClick", elm.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	//*****************************************************************************************************************//
	//  ビューを構築する
	//*****************************************************************************************************************//
	public void showView() throws Exception {
		try {
			//コメントリストを構築する
			loadingAsyncTask = new LoadingAsyncTask();
			// Called from onResume, so the comment list is fetched again every time the screen
			// comes back into view.
			loadingAsyncTask.execute(GET_COMMENT_LIST);

		} catch (Exception e){
			throw e;
		}
	}

	//*****************************************************************************************************************//
	//   api:get/tourney/comments.phpを実行し、コメント情報を取得する
	//*****************************************************************************************************************//
	private JSONObject getCommentListData() throws Exception {
		try {
			//Json構築
			JSONObject jsonData = new JSONObject();
			jsonData.put("uid", preference.getUID());
			jsonData.put("lng", "ja");
			// Sends the constant 1 as "api", where the area screen sends the SDK level; "tid"
			// requires entCompeInfoBean to be set on the bean.
			jsonData.put("api", 1);
			jsonData.put("tid", entGolconBean.entCompeInfoBean.CompeId);

			//api:get/tourney/comments.phpを実行
			JSONObject retJson = WebDao.postJsonData("https://www.golfapp.example/service/get/tourney/comments.php", jsonData.toString());
			return retJson;

		} catch (Exception e){
			throw e;
		}
	}

	//*****************************************************************************************************************//
	//   コメント情報の一覧を取得する
	//*****************************************************************************************************************//
	private ArrayList<CommentBean> setCommentBeanList(JSONObject objJson) throws Exception {
		try {
			//レスポンスがerrしか返ってこなかったときは、
			//エラー処理を呼び出し元に伝達。
			JSONArray aryJson = objJson.getJSONArray("clst");

			//ArrayList変数に登録
			ArrayList<CommentBean> lstCommentBean = new ArrayList<CommentBean>();
			// Rows keep the server's order. An empty "clst" gives an empty list and no rows.
			for (int i = 0; i < aryJson.length(); i++) {
				CommentBean entCommentBean = new CommentBean();
				JSONObject objCompe = aryJson.getJSONObject(i);

				//コンペスコア管理ID
				entCommentBean.CompeScorId = objCompe.getLong("sid");

				//コンペユーザID
				entCommentBean.CompeMemberId = objCompe.getLong("mid");

				//コメントしたホール番号
				entCommentBean.HoleNumber = objCompe.getInt("no");

				//コメントを取得
				entCommentBean.Comment = objCompe.getString("cmt");

				//コメント登録日付を取得
				entCommentBean.CommentDate = DateUtil.convertStringToDate(objCompe.getString("cdt"), "yyyy-MM-dd HH:mm:ss");

				//コメント情報をコメントリストに追加
				lstCommentBean.add(entCommentBean);

			}
			return lstCommentBean;

		} catch (Exception e){
			throw e;
		}
	}

	//*****************************************************************************************************************//
	//   リストを構築する
	//*****************************************************************************************************************//
	private void setCommentList(ArrayList<CommentBean> lstCommentBean) throws Exception {
		try {
			// The bean is passed to the adapter along with the rows, and every row uses the
			// tablerow_comment_list_left layout.
			CommentListAdapter adapter = new CommentListAdapter(ShowCommentListActivity.this, R.layout.tablerow_comment_list_left, lstCommentBean, entGolconBean);
			setListAdapter(adapter);

		}catch (Exception e) {
			throw e;
		}
	}

	//*****************************************************************************************************************//
	//   スレッド内処理
	//*****************************************************************************************************************//
	@Override
	protected Integer inBackground(int procId) throws Exception {
		switch(procId) {
			//コメントリストを取得する
			case GET_COMMENT_LIST:
				try {
					this.threadJson = getCommentListData();

				} catch (ServerApiException e) {
					throw e;

				} catch (Exception e) {
					throw e;
				}
				break;
		}
		// Returns procId unchanged so postExecute dispatches on the same id.
		return procId;
	}

	@Override
	//*****************************************************************************************************************//
	//　スレッド後処理
	//*****************************************************************************************************************//
	protected void postExecute(int procId) {

		switch(procId) {
			case GET_COMMENT_LIST:
				try {
					//リスト（コメント情報）データ取得
					ArrayList<CommentBean> lstCommentBean = setCommentBeanList(this.threadJson);

					//リスト（コメント情報）を構築する
					setCommentList(lstCommentBean);

				}catch (Exception e) {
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
