/*
 * Lets the user add, edit or delete one member of a competition and then returns to
 * ShowMemberListActivity. The GolconBean from the intent sets the mode in iRegisterKbn and fills
 * the fields on first display, while the saved-state pair carries edited text across recreation,
 * with isSavedInstance telling onResume not to refill. The header button validates, copies the
 * fields into the bean with setMemberInfo and runs a LoadingAsyncTask with REGISTER_MEMBER, whose
 * inBackground posts the JSON and whose postExecute opens the list with a refresh flag. The
 * reference icon fetches an earlier competition's members into aryJson for a pick list.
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

import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.GroupInfoBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.key.ConstKey;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.DateUtil;
import jp.co.taltevan.golco18.util.InputDateFilter;
import jp.co.taltevan.golco18.util.ListUtil;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and focus listener, so every clickable view and text field
 * registers this activity, and the handlers tell the source apart by view id.
 */
public class RegisterMemberActivity extends AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener{

	/***** View *****/
	private ImageView imgRef;
	private EditText txtPlayer;
	private EditText txtBirth;
	private EditText txtHandiCap;
	private RadioGroup rgpInOut;
	private EditText txtGroupNumber;
	Dialog dialog;

	//ヘッダー
	private TextView lblTitle;
	private Button btnDelete;
	private Button btnHeader;

	/***** Element *****/
	protected static PreferenceManager preference;
	/**
	 * Set by onRestoreInstanceState so that the next onResume keeps the restored text instead of
	 * refilling the fields from the bean; onResume clears it again, so a later resume without a
	 * restore refills from the bean.
	 */
	private boolean isSavedInstance = false;
	/**
	 * Members of the referenced earlier competition, one JSON object per entry with nm, dt and hc
	 * keys; filled by GET_MEMBER_LIST and kept across recreation as a string under the CompeList
	 * key.
	 */
	private JSONArray aryJson = null;
	/**
	 * Competition and member data received from the intent; setMemberInfo writes the edited values
	 * into its member part, and the same object is handed back to the list screen.
	 */
	private GolconBean entGolconBean = null;
	/**
	 * Position in the member list, received from the list screen and passed back unchanged both on
	 * back and after a save, so the list can return to the same place.
	 */
	private int[] MemberPosition;

	/***** Const *****/
	//APIメンバー情報登録区分
	protected final int MEMBER_INFO_REGISTE 		= 0;	//新規登録
	/**
	 * The mode only decides which keys getCompeBaseInfo sends; these numbers themselves never go
	 * to the server.
	 */
	protected final int MEMBER_INFO_UPDATE 			= 1;	//更新
	protected final int MEMBER_INFO_DELETE 			= 2;	//削除

	//登録区分
	int iRegisterKbn = MEMBER_INFO_REGISTE;

	//エラーメッセージ用
	private String strErrorMsg = "";
	/**
	 * Process ids passed to LoadingAsyncTask.execute; inBackground and postExecute both switch on
	 * them, and inBackground returns the same id.
	 */
	private final int REGISTER_MEMBER = 1;
	private final int GET_MEMBER_LIST = 2;

	/* 入力値チェック */
	private String MEMBER_NAME_INPUT_ERROR	= "名前を入力してください";
	/**
	 * validateCompeMember joins whichever of these messages apply, one per line, into the text of
	 * dialog 11.
	 */
	private String BIRTH_VALID_ERROR		= "誕生日に正しい日付を入力してください";
	private String HDCP_INPUT_ERROR			= "ハンディキャップを２桁までの数値で入力してください";
	private String GROUP_NUMBER_INPUT_ERROR	= "組を２桁までの数値で入力してください";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
		    // レイアウト表示
			setContentView(R.layout.activity_register_member);

			//プリファレンスを作成
	        preference = PreferenceManager.getPreference(this);

	        lblTitle		= (TextView)this.findViewById(R.id.lblTitle);
	        imgRef			= (ImageView)this.findViewById(R.id.imgRef);
	        imgRef.setOnClickListener(this);
			btnDelete 		= (Button)this.findViewById(R.id.btnDelete);
			btnDelete.setOnClickListener(this);
	        btnHeader		= (Button)this.findViewById(R.id.btnHeader);
	        btnHeader.setOnClickListener(this);
	        txtPlayer		= (EditText)this.findViewById(R.id.txtPlayer);
	        txtPlayer.setOnFocusChangeListener(this);
	        txtBirth		= (EditText)this.findViewById(R.id.txtBirth);
	        txtBirth.setOnFocusChangeListener(this);
	        txtBirth.setFilters(new InputFilter[] { new InputDateFilter() });
	        txtHandiCap		= (EditText)this.findViewById(R.id.txtHandiCap);
	        txtHandiCap.setOnFocusChangeListener(this);
	        rgpInOut		= (RadioGroup)this.findViewById(R.id.rgpInOut);
	        txtGroupNumber	= (EditText)this.findViewById(R.id.txtGroupNumber);
	        txtGroupNumber.setOnFocusChangeListener(this);

