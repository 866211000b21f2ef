/*
 * Edits the par and handicap of one hole in a course and then returns to
 * RegisterCourseInfoActivity. The intent supplies two GolconBean objects (the raw data and an
 * editing copy), three list-position arrays and the hole's index. onCreate records the hole's
 * starting Par and Hdcp, and onResume fills in any missing beans and shows the hole's values. When
 * the Back key is released, the handicap is checked against 1 to 18. An invalid value shows dialog
 * 9. A valid one is written into the editing copy, and the register screen is started again with
 * everything it was given. The typed handicap and the error message are kept across recreation.
 */
package jp.co.taltevan.golco18.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.taltevan.golco18.bean.CourseHoleBean;
import jp.co.taltevan.golco18.bean.CourseInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.util.ListUtil;
import jp.co.taltevan.golco18.util.StringUtil;

public class EntryCourseInfoActivity extends AbstractActivity {

	/** ハンディキャップの入力を促す画面上部にあるテキストボックス */
	private EditText txtHdcp;
	/** ホール情報（Par）を入力させるラジオボタン */
	private RadioGroup rdgPar;
	/** ホール番号を表示する画面上部のタイトル */
	private TextView lblTitle;

	/** 画面の状態が復元された時trueとなるフラグ */
	private boolean isSavedInstance = false;
	/** バリデーションエラー時に、エラー内容を保持するバリアブル */
	private String strErrorMsg = "";

	/** コースのゴルコンカード生データ用オブジェクト */
	private GolconBean entGolconBean = null;
	/** コースのゴルコンカード編集データ用オブジェクト */
	private GolconBean entGolconBeanTemp = null;

	/** エリアリストのポジション */
	private int[] AreaPosition;
	/** コースリストのポジション */
	private int[] CoursePosition;
	/** ホールリストのポジション */
	private int[] CourseHolePosition;
	/** ホールのIndex */
	private int intHoleId;

	/** バリデーションエラーの内容（入力エラー） */
	private String HDCP_INPUT_ERROR = "ハンディキャップを 1\uff5e18 で入力してください";
	/** Parの開始時の値。変更チェックに使用 */
	private int mPar;
	/** Handicapの開始時の値。変更チェックに使用 */
	private int mHandicap;

	/** アクティビティ生成時に呼び出されるイベント */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			setContentView(R.layout.activity_entry_course_info);

			lblTitle = (TextView) findViewById(R.id.lblTitle);
			txtHdcp  = (EditText) findViewById(R.id.txtHdcp);
			rdgPar   = (RadioGroup) findViewById(R.id.rdgPar);

			Bundle extras = getIntent().getExtras();
			if(extras != null)
			{
				entGolconBean = (GolconBean)extras.getSerializable("entGolconBean");
				entGolconBeanTemp = (GolconBean)extras.getSerializable("entGolconBeanTemp");
			}

			AreaPosition = ListUtil.setListPosition(this.getIntent().getIntArrayExtra("AreaPosition"));
			CoursePosition = ListUtil.setListPosition(this.getIntent().getIntArrayExtra("CoursePosition"));
			CourseHolePosition = ListUtil.setListPosition(this.getIntent().getIntArrayExtra("CourseHolePosition"));
			// Defaults to 0, the first hole in the list, when the extra is missing.
			intHoleId = this.getIntent().getIntExtra("HoleId", 0);

