/*
 * Shows one member's score on one hole of a competition: hole number, par, handicap, gross and net
 * scores, and the comment. The GolconBean and a 1-based hole number arrive in the extras. Each
 * onResume shows the member name as the title and starts a loading task. inBackground fetches the
 * score through Api.getScore into mThreadJson. postExecute then fills the hole labels first and
 * the score labels from that JSON.
 */
package jp.co.taltevan.golco18.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.bean.CourseHoleBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.Api;

import org.json.JSONObject;

/**
 * スコア詳細画面
 */
public class ShowScoreActivity extends AbstractActivity {

	/** 選択されたゴルフコンペ情報 */
	private GolconBean mGolconBean;

	/** ホールNo*/
	private int mHole;

	/** スコア*/
	private int mGross;

	/** ネットスコア*/
	private int mNet;

	/** コメント*/
	private String mComment;

	/** json格納(ThreadUI用) */
    private volatile JSONObject mThreadJson = null;

    /** タスクID：スコアデータ取得処理 */
    private final int TASK_ID_LOAD_SCORE = 1;

    /** 読み込み中タスク */
    protected LoadingAsyncTask mLoadingAsyncTask;

    /** UI */
    private TextView mLblTitle;
    private TextView mLblHole;
    private TextView mLblPar;
    private TextView mLblHandicap;
    private TextView mLblGross;
    private TextView mLblNet;
    private TextView mLblNetNum;
    private TextView mLblComment;

    /**
     * 生成時のイベントです。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_score);

    	// 前画面からの情報を取得
    	Bundle extras = getIntent().getExtras();
		// Extras are read without a null check; this screen expects "entGolconBean" and "Hole" to
		// be set, as the ticker listener of ShowPresentRankingActivity does.
		mGolconBean = (GolconBean) extras.getSerializable("entGolconBean");
		// Hole is 1-based: showView and showScore read getHoles().get(mHole - 1), so hole 1 maps
		// to index 0.
		mHole = extras.getInt("Hole");

		// UIの取得
		mLblTitle = (TextView)findViewById(R.id.lblTitle);
		mLblHole = (TextView)findViewById(R.id.lblHole);
		mLblPar = (TextView)findViewById(R.id.lblPar);
		mLblHandicap = (TextView)findViewById(R.id.lblHandicap);
		mLblGross = (TextView)findViewById(R.id.lblGross);
		mLblNet = (TextView)findViewById(R.id.lblNet);
		mLblNetNum = (TextView)findViewById(R.id.lblNetNum);
		mLblComment = (TextView)findViewById(R.id.lblComment);
    }


    /**
     * 再開時のイベントです。
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
        	// タイトル表示
        	mLblTitle.setText(mGolconBean.entMemberInfoBean.MemberName);
        	// 必要なデータを取得します。
        	// 処理中ダイアログを表示し、サーバから必要な情報を取得
        	mLoadingAsyncTask = new LoadingAsyncTask();
            mLoadingAsyncTask.execute(TASK_ID_LOAD_SCORE);
        } catch(Exception e) {
            Log.e("ShowPresentRankingActivity.onResume", e.toString());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean ret = false;
    	try {
    		// The back key never reaches super. ACTION_DOWN returns true, and ACTION_UP finishes
    		// the activity and returns false; every other key goes to super.dispatchKeyEvent.
    		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    			if (event.getAction() == KeyEvent.ACTION_UP) {
    				finish();
    			} else {
    				return true;
    			}
    			return ret;
    		}
    	} catch(Exception e) {
    		for (StackTraceElement traceElement : e.getStackTrace()) {
            	Log.e("dispatchKeyEvent", traceElement.toString());
            }
			showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
    	}
        ret = super.dispatchKeyEvent(event);
        return ret;
    }

    /**
     *ホール情報を表示する
     * @throws Exception
     */
    private void showView() throws Exception {
    	// Defaults are reset before showScore parses the reply. If parsing fails, the labels show
    	// "-" and an empty comment rather than values from an earlier load, while a field parsed
    	// before the failure keeps its value.
    	mGross = 0;
    	mNet = 0;
    	mComment = "";

    	CourseHoleBean hole = mGolconBean.getHoles().get(mHole - 1);
    	mLblHole.setText(String.valueOf(hole.HoleNo));
    	mLblPar.setText(String.valueOf(hole.Par));
    	mLblHandicap.setText(String.valueOf(hole.Hdcp));
    }

    /**
     *スコアを表示する
     * @param json スコアデータのJSON
     * @throws Exception
     */
    private void showScore(JSONObject json) throws Exception {
    	// Parを取得するためにコースホールBeanを取得
    	CourseHoleBean hole = mGolconBean.getHoles().get(mHole - 1);

    	// スコアデータを取得
        try {
        	mGross = json.getInt("gsc");
        	mNet = json.getInt("nsc");
        	mComment = json.getString("cmt");
        } catch (Exception e) {
        	 Log.e("ShowPresentRankingActivity.onResume", e.toString());
        }

        // 表示データを設定
        if (mGross < 1) {
			// A gross below 1, such as 0, shows "-" and blanks both net labels; gross 5 with net 4
			// shows "5", the netSign text and "(4)".
			mLblGross.setText("-");
			mLblNet.setText("");
			mLblNetNum.setText("");
		} else {
			mLblGross.setText(String.valueOf(mGross));
			mLblNet.setText(StringUtil.netSign(hole.Par, mGross, mNet));
			mLblNetNum.setText("(" + mNet + ")");
		}
		mLblComment.setText(mComment);
    }

	/*************************************************
	 * 以下、実処理となります。
	 *************************************************/

	/**
	*  非同期用処理を行います。
	*/
	@Override
	protected Integer inBackground(int procId) throws Exception {

		switch(procId) {

		case TASK_ID_LOAD_SCORE:
			// getHoles() is also called here in the background step, before showView and showScore
			// read it in postExecute.
			try {
				// 各ホールのパーのデータを確保
				mGolconBean.getHoles();

				// スコアデータを取得する
				mThreadJson = Api.getScore(mGolconBean.entCompeInfoBean.CompeId, mGolconBean.entMemberInfoBean.MemberId, mHole);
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
	 * 非同期用処理後のイベントです。(ここのタイミングでThreadUIします。)
	 */
	@Override
	protected void postExecute(int procId) {

		switch(procId) {
		case TASK_ID_LOAD_SCORE:
			// showView must run before showScore, because it resets the score fields that
			// showScore then overwrites.
			try {
				// Hole部分表示
				showView();
				// スコアデータ表示
				showScore(mThreadJson);
			} catch(Exception e) {
				// 例外時はエラーダイアログを表示します
	            for (StackTraceElement traceElement : e.getStackTrace()) {
	                Log.e("onCreate", traceElement.toString());
	            }
				showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
		    }
		}
	}

}