	        //Intentから値を取得
	        Bundle extras = this.getIntent().getExtras();

	        if(extras != null){
	        	entGolconBean = (GolconBean)extras.getSerializable("entGolconBean");
				// A negative MemberId marks a member that is not yet registered, so the screen
				// opens in register mode; zero or above means update, and the header button label
				// follows the mode.
				if(entGolconBean.entMemberInfoBean.MemberId < 0){
					//メンバーIDがない場合は新規登録
					iRegisterKbn = MEMBER_INFO_REGISTE;
					btnHeader.setText(R.string.g100_btn_addition);
				}else{
					//メンバーIDがある場合は更新
					iRegisterKbn = MEMBER_INFO_UPDATE;
					btnHeader.setText(R.string.g100_btn_register);
				}
	        }

			// This screen never reads the position; it only hands it back to
			// ShowMemberListActivity.
			MemberPosition 	= ListUtil.setListPosition(this.getIntent().getIntArrayExtra("MemberPosition"));

			//参照IDを持っていない場合は表示しない
			if(entGolconBean.entCompeInfoBean.ReferenceCompeId < 0){
				// A negative ReferenceCompeId means there is no earlier competition for
				// getMemberList to ask about, so the icon that starts that fetch is hidden.
				imgRef.setVisibility(View.GONE);
			}
		}catch(Exception e){
			// A failure while setting up views is logged frame by frame and reported in one
			// generic dialog; the other handlers in this class follow the same pattern.
			for(StackTraceElement ste : e.getStackTrace()) {
	        	Log.e("onCreate", ste.toString());
	        }
			showErrorDialog("システムエラーが起きました。");
		}
	}

	@Override
    protected void onResume() {
        super.onResume();

        try{
        	// Register and update get their own titles; any other mode leaves the title as it is.
        	switch(iRegisterKbn){
	        case MEMBER_INFO_REGISTE:
	        	lblTitle.setText(this.getResources().getString(R.string.g100_title_2));
	            break;
	        case MEMBER_INFO_UPDATE:
	        	lblTitle.setText(this.getResources().getString(R.string.g100_title_3));
	            break;
	        default:
	            break;
	        }

	        //生年月日のヒントに現在の日付を表示
	        String strBirthHint = this.getResources().getString(R.string.g100_lbl_birth) + "を" + DateUtil.convertDateToString(new Date(), "yyyyMMdd") + "形式で入力してください";
	        // The hint embeds today's date in yyyyMMdd form, the same digit-only form
	        // onFocusChange shows while the field has focus, so it doubles as an input example.
	        txtBirth.setHint(strBirthHint);

	        //初回表示時は受け取ったメンバー情報を表示
	        if(!isSavedInstance){
	        	// On a first display the fields come from the bean; after a restore they already
	        	// hold the user's text and are left alone.
	        	txtPlayer.setText(entGolconBean.entMemberInfoBean.MemberName);

	        	// Birthdays are shown with slashes, matching what onFocusChange writes when the
	        	// field loses focus.
	        	SimpleDateFormat sdfBirthDate = new SimpleDateFormat("yyyy/MM/dd");

	        	if(entGolconBean.entMemberInfoBean.BirthDay != null){
	        		String strBirthDate = sdfBirthDate.format(entGolconBean.entMemberInfoBean.BirthDay);
	        		txtBirth.setText(strBirthDate);
	        	}

	        	int intHandiCap = entGolconBean.entMemberInfoBean.HandiCap;
	        	// HANDICAP_NONE leaves the field empty, so validation will ask for a value; any
	        	// other number is turned into display text by StringUtil.handicap.
	        	if(intHandiCap != MemberInfoBean.HANDICAP_NONE){
	        		String strHandiCap = StringUtil.handicap(intHandiCap);
	        		txtHandiCap.setText(strHandiCap);
	        	}

	        	// A group code that is neither in nor out leaves both radio buttons unchecked.
	        	switch(entGolconBean.entMemberInfoBean.GroupCode){
	        	case GroupInfoBean.GROUP_CODE_IN:
	        		rgpInOut.check(R.id.rdoIn);
	        		break;
	        	case GroupInfoBean.GROUP_CODE_OUT:
	        		rgpInOut.check(R.id.rdoOut);
	        		break;
	        	default:
	        		break;
	        	}

	        	int intGroupoNumber = entGolconBean.entMemberInfoBean.GroupNumber;
	        	// A group number of -1 leaves the field empty.
	        	if(intGroupoNumber != -1){
	        		String strGroupNumber = String.valueOf(intGroupoNumber);
	        		txtGroupNumber.setText(strGroupNumber);
	        	}
	        }else{
	        	// Clearing the flag here means only the resume right after a restore skips the
	        	// refill.
	        	isSavedInstance = false;
	        }
	        //大会の作成者本人と新規登録時は削除ボタンを表示しない
	        if(entGolconBean.entMemberInfoBean.MemberId != entGolconBean.entCompeInfoBean.OwnerMemberId
	        		&& iRegisterKbn != MEMBER_INFO_REGISTE){
	        	// Delete appears only in update mode and only for a member other than the
	        	// competition owner: opening an existing non-owner member shows it, while a new
	        	// member or the owner hides it.
	        	btnDelete.setVisibility(View.VISIBLE);
	        }else{
	        	btnDelete.setVisibility(View.GONE);
	        }
        }catch (Exception e) {
			for (StackTraceElement ste : e.getStackTrace()) {
				Log.e("onResume", ste.toString());
			}
			showErrorDialog("システムエラーが起きました。");
		}
    }

	// 画面回転時や【ホームボタン】を押下時に情報を保持する
    @Override
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
		try{
			// The pending error text and the fetched list are saved along with the raw field text;
			// the list is saved only when one was fetched.
			outState.putString("ErrorMessage",strErrorMsg);

			if(aryJson != null){
				outState.putString("CompeList",aryJson.toString());
			}

			outState.putString("MemberName",txtPlayer.getText().toString());

			outState.putString("BirthDay",txtBirth.getText().toString());

			outState.putString("HandiCap",txtHandiCap.getText().toString());

			// GroupCode is written only when a radio button is checked; with neither checked the
			// key is absent and the restore reads 0 from getInt.
			int rdoId = rgpInOut.getCheckedRadioButtonId();
			if(R.id.rdoIn == rdoId){
				outState.putInt("GroupCode", ConstKey.GROUP_CODE.In.getValue());
			}else if(R.id.rdoOut == rdoId){
				outState.putInt("GroupCode", ConstKey.GROUP_CODE.Out.getValue());
			}

			outState.putString("GroupNumber",txtGroupNumber.getText().toString());
		}catch(Exception e) {
	        for(StackTraceElement ste : e.getStackTrace()) {
	        	Log.e("onSaveInstanceState", ste.toString());
	        }

	        showErrorDialog("システムエラーが起きました。");
    	}
    }

    // 保持した情報を復元する
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);
		try{
			// Set first so that onResume, which follows a restore, keeps the text written below.
			isSavedInstance = true;
			strErrorMsg = inState.getString("ErrorMessage");

			String strCompeList = inState.getString("CompeList");
			// Only a non-empty CompeList string is parsed back into aryJson.
			if(!StringUtil.isEmpty(strCompeList)){
				aryJson = new JSONArray(strCompeList);
			}

			String strMemberName = inState.getString("MemberName");
			txtPlayer.setText(strMemberName);

			String strBirthDay = inState.getString("BirthDay");
			txtBirth.setText(strBirthDay);

			String strHandiCap = inState.getString("HandiCap");
			txtHandiCap.setText(strHandiCap);

			int intGroupCode = inState.getInt("GroupCode");

			// Values other than the in and out codes leave the radio group untouched.
			switch(intGroupCode){
			case GroupInfoBean.GROUP_CODE_IN:
        		rgpInOut.check(R.id.rdoIn);
        		break;
        	case GroupInfoBean.GROUP_CODE_OUT:
        		rgpInOut.check(R.id.rdoOut);
        		break;
			}

			String strGroupNumber = inState.getString("GroupNumber");
			txtGroupNumber.setText(strGroupNumber);

		}catch(Exception e) {
	        for(StackTraceElement ste : e.getStackTrace()) {
	        	Log.e("onRestoreInstanceState", ste.toString());
	        }

	        showErrorDialog("システムエラーが起きました。");
    	}
    }

    /**
     * FocusChange
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    	try{
    		// The birth text is parsed on every focus change of any registered field, because
    		// three of the four cases only need to know whether it is non-empty text that fails to
    		// parse.
    		String strBirth = txtBirth.getText().toString();
    		Date dtDate = DateUtil.convertStringToDateForSlash(strBirth);

    		switch(view.getId()){
    		case R.id.txtPlayer:
    			// When the name field gains focus while the birth field holds text that does not
    			// parse, focus is sent back to the birth field; the handicap and group cases below
    			// do the same.
    			if(txtPlayer.isFocused() && !StringUtil.isEmpty(strBirth) && dtDate == null){
    				txtBirth.requestFocus();
    			}
    			break;
    		case R.id.txtBirth:
    			// Focus gain and loss switch one parsed date between two forms: on entering,
    			// yyyy/MM/dd text becomes yyyyMMdd digits; on leaving, text the parser accepts is
    			// written back as yyyy/MM/dd.
    			if(hasFocus){
    				//フォーカスがあるとき
    				if(dtDate != null){
    					String strDate = DateUtil.convertDateToString(dtDate, "yyyyMMdd");
    					txtBirth.setText(strDate);
    				}
    			}else{
    				//フォーカスがないとき
        			if(dtDate != null){
        				String strDate = DateUtil.convertDateToString(dtDate, "yyyy/MM/dd");
        				txtBirth.setText(strDate);
        			}else{
        				//エラーメッセージ表示
        				if(!StringUtil.isEmpty(strBirth)){
        					// An empty field is allowed, so only non-empty text that fails to
        					// parse gets the toast.
        					Toast.makeText(this, "日付形式で入力してください", Toast.LENGTH_SHORT).show();
        				}
        			}
    			}
    			break;
    		case R.id.txtHandiCap:
    			if(txtHandiCap.isFocused() && !StringUtil.isEmpty(strBirth) && dtDate == null){
    				txtBirth.requestFocus();
    			}
    			break;
    		case R.id.txtGroupNumber:
    			if(txtGroupNumber.isFocused() && !StringUtil.isEmpty(strBirth) && dtDate == null){
    				txtBirth.requestFocus();
    			}
    			break;
    		default:
    			break;
    		}
    	}catch (Exception e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onFocusChange", ste.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * OnClick
     */
    @Override
    public void onClick(View v){
        try{
        	// The icon fetches past members, delete asks for confirmation first through dialog 12,
        	// and the header button saves.
        	if(R.id.imgRef == v.getId()){
        		loadingAsyncTask = new LoadingAsyncTask();
        		loadingAsyncTask.execute(GET_MEMBER_LIST);
        	}else if(R.id.btnDelete == v.getId()){
				showDialog(12);
        	}
        	else if(R.id.btnHeader == v.getId()){
        		// A failed delete leaves the delete mode set; this button only updates.
        		if(iRegisterKbn == MEMBER_INFO_DELETE){
        			iRegisterKbn = MEMBER_INFO_UPDATE;
        		}
        		//入力チェック
        		String strNG = validateCompeMember();
        		// A non-empty result holds one or more messages; removing dialog 11 before showing
        		// it makes onCreateDialog build it again with the new strErrorMsg, since a managed
        		// dialog is otherwise reused with its old text.
        		if(!StringUtil.isEmpty(strNG)){
        			strErrorMsg = strNG;
        			removeDialog(11);
        			showDialog(11);
        		}else{
            		//メンバー情報のセット
            		setMemberInfo();

        			// inBackground reads iRegisterKbn when the task runs, so the mode settled
        			// above is the one that gets sent.
        			loadingAsyncTask = new LoadingAsyncTask();
		        	loadingAsyncTask.execute(REGISTER_MEMBER);
        		}
        	}
        }catch(ServerApiException sae){
	        // A ServerApiException shows its own message; any other exception, such as a
	        // NumberFormatException from a non-digit group number during validation, shows the
	        // generic one.
	        for(StackTraceElement ste : sae.getStackTrace()) {
	        	Log.e("onClick", ste.toString());
	        }

	        showErrorDialog(sae.getMessage());

        }catch(Exception e) {
	        for(StackTraceElement ste : e.getStackTrace()) {
	        	Log.e("onClick", ste.toString());
	        }

	        showErrorDialog("システムエラーが起きました。");
    	}
    }

    /**
	 * KeyEvent
	 */
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;

		try{
			// Back is handled on key release: the list screen is started with the bean and
			// position, and this screen finishes. The press itself returns true, so it is consumed
			// before reaching super, and every other key goes to super.
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				if(event.getAction() == KeyEvent.ACTION_UP){
					Intent intent = new Intent(RegisterMemberActivity.this, ShowMemberListActivity.class);
					intent.putExtra("entGolconBean", entGolconBean);
					//直前表示位置を渡す
					intent.putExtra("MemberPosition",MemberPosition);
					startActivity(intent);
					finish();

					return false;
				}else{
					return true;
				}
			}
    	}catch(Exception e){
		    for(StackTraceElement ste : e.getStackTrace()) {
		        Log.e("dispatchKeyEvent", ste.toString());
		    }

    		showErrorDialog("システムエラーが起きました。");
    	}
		// Reached for keys other than back, and after an exception in the block above.
		result = super.dispatchKeyEvent(event);

        return result;
	}

    /**
     * onCreateDialog
     */
	@Override
    protected Dialog onCreateDialog(int id) {
        // super supplies the dialog for ids this switch does not handle; ids 6, 11 and 12 replace
        // it with the builders below, and a failing builder leaves super's result to be returned.
        Dialog dialog = super.onCreateDialog(id);

        switch (id) {
        case 6:
        	try{
        		dialog = createMemberListDialog();
        	}catch(Exception e){
			    for(StackTraceElement ste : e.getStackTrace()) {
			        Log.e("onCreateDialog", ste.toString());
			    }

				showErrorDialog("システムエラーが起きました。");
        	}
            break;
        case 11:
        	try{
        		dialog = createRegisterMemberErrorDialog();
        	}catch(Exception e){
			    for(StackTraceElement ste : e.getStackTrace()) {
			        Log.e("onCreateDialog", ste.toString());
			    }

				showErrorDialog("システムエラーが起きました。");
        	}
        	break;
        case 12:
        	try{
        		dialog = createDeleteMemberConfirmDialog();
        	}catch(Exception e){
			    for(StackTraceElement ste : e.getStackTrace()) {
			        Log.e("onCreateDialog", ste.toString());
			    }

				showErrorDialog("システムエラーが起きました。");
        	}
            break;
        default:
            break;
        }

        return dialog;
    }

	/**
	 * メンバーリストダイアログ
	 * @return メンバーリストダイアログ
	 * @throws Exception
	 */
	private Dialog createMemberListDialog() throws Exception{
		AlertDialog.Builder dlg;

		try{
			ArrayList<CharSequence> lstMemberName = new ArrayList<CharSequence>();
			// Item order follows aryJson, so the index passed to the item listener is also the
			// index into aryJson.
			for(int i = 0; i<aryJson.length(); i++){
				lstMemberName.add(aryJson.getJSONObject(i).getString("nm"));
			}

			final CharSequence[] items = lstMemberName.toArray(new CharSequence[0]);
			dlg = new AlertDialog.Builder(this);
			dlg.setTitle("過去の参加メンバー");
			dlg.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Choosing an entry fills name, birthday and handicap; the entry's dt is
						// parsed as yyyy-MM-dd and shown as yyyy/MM/dd, and a dt that fails to
						// parse leaves the birth field as it was. The group fields are not
						// touched.
						JSONObject objCompe = aryJson.getJSONObject(which);
						txtPlayer.setText(objCompe.getString("nm"));
						Date dtEventDate = DateUtil.convertStringToDate(objCompe.getString("dt"), "yyyy-MM-dd");
						if (dtEventDate != null){
							txtBirth.setText(DateUtil.convertDateToString(dtEventDate, "yyyy/MM/dd"));
						}
						txtHandiCap.setText(StringUtil.handicap(objCompe.getInt("hc")));

						// dismissDialog keeps the built list cached; postExecute removes it before
						// each new fetch so the next list is built fresh.
						dismissDialog(6);
					} catch (Exception e) {
	        			for (StackTraceElement ste : e.getStackTrace()) {
	        				Log.e("onClick", ste.toString());
	        			}

	        			showErrorDialog("システムエラーが起きました。");
					}
				}
			});
		}catch(JSONException je){
			throw je;
		}catch(Exception e){
			throw e;
		}
		return dlg.create();
	}

	private Dialog createRegisterMemberErrorDialog() throws Exception{
		AlertDialog.Builder dlg;

		try{
			// The message is read once, when the dialog is built; that is why callers remove
			// dialog 11 before showing it.
			dlg = new AlertDialog.Builder(this);
			//タイトル表示
			dlg.setTitle("エラー");
			//メッセージ表示
			dlg.setMessage(strErrorMsg);
			//ボタン表示
			dlg.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removing rather than dismissing drops the cached dialog, so the next error
					// builds a new one.
					removeDialog(11);
				}
			});
		}catch(Exception e){
			throw e;
		}
		return dlg.create();
	}

	 /**
     * メンバー削除確認ダイアログ
     * @return メンバー削除確認ダイアログ
     * @throws Exception
     */
    private Dialog createDeleteMemberConfirmDialog() throws Exception{
        AlertDialog.Builder dlg;

        try{
            dlg = new AlertDialog.Builder(this);
            //タイトル表示
            dlg.setTitle("メンバーの削除");
            //メッセージ表示
            dlg.setMessage("このメンバーを削除しますか？");
            //ボタン表示
            dlg.setPositiveButton("はい",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try{
                    	// The mode must be set before the task starts, because inBackground reads
                    	// the field rather than a copy. If the delete fails, the header button
                    	// sets it back to update.
                    	iRegisterKbn = MEMBER_INFO_DELETE;

                    	//メンバー情報のセット
                		setMemberInfo();

            			loadingAsyncTask = new LoadingAsyncTask();
	            		loadingAsyncTask.execute(REGISTER_MEMBER);
                    }catch(Exception e){
			    		for(StackTraceElement ste : e.getStackTrace()) {
			    			Log.e("onClick", ste.toString());
			    		}

			    		showErrorDialog("システムエラーが起きました。");
                    }
                }
            });
            dlg.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Cancelling only hides the dialog; the next delete press shows the same
                	// cached instance.
                	dismissDialog(12);
                }
            });
        }catch(Exception e){
            throw e;
        }
        return dlg.create();
    }

	/**
	 * メンバーリスト取得
	 * @return 取得結果
	 * @throws Exception
	 */
	private JSONObject getMemberList() throws Exception{
		JSONObject objRes = null;
		try{
			// The request carries the preference's uid, language, api version and tid, the id of
			// the referenced earlier competition. The response is expected to hold the member
			// array under mlst, which inBackground reads.
			JSONObject objJSON = new JSONObject();
			objJSON.put("uid", preference.getUID());
			objJSON.put("lng", "ja");
			objJSON.put("api", 1);
			//参照大会IDを渡す
			objJSON.put("tid", entGolconBean.entCompeInfoBean.ReferenceCompeId);

			String strUrl = "https://www.golfscore.example/service/get/tourney/members.php";

			// The parsed response is returned whole; errors from WebDao propagate to the caller.
			objRes = WebDao.postJsonData(strUrl, objJSON.toString());
		}catch(Exception e){
			throw e;
		}
		return objRes;
	}

	/**
	 * 画面の入力値からメンバー情報をセット
	 * @throws Exception
	 */
	private void setMemberInfo() throws Exception{
		try{
			// The name is always copied; the other inputs overwrite their bean field only when
			// they hold a usable value.
			entGolconBean.entMemberInfoBean.MemberName = txtPlayer.getText().toString();

			Date dtBirth = DateUtil.convertStringToDateForSlash(txtBirth.getText().toString());
			// An empty or unparsable birth field is stored as the fixed date built from the
			// literal here, and getCompeBaseInfo formats it in yyyy-MM-dd form like any other
			// date.
			if(dtBirth == null){
				entGolconBean.entMemberInfoBean.BirthDay = new Date("9999/12/31");
			}else{
				entGolconBean.entMemberInfoBean.BirthDay = dtBirth;
			}

			String strHandiCap = txtHandiCap.getText().toString();
			// Validation keeps both numbers from being empty on a save; a delete sends neither.
			if(!StringUtil.isEmpty(strHandiCap)){
				int intHandiCap = StringUtil.handicap(strHandiCap);
				entGolconBean.entMemberInfoBean.HandiCap = intHandiCap;
			}

			// With neither radio checked the bean keeps its previous GroupCode.
			int rdoId = rgpInOut.getCheckedRadioButtonId();

			if(R.id.rdoIn == rdoId){
				entGolconBean.entMemberInfoBean.GroupCode = ConstKey.GROUP_CODE.In.getValue();
			}else if(R.id.rdoOut == rdoId){
				entGolconBean.entMemberInfoBean.GroupCode = ConstKey.GROUP_CODE.Out.getValue();
			}

			String strGroupNo = txtGroupNumber.getText().toString();
			// The header-button path validates the field first. The delete path calls this without
			// validation, so an empty field is left out rather than parsed.
			if(!StringUtil.isEmpty(strGroupNo)){
				int intGroupNo = Integer.parseInt(strGroupNo);
				entGolconBean.entMemberInfoBean.GroupNumber = intGroupNo;
			}
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * 大会参加メンバー登録
	 * @throws Exception
	 */
	private void registerCompeMember(int iRegisterKbn)throws Exception{
		try{
			// The response body is not read; only a thrown exception, such as ServerApiException,
			// tells the caller that the call failed.
			WebDao.postJsonData("https://www.golfscore.example/service/set/tourney/member.php", getCompeBaseInfo(iRegisterKbn).toString());
		}catch(ServerApiException sae){
			throw sae;
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * 大会参加メンバーJSON作成
	 * @return 送信用JSON
	 * @throws Exception
	 */
	private JSONObject getCompeBaseInfo(int iRegisterKbn) throws Exception{
		// Every request carries uid, lng and api; the mode then picks the remaining keys.
		JSONObject objRes = new JSONObject();
		try{
			objRes.put("uid", preference.getUID());
			objRes.put("lng", "ja");
			objRes.put("api", 1);

			switch(iRegisterKbn){
			case MEMBER_INFO_REGISTE:
			case MEMBER_INFO_UPDATE:
				// Register sends the competition id as tid and no mid, while update sends the
				// member id as mid and no tid; both then send the full member data, so an update
				// carries mid, nm, hc, dt, gcd and gno.
				if(iRegisterKbn == MEMBER_INFO_REGISTE){
					objRes.put("tid", entGolconBean.entCompeInfoBean.CompeId);//新規登録時は大会ID
				}
				if(iRegisterKbn == MEMBER_INFO_UPDATE){
					objRes.put("mid", entGolconBean.entMemberInfoBean.MemberId);//更新の時のみ渡す
				}
				objRes.put("nm", entGolconBean.entMemberInfoBean.MemberName);
				objRes.put("hc", entGolconBean.entMemberInfoBean.HandiCap);

				String strBirth = null;
				// setMemberInfo sets BirthDay on both of its branches before any save, so the
				// value is formatted here without a null check.
				strBirth = DateUtil.convertDateToString(entGolconBean.entMemberInfoBean.BirthDay, "yyyy-MM-dd");
				objRes.put("dt", strBirth);

				objRes.put("gcd", entGolconBean.entMemberInfoBean.GroupCode);
				objRes.put("gno", entGolconBean.entMemberInfoBean.GroupNumber);
				break;
			case MEMBER_INFO_DELETE:
				// Delete sends only the member id and del set to 1; the other bean fields are not
				// sent.
				objRes.put("mid", entGolconBean.entMemberInfoBean.MemberId);//削除時はメンバーID
				objRes.put("del", 1);
				break;
			}
		}catch(Exception e){
			throw e;
		}
		return objRes;
	}

	/**
	 * メンバー情報入力チェック
	 * @return エラーメッセージ（エラーなしの場合は空文字）
	 * @throws Exception
	 */
	private String validateCompeMember() throws Exception{
		// Messages are appended in field order, each preceded by a line separator when the builder
		// is not empty, so an empty return means every check passed. For example, an empty name
		// and a group of 0 give two lines.
		StringBuilder sbRet = new StringBuilder();

		try{
			String strName = null;
			String strBirth = null;
			String strHdcp = null;
			int intHdcp = 0;
			String strGroup = null;
			int intGroup = 0;
			strName = txtPlayer.getText().toString();
			if(StringUtil.isEmpty(strName)){
				sbRet.append(MEMBER_NAME_INPUT_ERROR);
			}

			strBirth = txtBirth.getText().toString();
			// An empty birth field passes; only non-empty text that fails to parse is reported.
			if(!StringUtil.isEmpty(strBirth)){
				Date dtDate = DateUtil.convertStringToDateForSlash(strBirth);
				if(dtDate == null){
					if(sbRet.length() != 0){
						sbRet.append(System.getProperty("line.separator"));
					}
					sbRet.append(BIRTH_VALID_ERROR);
				}
			}

			strHdcp = txtHandiCap.getText().toString();
			if(StringUtil.isEmpty(strHdcp)){
				if(sbRet.length() != 0){
					sbRet.append(System.getProperty("line.separator"));
				}
				sbRet.append(HDCP_INPUT_ERROR);
			}else{
				try{
					// Text that StringUtil.handicap rejects with NumberFormatException becomes
					// HANDICAP_NONE and then takes the same range test as a parsed value; accepted
					// values must lie from -99 to 99.
					intHdcp = StringUtil.handicap(strHdcp);
				}catch(NumberFormatException ne){
					intHdcp = MemberInfoBean.HANDICAP_NONE;
				}

				if(intHdcp < -99 || 99 < intHdcp){
					if(sbRet.length() != 0){
						sbRet.append(System.getProperty("line.separator"));
					}
					sbRet.append(HDCP_INPUT_ERROR);
				}
			}

			strGroup = txtGroupNumber.getText().toString();
			if(StringUtil.isEmpty(strGroup)){
				if(sbRet.length() != 0){
					sbRet.append(System.getProperty("line.separator"));
				}
				sbRet.append(GROUP_NUMBER_INPUT_ERROR);
			}else{
				// Group numbers must lie from 1 to 99, so 0 or 100 adds the message while 1 and 99
				// pass. Integer.valueOf throws on non-digit text, and that exception leaves this
				// method.
				intGroup = Integer.valueOf(strGroup);

				if(1 > intGroup || 99 < intGroup){
					if(sbRet.length() != 0){
						sbRet.append(System.getProperty("line.separator"));
					}
					sbRet.append(GROUP_NUMBER_INPUT_ERROR);
				}
			}
		}catch(Exception e){
			throw e;
		}

		return sbRet.toString();
	}

	/*
	 * @see jp.co.taltevan.golco18.activity.AbstractActivity#inBackground(int)
	 */
	@Override
	protected Integer inBackground(int procId) throws Exception {
		// Does the network work for each process id and returns the id for postExecute; exceptions
		// leave the method unchanged.
		switch(procId){
		case REGISTER_MEMBER:
			// メンバー情報登録
			try {
				// The field is read at run time, so whatever mode is set when the task runs is the
				// one sent.
				registerCompeMember(iRegisterKbn);
			} catch (ServerApiException sae) {
				throw sae;
			} catch (Exception e) {
				throw e;
			}
			break;
		case GET_MEMBER_LIST:
			// 参加メンバー取得
			try {
				// getMemberList returns the whole parsed response; only its mlst array is kept.
				JSONObject objJSON = getMemberList();

				// This replaces any earlier list; postExecute builds dialog 6 again from it.
				aryJson = objJSON.getJSONArray("mlst");
			} catch (ServerApiException sae) {
				throw sae;
			} catch (Exception e) {
				throw e;
			}
			break;
		}

		return procId;
	}

	/*
	 * @see jp.co.taltevan.golco18.activity.AbstractActivity#postExecute(int)
	 */
	@Override
	protected void postExecute(int procId) {
		switch(procId){
		case REGISTER_MEMBER:
			try{
				// After any register, update or delete the list screen opens with Refresh set, the
				// bean and the saved position, and this screen finishes.
				Intent intent = new Intent(RegisterMemberActivity.this, ShowMemberListActivity.class);
				intent.putExtra("entGolconBean", entGolconBean);
				intent.putExtra("Refresh", true);
				intent.putExtra("MemberPosition",MemberPosition);
				startActivity(intent);
				finish();

				// Delete mode was reached through dialog 12, so that dialog is dismissed as well.
				if(iRegisterKbn == MEMBER_INFO_DELETE){
					dismissDialog(12);
				}
			}catch(Exception e) {
			    for(StackTraceElement ste : e.getStackTrace()) {
			        Log.e("onCreate", ste.toString());
			    }

				showErrorDialog("システムエラーが起きました。");
			}
			break;
		case GET_MEMBER_LIST:
			try{
				// Removing dialog 6 before showing it makes createMemberListDialog run again over
				// the new aryJson rather than reuse the earlier list.
				removeDialog(6);
				showDialog(6);
			}catch(Exception e){
				for(StackTraceElement ste : e.getStackTrace()) {
			        Log.e("onCreate", ste.toString());
			    }

				showErrorDialog("システムエラーが起きました。");
			}
			break;
		}
	}
}
