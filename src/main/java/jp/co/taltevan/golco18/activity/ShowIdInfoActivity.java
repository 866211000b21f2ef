/*
 * Shows a list built from the member info of a GolconBean passed in the launching intent. onCreate
 * only reads the bean and looks up the title view. The list is built in onResume, where showView
 * and setMemberList hand the bean's member list and competition info to an IdListAdapter. The back
 * key returns to the competition confirmation screen with the same bean and closes this one.
 */
package jp.co.taltevan.golco18.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.adapter.IdListAdapter;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.pref.PreferenceManager;

public class ShowIdInfoActivity extends AbstractListActivity implements View.OnClickListener{
	/**
	 * Because it is static, every instance of this activity shares it, and each onCreate reassigns
	 * it.
	 */
	protected static PreferenceManager preference; //共通設定

	private TextView lblTitle;	//タイトル

	//エンティティ
	private GolconBean entGolconBean = null;

	/**
	 * Called when the activity is first created.
	 * @param savedInstanceState

	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_id_info);

	   	try{
	   		// 共通設定マネージャ
	   		preference = PreferenceManager.getPreference(this);

			lblTitle =  (TextView)findViewById(R.id.lblTitle);

    		//エンティティの取得
    		Bundle bu = this.getIntent().getExtras();
    		// With no extras the bean stays null, so the MemberInfoList call in showView throws
    		// and onResume shows the generic system error dialog.
    		if(bu != null){
    			entGolconBean = (GolconBean)bu.getSerializable("entGolconBean");
    		}

	   	}catch (final Exception e) {
			// 例外：スタックトレースを表示する
	    	for ( StackTraceElement elem : e.getStackTrace()) {
					Log.e("onCreate",  elem.toString());
			}
			//エラー内容を表示する。
			showErrorDialog("システムエラーが起きました。");
		}
	}


	/**
	 * Runs after onCreate and on every return to the screen, so the title and adapter are rebuilt
	 * each time. A ServerApiException shows its own message; any other exception shows the generic
	 * one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try{

			//画面の表示
			showView();

		} catch (final ServerApiException e) {
			// 例外：スタックトレースを表示する
	    	for ( StackTraceElement elem : e.getStackTrace()) {
					Log.e("onResume",  elem.toString());
			}
			//エラー内容を表示する。
			showErrorDialog(e.getMessage());
		} catch (final Exception e) {
			// 例外：スタックトレースを表示する
	    	for ( StackTraceElement elem : e.getStackTrace()) {
					Log.e("onResume",  elem.toString());
			}
			//エラー内容を表示する。
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flg = false;
		try{
			int eventAction = event.getAction();
	    	int keyCode = event.getKeyCode();

    		// Only the back key is handled here; every other key falls through to the default
    		// dispatch at the end.
    		if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Navigation happens on key release. Any other action of the back key returns true
				// below, so it is consumed and the default back handling never runs.
				if (eventAction == KeyEvent.ACTION_UP){

					//大会情報確認画面へ遷移
        			Intent intent = new Intent(this, ShowConfirmCompeInfoActivity.class);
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

	// 画面の表示
	private void showView()throws Exception{
		try{

			//ラベルテキストの設定
			lblTitle.setText(getResources().getString(R.string.g120_title));

			ArrayList<MemberInfoBean> lstMemberInfoBean = entGolconBean.MemberInfoList();

			// メンバー一覧の設定
			setMemberList(lstMemberInfoBean);


		}catch(Exception e){
			throw e;
		}

	}

	// メンバー一覧の設定
	private void setMemberList(ArrayList<MemberInfoBean> lstMemberInfoBean) throws Exception {
		try{
			// The adapter gets both the member rows and the competition info, with row_id_list as
			// the layout of each row.
			IdListAdapter memberAdapter = new IdListAdapter(this, R.layout.row_id_list, lstMemberInfoBean,entGolconBean.entCompeInfoBean);
			setListAdapter(memberAdapter);
		}catch(Exception e){
			throw e;
		}
	}

}
