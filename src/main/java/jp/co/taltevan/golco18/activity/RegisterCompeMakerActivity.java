/*
 * Collects one participant's name, birth date, handicap, in/out side and group number, then
 * registers a competition with that single member on the server and opens the confirmation screen.
 * A shared GolconBean arrives in the intent extra "entGolconBean". onResume copies it into the
 * fields. Once validateCompeMaker passes, setMemberInfo writes the fields back, and
 * registerCompeMaker serializes the bean into the request. Network work goes through
 * LoadingAsyncTask with the proc ids REGISTER_COMPE_MAKER or GET_MEMBER_LIST, which inBackground
 * and postExecute both switch on. When a reference competition id exists, the image button loads
 * past members into aryJson, and dialog 6 lets the user copy one member into the fields.
 */
package jp.co.taltevan.golco18.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.taltevan.golco18.bean.CompeInfoBean;
import jp.co.taltevan.golco18.bean.CourseHoleBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.GroupInfoBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.key.ConstKey;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.DateUtil;
import jp.co.taltevan.golco18.util.InputDateFilter;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCompeMakerActivity extends AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Supplies the user id sent as "uid" in both server requests.
	 */
	private PreferenceManager preference = null;
	private TextView lblTitle = null;
	private Button btnHeader = null;
	private EditText txtPlayer = null;
	private ImageView imgRef = null;
	private EditText txtBirth = null;
	private EditText txtHandiCap = null;
	private RadioGroup rgpInOut = null;
	private EditText txtGroupNumber = null;
	/**
	 * Set true by onRestoreInstanceState and read, then cleared, by the next onResume, so restored
	 * text wins over bean values exactly once.
	 */
	private boolean isSavedInstance = false;
	/**
	 * Member list taken from the server's "mlst"; each element is read for "nm", "dt" and "hc",
	 * and the list is saved under "CompeList" so dialog 6 can be rebuilt after recreation.
	 */
	private JSONArray aryJson = null;
	/**
	 * Validation text shown by dialog 11; it is saved and restored so a recreated dialog still has
	 * its message.
	 */
	private String strErrorMsg = "";
	/**
	 * Screen-to-screen state; it is handed on to RegisterCompeActivity on back and to
	 * ShowConfirmCompeInfoActivity after a successful registration.
	 */
	private GolconBean entGolconBean = null;

	/**
	 * Stored into OwnerFlag only after the server has returned a competition id.
	 */
	private final int OwnerFlagValue = 1;

	//エラーメッセージ
	private String MEMBER_NAME_INPUT_ERROR = "名前を入力してください";
	/**
	 * These messages are joined by the line separator in validateCompeMaker, so several can appear
	 * in one dialog.
	 */
	private String BIRTH_VALID_ERROR = "誕生日に正しい日付を入力してください";
	private String HDCP_INPUT_ERROR = "ハンディキャップを２桁までの数値で入力してください";
	private String GROUP_NUMBER_INPUT_ERROR = "組を２桁までの数値で入力してください";

	//ローディングダイアログ種別
	private final int REGISTER_COMPE_MAKER = 1;
	/**
	 * Both ids are passed to LoadingAsyncTask.execute and must match the cases in inBackground and
	 * postExecute.
	 */
	private final int GET_MEMBER_LIST = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			this.preference = PreferenceManager.getPreference(this);
			// Every text field gets this activity as its focus listener, so onFocusChange can keep
			// the birth date field valid while the user moves between fields.
			setContentView(R.layout.activity_register_compe_maker);

			lblTitle = (TextView)findViewById(R.id.lblTitle);
			btnHeader = (Button)findViewById(R.id.btnHeader);
			btnHeader.setOnClickListener(this);

			txtPlayer = (EditText)findViewById(R.id.txtPlayer);
			txtPlayer.setOnFocusChangeListener(this);

			imgRef = (ImageView)findViewById(R.id.imgRef);
			imgRef.setOnClickListener(this);

			txtBirth = (EditText)findViewById(R.id.txtBirth);
			txtBirth.setOnFocusChangeListener(this);
			// InputDateFilter restricts what can be typed into the birth date field.
			txtBirth.setFilters(new InputFilter[]{new InputDateFilter()});

			txtHandiCap = (EditText)findViewById(R.id.txtHandiCap);
			txtHandiCap.setOnFocusChangeListener(this);

			rgpInOut = (RadioGroup)findViewById(R.id.rgpInOut);

			txtGroupNumber = (EditText)findViewById(R.id.txtGroupNumber);
			txtGroupNumber.setOnFocusChangeListener(this);

			// Without extras the bean stays null here; setGolconInfo in onResume then creates an
			// empty one.
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				this.entGolconBean = (GolconBean)extras.getSerializable("entGolconBean");

			}
		} catch(Exception e) {
			// Any setup failure is logged one stack frame per line, and a generic system-error
			// dialog is shown instead of crashing.
			StackTraceElement[] el = e.getStackTrace();
			for(StackTraceElement se:el){
				Log.e("onCreate", se.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Must run before the lines below, which dereference entGolconBean and
			// entMemberInfoBean.
			setGolconInfo();
			lblTitle.setText(R.string.g100_title);
			btnHeader.setText(R.string.g060_btn_header);

			// The hint embeds today's date in yyyyMMdd, the compact form the field shows while it
			// has focus.
			StringBuilder sb = new StringBuilder();
			sb.append(this.getResources().getString(R.string.g100_lbl_birth));
			sb.append("を");
			sb.append(DateUtil.convertDateToString(new Date(), "yyyyMMdd"));
			sb.append("形式で入力してください");
			txtBirth.setHint(sb.toString());

			// entCompeInfoBean is not created by setGolconInfo, so the incoming bean must already
			// carry it. The image stays at its layout visibility unless the reference id is
			// positive.
			if(this.entGolconBean.entCompeInfoBean.ReferenceCompeId > 0){
				imgRef.setVisibility(ImageView.VISIBLE);
			}

			//状態が復元されていない場合は、Beanの内容を表示する
			if(!isSavedInstance){
				txtPlayer.setText(entGolconBean.entMemberInfoBean.MemberName);

				// Birth dates are shown with slashes, the form onFocusChange produces when the
				// field loses focus.
				SimpleDateFormat sdfBirthDate = new SimpleDateFormat("yyyy/MM/dd");
				if(entGolconBean.entMemberInfoBean.BirthDay != null){
					String strBirth = sdfBirthDate.format(entGolconBean.entMemberInfoBean.BirthDay);
					txtBirth.setText(strBirth);
				}

				int intHandiCap = entGolconBean.entMemberInfoBean.HandiCap;
				// A handicap equal to HANDICAP_NONE leaves the field blank instead of showing a
				// number.
				if(intHandiCap != MemberInfoBean.HANDICAP_NONE){
					String strHandiCap = StringUtil.handicap(intHandiCap);
					txtHandiCap.setText(strHandiCap);
				}

				// A group code other than in or out leaves the radio group as it is.
				switch(this.entGolconBean.entMemberInfoBean.GroupCode){
				case GroupInfoBean.GROUP_CODE_IN:
					rgpInOut.check(R.id.rdoIn);
					break;
				case GroupInfoBean.GROUP_CODE_OUT:
					rgpInOut.check(R.id.rdoOut);
					break;
				}

				int intGroupoNumber = entGolconBean.entMemberInfoBean.GroupNumber;
				// -1 means that no group number is set, so the field is left empty.
				if(intGroupoNumber != -1){
					String strGroupNumber = String.valueOf(intGroupoNumber);
					txtGroupNumber.setText(strGroupNumber);
				}

			} else {
				//ステートをfalseに戻す
				isSavedInstance = false;
			}
		} catch(Exception e) {
			StackTraceElement[] el = e.getStackTrace();
			for(StackTraceElement se:el){
				Log.e("onResume", se.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
			// Fields are saved as raw text, so half-typed or invalid input comes back exactly as
			// it was typed.
			savedInstanceState.putString("ErrorMessage", this.strErrorMsg);

			// The list is saved only once it has been loaded; the restore side skips an empty
			// value.
			if(this.aryJson != null){
				savedInstanceState.putString("CompeList", this.aryJson.toString());
			}

			savedInstanceState.putString("MemberName", this.txtPlayer.getText().toString());
			savedInstanceState.putString("BirthDay", this.txtBirth.getText().toString());
			savedInstanceState.putString("HandiCap", this.txtHandiCap.getText().toString());
			// GroupCode is put only when a radio button is checked, so on restore getInt yields 0
			// and no button is checked.
			int checkid = this.rgpInOut.getCheckedRadioButtonId();
			if(R.id.rdoIn == checkid){
				savedInstanceState.putInt("GroupCode", ConstKey.GROUP_CODE.In.getValue());
			} else if(R.id.rdoOut == checkid){
				savedInstanceState.putInt("GroupCode", ConstKey.GROUP_CODE.Out.getValue());
			}
			savedInstanceState.putString("GroupNumber", this.txtGroupNumber.getText().toString());
		} catch(Exception e) {
			StackTraceElement[] el = e.getStackTrace();
			for(StackTraceElement se:el){
				Log.e("onSaveInstanceState", se.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// onRestoreInstanceState runs before onResume, so setting the flag here makes onResume
			// skip copying the bean over the restored text.
			this.isSavedInstance = true;
			this.strErrorMsg = savedInstanceState.getString("ErrorMessage");

			String strCompeList = savedInstanceState.getString("CompeList");
			if(!StringUtil.isEmpty(strCompeList)){
				this.aryJson = new JSONArray(strCompeList);
			}

			String strMemberName = savedInstanceState.getString("MemberName");
			this.txtPlayer.setText(strMemberName);

			String strBirthDay = savedInstanceState.getString("BirthDay");
			this.txtBirth.setText(strBirthDay);

			String strHandiCap = savedInstanceState.getString("HandiCap");
			this.txtHandiCap.setText(strHandiCap);

			// The saved value comes from ConstKey.GROUP_CODE, but here it is matched against
			// GroupInfoBean constants, so the two sets of constants must hold equal numbers.
			int intGroupCode = savedInstanceState.getInt("GroupCode");
			switch(intGroupCode){
			case GroupInfoBean.GROUP_CODE_IN:
				this.rgpInOut.check(R.id.rdoIn);
				break;
			case GroupInfoBean.GROUP_CODE_OUT:
				this.rgpInOut.check(R.id.rdoOut);
				break;
			}

			String strGroupNumber = savedInstanceState.getString("GroupNumber");
			this.txtGroupNumber.setText(strGroupNumber);
		} catch(Exception e) {
			StackTraceElement[] el = e.getStackTrace();
			for(StackTraceElement se:el){
				Log.e("onRestoreInstanceState", se.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		try {
			// The birth text is parsed on every focus event, whichever view fired it; a null date
			// means the non-empty text could not be parsed.
			String strBirth = txtBirth.getText().toString();
			Date dtDate = DateUtil.convertStringToDateForSlash(strBirth);
			switch (v.getId()) {
			case R.id.txtPlayer:
				// When another field gains focus while the birth field holds unparseable text,
				// focus is sent back to the birth field so the bad date cannot be left behind.
				if(txtPlayer.isFocused() && !StringUtil.isEmpty(strBirth)
						&& dtDate == null){
					txtBirth.requestFocus();
				}
				break;
			case R.id.txtBirth:
				// On leaving the field, a valid date is rewritten as yyyy/MM/dd. Non-empty text
				// that does not parse gets a toast instead.
				if(!hasFocus){
					if(dtDate != null){
						String strDate = DateUtil.convertDateToString(dtDate, "yyyy/MM/dd");
						txtBirth.setText(strDate);
					} else {
						if(!StringUtil.isEmpty(strBirth)){
							Toast.makeText(this, "日付形式で入力してください", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					// On entering the field, a valid date is rewritten as yyyyMMdd for editing;
					// onFocusChange converts it back when focus leaves.
					if(dtDate != null){
						String strDate = DateUtil.convertDateToString(dtDate, "yyyyMMdd");
						txtBirth.setText(strDate);
					}
				}
				break;
			case R.id.txtHandiCap:
				if(txtHandiCap.isFocused() && !StringUtil.isEmpty(strBirth)
						&& dtDate == null){
					txtBirth.requestFocus();
				}
				break;
			case R.id.txtGroupNumber:
				if(txtGroupNumber.isFocused() && !StringUtil.isEmpty(strBirth)
						&& dtDate == null){
					txtBirth.requestFocus();
				}
				break;
			}
		} catch(Exception e) {
			StackTraceElement[] el = e.getStackTrace();
			for(StackTraceElement se:el){
				Log.e("onFocusChange", se.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	public void onClick(View v) {

		try {
			switch (v.getId()) {
			case R.id.btnHeader:
				// 必須項目が未入力だった場合にエラーを表示する
				String strValidMsg = validateCompeMaker();
				if(!StringUtil.isEmpty(strValidMsg)){
					this.strErrorMsg = strValidMsg;
					// Removing the dialog before showing it forces onCreateDialog to rebuild it
					// with the current strErrorMsg, not a cached instance.
					removeDialog(11);
					showDialog(11);
					break;
				}

				// This runs only after validation, because setMemberInfo parses the handicap and
				// group number with no fallback.
				setMemberInfo();

				loadingAsyncTask = new LoadingAsyncTask();
				loadingAsyncTask.execute(REGISTER_COMPE_MAKER);
				break;
			case R.id.imgRef:

				// Reachable only when onResume has made the image visible, that is, when a
				// reference competition id exists.
				loadingAsyncTask = new LoadingAsyncTask();
				loadingAsyncTask.execute(GET_MEMBER_LIST);
				break;
			}
		} catch (ServerApiException e) {
			StackTraceElement[] el = e.getStackTrace();
			for(StackTraceElement se:el){
				Log.e("onClick", se.toString());
			}
			showErrorDialog(e.getMessage());
		} catch (Exception e) {
			StackTraceElement[] el = e.getStackTrace();
			for(StackTraceElement se:el){
				Log.e("onClick", se.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			// Back is handled on key release, and it returns to RegisterCompeActivity with the
			// bean. Text typed here is not carried, because only setMemberInfo writes it into the
			// bean. Returning true keeps the default back handling from also running.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_UP) {
				Intent newIntent = new Intent(this, RegisterCompeActivity.class);
				newIntent.putExtra("entGolconBean", this.entGolconBean);
				startActivity(newIntent);
				finish();
				return true;
			}
		} catch(Exception e) {
			StackTraceElement[] el = e.getStackTrace();
			for(StackTraceElement se:el){
				Log.e("dispatchKeyEvent", se.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * ダイアログ作成のコールバック
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than 11 and 6 return whatever the superclass built.
		Dialog dialog = super.onCreateDialog(id);
		try {
			switch(id) {
			case 11:
				dialog = this.createCompeMakerError();
				break;
			case 6:
				dialog = this.createMemberListDialog();
				break;
			}
		} catch(Exception e) {
			StackTraceElement[] el = e.getStackTrace();
			for(StackTraceElement se:el){
				Log.e("onCreateDialog", se.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}

		return dialog;
	}

	/**
	 * 入力エラー
	 * @return ダイアログ
	 * @throws Exception
	 */
	private Dialog createCompeMakerError() throws Exception {
		AlertDialog.Builder dlg = null;
		try {

            dlg = new AlertDialog.Builder(this);
            dlg.setTitle("エラー");
            // The message is read when the dialog is built, which is why callers remove the dialog
            // before showing it.
            dlg.setMessage(this.strErrorMsg);
            dlg.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                   public void onClick(android.content.DialogInterface dialog,int which) {
                	   // Removing the dialog, rather than dismissing it, means the next
                	   // showDialog(11) rebuilds it with fresh text.
                	   removeDialog(11);
                   }
             });

		} catch(Exception e) {
			throw e;
		}
		return dlg.create();
	}

	private Dialog createMemberListDialog() throws Exception {
		AlertDialog.Builder dlg = null;

		try {
			ArrayList<CharSequence> lstMemberName = new ArrayList<CharSequence>();

			// aryJson must be loaded before this runs. Labels are added in array order, so the
			// clicked index `which` points back to the same JSON element.
			for(int i=0; i<this.aryJson.length(); i++){
				lstMemberName.add(this.aryJson.getJSONObject(i).getString("nm"));
			}

			CharSequence[] items = (lstMemberName).toArray(new CharSequence[0]);
            dlg = new AlertDialog.Builder(this);
            dlg.setTitle("過去の参加メンバー");
            dlg.setItems(items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	try {
                        		JSONObject objCompe = aryJson.getJSONObject(which);
                        		txtPlayer.setText(objCompe.getString("nm"));

                        		// The server date is parsed as yyyy-MM-dd and shown with slashes.
                        		// If parsing gives null, the birth field keeps its previous text.
                        		Date dtEventDate = DateUtil.convertStringToDate(objCompe.getString("dt"), "yyyy-MM-dd");
                        		if(dtEventDate != null){
                        			txtBirth.setText(DateUtil.convertDateToString(dtEventDate, "yyyy/MM/dd"));
                        		}

                        		// The handicap is always overwritten; the side and group number
                        		// fields are left as they were.
                        		txtHandiCap.setText(StringUtil.handicap(objCompe.getInt("hc")));

                        		// The dialog is only dismissed here; postExecute removes it before
                        		// the next show, so a fresh list is built then.
                        		dismissDialog(6);
                        	} catch(Exception e) {
                    			StackTraceElement[] el = e.getStackTrace();
                    			for(StackTraceElement se:el){
                    				Log.e("onClick", se.toString());
                    			}
                    			showErrorDialog("システムエラーが起きました。");
                    		}
                        }
                    });
		} catch(Exception e) {
			throw e;
		}
		return dlg.create();
	}

	private void setGolconInfo() throws Exception {
		try {
			// Creates empty beans so that the first entry without extras still has a member to
			// fill. entCompeInfoBean and entCourseInfoBean are not created here.
			if(this.entGolconBean == null){
				this.entGolconBean = new GolconBean();
			}

			if(entGolconBean.entMemberInfoBean == null){
				this.entGolconBean.entMemberInfoBean = new MemberInfoBean();
			}
		} catch(Exception e) {
			throw e;
		}
	}

	private JSONObject getMemberList() throws Exception {
		JSONObject res = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("uid", this.preference.getUID());
			obj.put("lng", "ja");
			obj.put("api", 1);
			// The reference competition id selects whose past members are returned; inBackground
			// reads the "mlst" array from the response.
			obj.put("tid", this.entGolconBean.entCompeInfoBean.ReferenceCompeId);
			res = WebDao.postJsonData("https://www.service-host.example/service/get/tourney/members.php", obj.toString());
		} catch(Exception e) {
			throw e;
		}

		return res;
	}

	private String validateCompeMaker() throws Exception {
		// Each failed check appends its message, with a line separator before every message after
		// the first, so the user sees all errors at once.
		StringBuilder sbRet = new StringBuilder();
		try {

			/* 参加するメンバーの名前 */
			String strName = txtPlayer.getText().toString();
			if(StringUtil.isEmpty(strName)){
				sbRet.append(this.MEMBER_NAME_INPUT_ERROR);
			}

			String strBirth = txtBirth.getText().toString();
			/* 参加するメンバーの誕生日 */
			if(!StringUtil.isEmpty(strBirth)){
				Date dtDate = DateUtil.convertStringToDateForSlash(strBirth);
				if(dtDate == null){
					if(sbRet.length() != 0){
						sbRet.append(System.getProperty("line.separator"));
					}
					sbRet.append(this.BIRTH_VALID_ERROR);
				}
			}

			/* 参加するメンバーのハンディキャップ */
			String strHdcp = txtHandiCap.getText().toString();
			if(StringUtil.isEmpty(strHdcp)){
				if(sbRet.length() != 0){
					sbRet.append(System.getProperty("line.separator"));
				}
				sbRet.append(this.HDCP_INPUT_ERROR);
			} else {
				int intHdcp;
				try {
					// Unparseable handicap text is mapped to HANDICAP_NONE, and the range check
					// below then decides whether that value is reported.
					intHdcp = StringUtil.handicap(strHdcp);
				} catch(NumberFormatException nfe) {
					intHdcp = MemberInfoBean.HANDICAP_NONE;
				}

				// Accepted handicaps run from -99 to 99; for example, 100 or -100 adds the
				// handicap error.
				if(intHdcp < -99 || 99 < intHdcp){
					if(sbRet.length() != 0){
						sbRet.append(System.getProperty("line.separator"));
					}
					sbRet.append(this.HDCP_INPUT_ERROR);
				}
			}

			/* 参加するメンバーの組 */
			String strGroup = txtGroupNumber.getText().toString();
			if(StringUtil.isEmpty(strGroup)){
				if(sbRet.length() != 0){
					sbRet.append(System.getProperty("line.separator"));
				}
				sbRet.append(this.GROUP_NUMBER_INPUT_ERROR);
			} else {
				// Integer.valueOf throws on non-numeric text, and that exception reaches onClick's
				// generic catch, which shows the system-error dialog. Accepted values are 1 to 99.
				int intGroup = Integer.valueOf(strGroup);
				if(1 > intGroup || 99 < intGroup){
					if(sbRet.length() != 0){
						sbRet.append(System.getProperty("line.separator"));
					}
					sbRet.append(this.GROUP_NUMBER_INPUT_ERROR);
				}
			}
		} catch(Exception e) {
			throw e;
		}

		return sbRet.toString();
	}

	private void setMemberInfo() throws Exception {
		try {
			entGolconBean.entMemberInfoBean.MemberName = txtPlayer.getText().toString();
			// After validation, a null here can only come from an empty field. It is then stored
			// as 9999/12/31, so BirthDay is never null when getMemberInfo formats it.
			Date dtBirth = DateUtil.convertStringToDateForSlash(txtBirth.getText().toString());
			if(dtBirth == null){
				entGolconBean.entMemberInfoBean.BirthDay = new Date("9999/12/31");
			} else {
				entGolconBean.entMemberInfoBean.BirthDay = dtBirth;
			}
			String strHandiCap = txtHandiCap.getText().toString();
			int intHandiCap = StringUtil.handicap(strHandiCap);
			entGolconBean.entMemberInfoBean.HandiCap = intHandiCap;

			// With no radio button checked, GroupCode keeps whatever value the bean already had.
			int checkid = this.rgpInOut.getCheckedRadioButtonId();
			if(R.id.rdoIn == checkid){
				entGolconBean.entMemberInfoBean.GroupCode = ConstKey.GROUP_CODE.In.getValue();
			} else if(R.id.rdoOut == checkid){
				entGolconBean.entMemberInfoBean.GroupCode = ConstKey.GROUP_CODE.Out.getValue();
			}

			String strGroupNo = txtGroupNumber.getText().toString();
			int intGroupNo = Integer.parseInt(strGroupNo);
			entGolconBean.entMemberInfoBean.GroupNumber = intGroupNo;
		} catch(Exception e) {
			throw e;
		}
	}


	private void registerCompeMaker() throws Exception {
		try {

			// The request body is the base competition info plus the hole list under "hlst" and
			// the single-member list under "mlst".
			JSONObject obj = getCompeBaseInfo();

			//ホール情報をhlstに設定する
			JSONArray arCourseHoleList = getCourseHoleInfo();
			obj.put("hlst", arCourseHoleList);

			//メンバー情報をmlstに設定する
			JSONArray arMemberList = getMemberInfo();
			obj.put("mlst", arMemberList);

			JSONObject res = WebDao.postJsonData("https://www.service-host.example/service/set/tourney.php", obj.toString());
			// The response must contain "tid". It becomes CompeId, and the owner flag and entry
			// count below are updated only if this line succeeds.
			this.entGolconBean.entCompeInfoBean.CompeId = res.getLong("tid");

			this.entGolconBean.entCompeInfoBean.OwnerFlag = OwnerFlagValue;
			// Counts the member just registered; if EntryCount was 0, it becomes 1.
			this.entGolconBean.entCompeInfoBean.EntryCount = this.entGolconBean.entCompeInfoBean.EntryCount + 1;

		} catch(JSONException e) {
			throw e;
		} catch(Exception e) {
			throw e;
		}
	}

	private JSONObject getCompeBaseInfo() throws Exception {
		JSONObject objRes = new JSONObject();
		try {
			objRes.put("uid", this.preference.getUID());
			objRes.put("lng", "ja");
			objRes.put("api", 1);

			CompeInfoBean entCompeInfoBean = this.entGolconBean.entCompeInfoBean;

			// "rtid" is sent only for a positive reference id, so a new competition without a
			// reference omits the key.
			if(entCompeInfoBean.ReferenceCompeId > 0){
				objRes.put("rtid", entCompeInfoBean.ReferenceCompeId);
			}
			objRes.put("nm", entCompeInfoBean.CompeName);
			// Dates are sent as yyyy-MM-dd, and the course name requires entCourseInfoBean to be
			// present.
			String strEventDate = DateUtil.convertDateToString(entCompeInfoBean.EventDate, "yyyy-MM-dd");
			objRes.put("dt", strEventDate);
			objRes.put("cnm", this.entGolconBean.entCourseInfoBean.CourseName);
		} catch(Exception e) {
			throw e;
		}

		return objRes;
	}

	private JSONArray getCourseHoleInfo() throws Exception {
		JSONArray aryRes = new JSONArray();
		try {

			ArrayList<CourseHoleBean> lstCourseHoleBean = this.entGolconBean.entCourseInfoBean.lstCourseHoleBean;

			// One JSON object is added per hole, in list order; an empty hole list sends an empty
			// "hlst".
			for(CourseHoleBean entCourseHoleBean:lstCourseHoleBean){
				JSONObject objCourseHole = new JSONObject();
				objCourseHole.put("no", entCourseHoleBean.HoleNo);
				objCourseHole.put("par", entCourseHoleBean.Par);
				objCourseHole.put("hc", entCourseHoleBean.Hdcp);
				aryRes.put(objCourseHole);
			}
		} catch(JSONException e) {
			throw e;
		}

		return aryRes;
	}

	private JSONArray getMemberInfo() throws Exception {
		// The array always holds exactly one member, the one entered on this screen.
		JSONArray aryRes = new JSONArray();
		try {
			JSONObject objMember = new JSONObject();
			objMember.put("nm", entGolconBean.entMemberInfoBean.MemberName);

			// When no birth date was entered, the value set by setMemberInfo is sent as
			// 9999-12-31.
			String strBirth = DateUtil.convertDateToString(entGolconBean.entMemberInfoBean.BirthDay, "yyyy-MM-dd");
			objMember.put("dt", strBirth);
			objMember.put("hc", entGolconBean.entMemberInfoBean.HandiCap);
			objMember.put("gcd", entGolconBean.entMemberInfoBean.GroupCode);
			objMember.put("gno", entGolconBean.entMemberInfoBean.GroupNumber);

			aryRes.put(objMember);
		} catch(Exception e) {
			throw e;
		}

		return aryRes;
	}

	@Override
	protected Integer inBackground(int procId) throws Exception {
		try {
			switch (procId) {
			case REGISTER_COMPE_MAKER:
				registerCompeMaker();
				break;
			case GET_MEMBER_LIST:
				// Sets aryJson in the background step; postExecute then rebuilds dialog 6 from it.
				this.aryJson = getMemberList().getJSONArray("mlst");
				break;
			}
		} catch (ServerApiException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
		// Returning the id unchanged lets postExecute choose the matching follow-up.
		return procId;
	}

	@Override
	protected void postExecute(int procId) {
		try {
			switch (procId) {
			case REGISTER_COMPE_MAKER:
				// After a successful registration, the updated bean goes to the confirmation
				// screen and this activity finishes, so back does not return here.
				Intent intent = new Intent(this, ShowConfirmCompeInfoActivity.class);
				intent.putExtra("entGolconBean", this.entGolconBean);
				startActivity(intent);
				finish();
				break;
			case GET_MEMBER_LIST:
				// Dialog 6 is built again from aryJson, which the background step has just set.
				removeDialog(6);
				showDialog(6);
				break;
			}
		} catch(Exception e) {
			StackTraceElement[] el = e.getStackTrace();
			for(StackTraceElement se:el){
				Log.e("onCreate", se.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
	}
}
