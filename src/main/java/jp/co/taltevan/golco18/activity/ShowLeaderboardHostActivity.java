/*
 * Hosts the leaderboard screen as a tab activity with two embedded tabs, current ranking and
 * comment list, plus a row of navigation buttons. onCreate takes the GolconBean from the intent,
 * builds both tabs through createTabSpec and wires the buttons. onResume then sets the title and
 * uses the competition status to decide whether score entry is offered. The update button
 * refreshes whichever tab is showing by calling showView on its embedded activity, while the
 * score, hole-by-hole and back actions each pass the bean to another screen and finish this one.
 */
package jp.co.taltevan.golco18.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.bean.CompeInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.exception.ServerApiException;

public class ShowLeaderboardHostActivity extends AbstractTabActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
	private TextView lblTitle;	//タイトル
	private Button btnInputScore;	//スコアを入力
	private Button btnLeaderboard;	//スコアボード
	private Button btnHoleByHole;	//ホールバイホール
	private Button btnHeader;	//更新

	private TabHost thOwner;

	//エンティティ
	private GolconBean entGolconBean = null;
	    /**
	     * Called when the activity is first created.
	     *
	     * @param savedInstanceState
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_show_leaderboard_host);

	        try {
	        	// ゴルコンエンティティの作成
	    		Bundle bu = this.getIntent().getExtras();
	    		// Without extras, a fresh bean with a new CompeInfoBean is made so that
	    		// setInitializeView can still read CompeStatus. The tabs then get no bean, because
	    		// createTabSpec copies it only when the bundle is present.
	    		if(bu != null){
	    			entGolconBean = (GolconBean)bu.getSerializable("entGolconBean");
	    		}else{
	    			entGolconBean = new GolconBean();
	    			entGolconBean.entCompeInfoBean = new CompeInfoBean();
	    		}

        		int layoutid = R.layout.tab_item_h;

               	//タブの生成
	        	thOwner=this.getTabHost();

	        	// Tab order matters: index 0 is the ranking tab and index 1 the comment tab, which
	        	// the switch in onClick relies on when it casts the current activity.
	        	thOwner.addTab(createTabSpec(thOwner ,R.drawable.tab_rankinglist,getResources().getString(R.string.g130_tab_present_ranking),layoutid,ShowPresentRankingActivity.class ,bu));
	        	thOwner.addTab(createTabSpec(thOwner ,R.drawable.tab_commentlist,getResources().getString(R.string.g130_tab_comment_list),layoutid,ShowCommentListActivity.class ,bu));

	           	//アクションイベント
	        	thOwner.setOnTabChangedListener(this);

	        	lblTitle = (TextView)findViewById(R.id.lblTitle);

	        	btnInputScore =  (Button)findViewById(R.id.btnInputScore);
				btnInputScore.setOnClickListener(ShowLeaderboardHostActivity.this);

				btnLeaderboard =  (Button)findViewById(R.id.btnLeaderboard);
				// Disabled because this is the leaderboard screen itself; its branch in onClick
				// does nothing.
				btnLeaderboard.setEnabled(false);
				btnLeaderboard.setOnClickListener(ShowLeaderboardHostActivity.this);

				btnHoleByHole =  (Button)findViewById(R.id.btnHoleByHole);
				btnHoleByHole.setOnClickListener(ShowLeaderboardHostActivity.this);

				btnHeader =  (Button)findViewById(R.id.btnHeader);
				btnHeader.setBackgroundResource(R.drawable.btn_update);
				btnHeader.setOnClickListener(ShowLeaderboardHostActivity.this);

	        } catch (final Exception e) {
	        	// 例外：スタックトレースを表示する
	        	for ( StackTraceElement elem : e.getStackTrace()) {
					Log.e("onCreate",  elem.toString());
		        }
				//エラーダイアログ表示
				showErrorDialog("システムエラーが起きました。");
			}
	    }

		@Override
		protected void onResume() {
			super.onResume();
			try{

				lblTitle.setText(R.string.g130_title);

				//初期設定
				setInitializeView();

			} catch (final Exception e) {
				// 例外：スタックトレースを表示する
	        	for ( StackTraceElement elem : e.getStackTrace()) {
					Log.e("onResume",  elem.toString());
		        }
				//エラーダイアログ表示
				showErrorDialog("システムエラーが起きました。");
			}
		}

	    @Override
		public void onClick(View v) {
			try{
				if (R.id.btnInputScore == v.getId()) {
					//スコアを入力画面へ遷移
	    			Intent intent = new Intent(this, EntryScoreActivity.class);
	    			// clearCache(false) runs before the bean is placed in the intent, and the
	    			// hole-by-hole and back transitions do the same.
	    			entGolconBean.clearCache(false);
	    			//呼び出し元アクティビティ名をセット
	    			intent.putExtra("parent_activity", "G130");
	    			intent.putExtra("entGolconBean",entGolconBean);

	    			startActivity(intent);
	    			finish();


				} else if (R.id.btnLeaderboard == v.getId()) {
					//表示中の画面のため処理なし
				} else if (R.id.btnHoleByHole == v.getId()) {
	    			//ホールバイホール画面へ遷移
	    				Intent intent = new Intent(this, ShowHolebyholeActivity.class);
		    			entGolconBean.clearCache(false);
		    			intent.putExtra("entGolconBean",entGolconBean);//ゴルコンエンティティ

		    			startActivity(intent);
		    			finish();


				} else if(R.id.btnHeader == v.getId()){
					//更新
					switch(thOwner.getCurrentTab()){
					case 0:
						ShowPresentRankingActivity spra = (ShowPresentRankingActivity)getLocalActivityManager().getCurrentActivity();
						spra.showView();
						break;
					case 1:
						ShowCommentListActivity scla = (ShowCommentListActivity)getLocalActivityManager().getCurrentActivity();
						scla.showView();
						break;
					}
				}
			} catch (final ServerApiException e) {
				// 例外：スタックトレースを表示する
	        	for ( StackTraceElement elem : e.getStackTrace()) {
					Log.e("onClick",  elem.toString());
		        }
				//エラー内容を表示する。
				String str = e.getMessage();
				showErrorDialog(str);
			} catch (final Exception e) {
				// 例外：スタックトレースを表示する
	        	for ( StackTraceElement elem : e.getStackTrace()) {
					Log.e("onClick",  elem.toString());
		        }
				//エラーダイアログ表示
				showErrorDialog("システムエラーが起きました。");
			}
		}


		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean flg = false;
			try{
				 int eventAction = event.getAction();
			     int keyCode = event.getKeyCode();

			     if (keyCode == KeyEvent.KEYCODE_BACK) {
					 // As on the ID list screen, other actions of the back key are consumed, and
					 // the transition runs on key up, returning false after finish.
					 if (eventAction == KeyEvent.ACTION_UP){

						//大会情報確認画面へ遷移
	        			Intent intent = new Intent(this, ShowConfirmCompeInfoActivity.class);
	        			entGolconBean.clearCache(false);
	        			intent.putExtra("entGolconBean",entGolconBean);

	        			startActivity(intent);
	        			finish();
	        			return flg;
					}
					flg = true;
					return flg;
			     }

			} catch (final Exception e) {
				// 例外：スタックトレースを表示する
	        	for ( StackTraceElement elem : e.getStackTrace()) {
					Log.e("dispatchKeyEvent",  elem.toString());
		        }
				//エラーダイアログ表示
				showErrorDialog("システムエラーが起きました。");
			}
	    	flg =  super.dispatchKeyEvent(event);
			return flg;
		}

		private void setInitializeView(){
			// Only status 2 offers score entry. For any other value the button is GONE, so it
			// takes no space, and the two remaining buttons switch to center-style backgrounds to
			// fill the row. Because onResume calls this, the choice is made again each time the
			// screen comes back.
			switch(entGolconBean.entCompeInfoBean.CompeStatus){
			case 2:
				btnInputScore.setVisibility(View.VISIBLE);
				break;
			default:
				btnInputScore.setVisibility(View.GONE);

				// スコア入力がない場合はスコアボードとホールバイホールのレイアウト変更
				btnLeaderboard.setBackgroundResource(R.drawable.btn_leaderboard_center);
				btnHoleByHole.setBackgroundResource(R.drawable.btn_hbh_center);
				break;
			}
		}

		/**
	     * タブの生成
	     */
	    private TabHost.TabSpec createTabSpec(TabHost spec,int id, String compe, int layoutID,Class<?> cls ,Bundle bu)  {

	        //タブの生成
	        final View view = LayoutInflater.from(this).inflate(layoutID, null);

	        // テキストの設定
	        ((TextView) view.findViewById(R.id.tab_item_text)).setText(compe);

	        // 背景のセット
	        ((LinearLayout)view.findViewById(R.id.linTab)).setBackgroundResource(id);

			// The label text also serves as the tab's tag.
			TabHost.TabSpec originloadSpec = spec.newTabSpec(compe);
			originloadSpec.setIndicator(view);

			Intent intent = new Intent();
    		intent.setClass(this, cls);

			// Each tab reads the bean from the bundle passed in, not from the entGolconBean field,
			// so the tabs get the bean as it arrived in the launching intent.
			if(bu != null){
    			//エンティティの取得
    			GolconBean entGolconBean = (GolconBean)bu.getSerializable("entGolconBean");
    			intent.putExtra("entGolconBean",entGolconBean);
    		}



			originloadSpec.setContent(intent);

	        return originloadSpec;
	    }

		/**
		 * Tab switches need no work here, because the update button reads the current tab when it
		 * is clicked.
		 */
		@Override
		public void onTabChanged(String arg0) {
		}

}