			// Runs before setGolconInfo, so a missing editing bean or hole index throws here. The
			// catch below then shows the system error dialog.
			CourseHoleBean entCourseHoleBean = entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean.get(intHoleId);
			mPar = entCourseHoleBean.Par;
			mHandicap = entCourseHoleBean.Hdcp;
		}
		catch(Exception e)
		{
			StackTraceElement[] elems = e.getStackTrace();
            for (StackTraceElement st : elems)
            {
                Log.e("onCreate", st.toString());
            }
			this.showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			// setGolconInfo must run first so the bean chain read below is present.
			this.setGolconInfo();

			CourseHoleBean entCourseHoleBean = entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean.get(intHoleId);
			String strHoleNo = String.valueOf(entCourseHoleBean.HoleNo);
			lblTitle.setText(strHoleNo + "番ホール");

			// A par outside 3 to 7 leaves the radio group unchanged.
			int intPar = entCourseHoleBean.Par;
			switch (intPar)
			{
				case 3:
					rdgPar.check(R.id.rdbPar3);
					break;
				case 4:
					rdgPar.check(R.id.rdbPar4);
					break;
				case 5:
					rdgPar.check(R.id.rdbPar5);
					break;
				case 6:
					rdgPar.check(R.id.rdbPar6);
					break;
				case 7:
					rdgPar.check(R.id.rdbPar7);
					break;
				default:
					break;
			}

			// onRestoreInstanceState runs before onResume and has already put the saved text in
			// the box, so the bean value is not written over it that one time.
			if(!isSavedInstance)
			{
				int intHdcp = entCourseHoleBean.Hdcp;
				txtHdcp.setText(String.valueOf(intHdcp));
			}
			else
			{
				isSavedInstance = false;
			}
		}
		catch(Exception e)
		{
			StackTraceElement[] elems = e.getStackTrace();
            for (StackTraceElement st : elems)
            {
                Log.e("onResume", st.toString());
            }
			this.showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);

	    // Shows the keyboard only when the handicap box holds focus. The call is posted with a 10
	    // ms delay so it runs after the focus change has been handled.
	    if (hasFocus && this.txtHdcp == this.getCurrentFocus())
	    {
	        new Handler().postDelayed(showKeyboard, 10);
	    }
	}
	private final Runnable showKeyboard = new Runnable()
	{
	    public void run()
	    {
	        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(txtHdcp, 0);
	    }
	};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		try
		{
			savedInstanceState.putString("ErrorMessage", strErrorMsg);
			savedInstanceState.putString("Hdcp", txtHdcp.getText().toString());
		}
		catch(Exception e)
		{
			StackTraceElement[] elems = e.getStackTrace();
            for (StackTraceElement st : elems)
            {
                Log.e("onSaveInstanceState", st.toString());
            }
			this.showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		try
		{
			isSavedInstance = true;
			strErrorMsg = savedInstanceState.getString("ErrorMessage");
			String strHdcp = savedInstanceState.getString("Hdcp");
			txtHdcp.setText(strHdcp);
		}
		catch(Exception e)
		{
			StackTraceElement[] elems = e.getStackTrace();
            for (StackTraceElement st : elems)
            {
                Log.e("onRestoreInstanceState", st.toString());
            }
			this.showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Returning this true value marks the event as consumed, so super.dispatchKeyEvent never
		// sees it.
		boolean blnDequeFlag = true;
		try
		{
			// 戻るボタンのみ処理
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				// Only the key release acts. The press goes to the superclass, but the release is
				// consumed, so the default back handling does not run.
				if(event.getAction() == KeyEvent.ACTION_UP)
				{
					// ホールの入力内容をまずバリデーション
					String strErrorMsg = this.validateCourseHoleInfo();
					// バリデーションエラーの場合はエラー内容を画面に表示して、画面遷移しない。
					if(!StringUtil.isEmpty(strErrorMsg))
					{
						this.strErrorMsg = strErrorMsg;

						// Managed dialogs are cached by id. Removing dialog 9 first forces
						// onCreateDialog to build it again with the current message.
						this.removeDialog(9);
						this.showDialog(9);
						return blnDequeFlag;
					}
					this.setCourseHoleInfo();

					// Starts a new register screen with both beans and the unchanged positions
					// instead of returning a result, then finishes this screen.
					Intent intent = new Intent(this, RegisterCourseInfoActivity.class);

					intent.putExtra("entGolconBean", entGolconBean);
					intent.putExtra("entGolconBeanTemp", entGolconBeanTemp);
					intent.putExtra("AreaPosition", AreaPosition);
					intent.putExtra("CoursePosition", CoursePosition);
					intent.putExtra("CourseHolePosition", CourseHolePosition);

					this.startActivity(intent);

					this.finish();
					return blnDequeFlag;
				}
			}
		}
		catch(Exception e)
		{
			StackTraceElement[] elems = e.getStackTrace();
            for (StackTraceElement st : elems)
            {
                Log.e("dispatchKeyEvent", st.toString());
            }
			this.showErrorDialog("システムエラーが起きました。");
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * ダイアログを作成するメソード
	 * @param id DIALOGのID
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    // Ids other than 9 fall through to the superclass's dialog.
	    Dialog dialog = super.onCreateDialog(id);
		switch (id)
		{
		case 9:
			try
			{
				dialog = this.createCourseHoleInputError();
			}
			catch(Exception e)
			{
				StackTraceElement[] elems = e.getStackTrace();
	            for (StackTraceElement st : elems)
	            {
	                Log.e("onCreateDialog", st.toString());
	            }
				this.showErrorDialog("システムエラーが起きました。");
			}
			break;
		default:
			break;
		}

		return dialog;
	}

	/**
	 * 入力バリデーションエラーに対して、画面に表示するダイアログのビルド
	 * @return 入力バリデーションエラーのダイアログ
	 * @throws Exception
	 */
	private Dialog createCourseHoleInputError() throws Exception
	{
	    AlertDialog.Builder dlg;
	    try
	    {
	    	dlg = new AlertDialog.Builder(this);

	        dlg.setTitle("エラー");
	        dlg.setMessage(this.strErrorMsg);
	        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	                // Removing the dialog on OK drops it from the managed set, so the next error
	                // builds a fresh one.
	                removeDialog(9);
	            }
	        });
	    }
	    catch(Exception e)
	    {
	        throw e;
	    }

	    return dlg.create();
	}

	/**
	 * ゴルコン情報の未設定項目を初期化
	 * @throws Exception
	 */
	private void setGolconInfo() throws Exception
	{
		try
		{
			if(entGolconBean == null) entGolconBean = new GolconBean();
			if(entGolconBean.entCourseInfoBean == null) entGolconBean.entCourseInfoBean = new CourseInfoBean();

			// With no editing copy, it becomes the same object as the raw bean, so edits change
			// both.
			if(entGolconBeanTemp == null) entGolconBeanTemp = entGolconBean;
			if(entGolconBeanTemp.entCourseInfoBean == null) entGolconBeanTemp.entCourseInfoBean = new CourseInfoBean();
			if(entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean == null) entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean = new ArrayList<CourseHoleBean>();

		}
		catch(Exception e)
		{
			throw e;
		}
	}

	private String validateCourseHoleInfo() throws Exception
	{
		StringBuilder sbRet = new StringBuilder();
	    try
	    {
	    	String strHdcp = txtHdcp.getText().toString();
	    	if(StringUtil.isEmpty(strHdcp))
	    	{
    			sbRet.append(HDCP_INPUT_ERROR);
	    	}
	    	else
	    	{
	    		// Non-numeric text makes Integer.valueOf throw. That reaches the catch in
	    		// dispatchKeyEvent, which shows the system error dialog instead of the validation
	    		// dialog. Values such as "0" or "19" give the range message, and "18" passes.
	    		int intHdcp = Integer.valueOf(strHdcp);
	    		if(1 > intHdcp || 18 < intHdcp)
	    		{
	    			sbRet.append(HDCP_INPUT_ERROR);
	    		}
	    	}
	    }
	    catch(Exception excep)
	    {
	        throw excep;
	    }

		// An empty string means the input is valid, and the caller checks for that with
		// StringUtil.isEmpty.
		return sbRet.toString();
	}

	private void setCourseHoleInfo() throws Exception
	{
	    try
	    {
	    	CourseHoleBean entCourseHoleBean = entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean.get(intHoleId);

	    	String strHdcp = txtHdcp.getText().toString();
			// Safe to parse only because validateCourseHoleInfo has already accepted this text.
			entCourseHoleBean.Hdcp  = Integer.valueOf(strHdcp);

			// With no radio button checked, Par keeps its current value.
			int intParId = rdgPar.getCheckedRadioButtonId();
			switch(intParId)
			{
				case R.id.rdbPar3:
					entCourseHoleBean.Par = 3;
					break;
				case R.id.rdbPar4:
					entCourseHoleBean.Par = 4;
					break;
				case R.id.rdbPar5:
					entCourseHoleBean.Par = 5;
					break;
				case R.id.rdbPar6:
					entCourseHoleBean.Par = 6;
					break;
				case R.id.rdbPar7:
					entCourseHoleBean.Par = 7;
					break;
				default:
					break;
			}

			// isChanged is only ever set here, never cleared. It is compared with the values
			// recorded in onCreate, so changing par from 4 to 5 sets it, while re-saving 4 leaves
			// it false.
			if(!entCourseHoleBean.isChanged)
			{
				if(entCourseHoleBean.Par != mPar || entCourseHoleBean.Hdcp != mHandicap) entCourseHoleBean.isChanged = true;
			}
	    }
	    catch(Exception e)
	    {
	        throw e;
	    }
	}
}
