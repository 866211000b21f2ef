/*
 * Lets the user enter a competition's name, event date and course, then either saves an edited
 * competition to the server or moves on to the next creation screen. A GolconBean arrives in the
 * intent extras, is completed with empty sub-beans in onResume, receives the field values through
 * getInputData, and is handed to whichever screen opens next. CompeStatus 1 takes the edit path:
 * background registration, then the confirmation screen. Any other status takes the creation path.
 * A second background task fetches past competitions into aryJson, which the list dialog reads.
 * Dialogs are keyed by IDs 1 to 3, and the error dialog reads strErrorMsg when it is built.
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
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.bean.CompeInfoBean;
import jp.co.taltevan.golco18.bean.CourseInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.DateUtil;
import jp.co.taltevan.golco18.util.InputDateFilter;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /**
 * ゴルコン登録１
 * 
 *
 */
public class RegisterCompeActivity extends AbstractActivity implements View.OnClickListener,View.OnFocusChangeListener{

    /** ヘッダ部：タイトル */
    private TextView lblTitle;
    /** ヘッダ部：右側ボタン */
    private Button btnHeader;
    /** コンペ件名 */
    private TextView lblSubject;
    /** コンペ名 */
    private EditText txtCompeName;
    /** コンペ名：参照 */
    private ImageView imgRef;
    /** 開催日 */
    private EditText txtEventDate;
    /** コース名 */
    private TextView lblCourseName;

    /** Shared Preference利用クラス */
    private PreferenceManager preference;

    /** インスタンス状態が保持されているかどうかを保持するフラグ */
    private boolean isSavedInstance = false;

    /** 過去のコンペリスト */
    private JSONArray aryJson = null;
    /** エラーメッセージ */
    private String strErrorMsg = "";
    /** データ引渡し用Bean */
    private GolconBean entGolconBean = null;

    // メッセージ宣言
    /** 過去に参加したコンペがない */
    private final String NO_PAST_COMPE = "過去に参加したコンペがありません";
    /** コンペ名入力エラー */
    private String COMPE_NAME_INPUT_ERROR = "コンペ名を入力してください";
    /** 開催日入力エラー */
    private String EVENT_DATE_INPUT_ERROR = "開催日を入力してください";
    /** 開催日有効性チェックエラー */
    private String EVENT_DATE_VALID_ERROR = "開催日に正しい日付を入力してください";
    /** コース未入力エラー */
    private String COURSE_INPUT_ERROR = "コースを入力してください";

    /** 非同期処理ID */
    private final int REGISTER_COMPE = 1;
    /**
     * Both task IDs are switched on in inBackground and postExecute. The value of REGISTER_COMPE
     * is also used as the dialog ID of the past-competition list.
     */
    private final int GET_COMPE_LIST = 2;

    /**
     * 処理初期表示制御を行う
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only binds views and listeners and reads the extras. The fields are filled in onResume,
        // which Android calls after onCreate, so the values shown come from the bean there.
        super.onCreate(savedInstanceState);
        // 各項目について、初期設定を行う。
        try{
            // 画面の設定
            setContentView(R.layout.activity_register_compe);

            ////////////////// 初期値 ///////////////////////////////////////////////////
            preference = PreferenceManager.getPreference(this);

            ////////////////// 画面定義 ///////////////////////////////////////////////////
            // 初期化（ヘッダ部：タイトル）
            this.lblTitle = (TextView)findViewById(R.id.lblTitle);

            // 初期化（ヘッダ部：右側ボタン）
            this.btnHeader = (Button)findViewById(R.id.btnHeader);
            // The header button starts validation and then either registration or the move to the
            // next screen, handled in onClick.
            this.btnHeader.setOnClickListener(this);

            // 初期化（コンペ件名）
            this.lblSubject = (TextView)findViewById(R.id.lblSubject);

            // 初期化（コンペ名）
            this.txtCompeName = (EditText)findViewById(R.id.txtCompeName);
            // Focus changes on the name field let onFocusChange send focus back to a date that
            // does not parse.
            this.txtCompeName.setOnFocusChangeListener(this);

            // 初期化（参照ボタン）
            this.imgRef = (ImageView)findViewById(R.id.imgRef);
            this.imgRef.setOnClickListener(this);

            // 初期化（開催日）
            this.txtEventDate = (EditText)findViewById(R.id.txtEventDate);
            // The date field reformats itself on focus gain and loss in onFocusChange, and the
            // filter below limits what can be typed.
            this.txtEventDate.setOnFocusChangeListener(this);
            // 入力フィルタの設定
            this.txtEventDate.setFilters(new InputFilter[]{new InputDateFilter()});

            // 初期化（コース名）
            this.lblCourseName = (TextView)findViewById(R.id.lblCourseName);

            // 初期化（コース名表示行）
            TableRow rowCourseName = (TableRow)findViewById(R.id.rowCourseName);
            // The whole course row, not only its label, is clickable and leads to course selection
            // or course details.
            rowCourseName.setOnClickListener(this);

            ////////////////// 前画面からの引き渡し ///////////////////////////////////////////////////
            Bundle extras = getIntent().getExtras();
            // Without extras entGolconBean stays null here, and setGolconInfo in onResume then
            // creates an empty one.
            if (extras != null){
                entGolconBean = (GolconBean)extras.getSerializable("entGolconBean");
            }

        }catch(Exception e){
            // スタックトレースをログ出力
            StackTraceElement[] elems = e.getStackTrace();
            // Each exception in these handlers is logged frame by frame under the method's name
            // and reported with the same generic system-error dialog.
            for(StackTraceElement elem : elems){
                Log.e("onCreate", elem.toString());
            }
            // エラーダイアログを表示する
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * 再表示処理を実施する
     */
    @Override
    protected void onResume() {
        // setGolconInfo must run first because every following line dereferences entGolconBean and
        // its sub-beans.
        super.onResume();
        try{
            // ゴルコン情報をセットする
            setGolconInfo();

            // タイトル・ボタンの表示を変更する
            this.lblTitle.setText(R.string.g030_title_edit);
            // The edit title and header text are the default; status 0 replaces the title below
            // with the creation title.
            this.btnHeader.setText(R.string.g030_btn_header);

            // ゴルコンステータス：新規の場合、タイトルを変更し項目を表示する
            if(this.entGolconBean.entCompeInfoBean.CompeStatus == 0){
                this.lblTitle.setText(R.string.g030_title_create);

                // 非表示項目の変更
                this.lblSubject.setVisibility(View.VISIBLE);
                // The subject label, a divider image and the course row are made visible only for
                // status 0; for other statuses they keep the visibility set in the layout.
                ImageView imgline2 = (ImageView)findViewById(R.id.imgline2);
                imgline2.setVisibility(View.VISIBLE);
                TableRow rowCourseName = (TableRow)findViewById(R.id.rowCourseName);
                rowCourseName.setVisibility(View.VISIBLE);
            }

            // コース名
            this.lblCourseName.setText(this.entGolconBean.entCourseInfoBean.CourseName);

            // 開催日Hintの設定
            String strEventDateHint = this.getResources().getString(R.string.g030_lbl_event_date_subject) 
                    + "を" + DateUtil.convertDateToString(new Date(), "yyyyMMdd") + "形式で入力してください"; 
            // The hint shows today's date in yyyyMMdd form as an example of the expected input.
            this.txtEventDate.setHint(strEventDateHint);

            // After a restore, the fields already hold the saved text from onRestoreInstanceState,
            // which Android calls before onResume. Copying from the bean is therefore skipped
            // once; otherwise the restored edits would be overwritten by the bean's values.
            if (!isSavedInstance){
                // コンペ名
                this.txtCompeName.setText(this.entGolconBean.entCompeInfoBean.CompeName);

                // 開催日
                SimpleDateFormat sdfEventDate = new SimpleDateFormat("yyyy/MM/dd");
                // A null event date leaves the field empty, so the hint stays visible.
                if (this.entGolconBean.entCompeInfoBean.EventDate != null){
                    String strEventDate = sdfEventDate.format(this.entGolconBean.entCompeInfoBean.EventDate);
                    this.txtEventDate.setText(strEventDate);
                }
            } else{
                // Clearing the flag makes later resumes that follow no restore load the fields
                // from the bean again.
                isSavedInstance = false;
            }

        }catch(Exception e){
            // スタックトレースをログ出力
            StackTraceElement[] elems = e.getStackTrace();
            for(StackTraceElement elem : elems){
                Log.e("onResume", elem.toString());
            }
            // エラーダイアログを表示する
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * インスタンス状態情報を保持する
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only the field text, the error message and the fetched list. The bean itself is
        // not stored here, so after recreation it comes again from the same intent's extras.
        try{
            // エラーメッセージ
            outState.putString("ErrorMessage", this.strErrorMsg);

            // 過去コンペ情報
            if (this.aryJson != null){
                // The list is kept as its JSON text and parsed back into a JSONArray in
                // onRestoreInstanceState.
                outState.putString("CompeList", this.aryJson.toString());
            }

            // コンペ名
            outState.putString("CompeName", this.txtCompeName.getText().toString());

            // 開催日
            outState.putString("EventDate", this.txtEventDate.getText().toString());

        }catch(Exception e){
            // スタックトレースをログ出力
            StackTraceElement[] elems = e.getStackTrace();
            for(StackTraceElement elem : elems){
                Log.e("onSaveInstanceState", elem.toString());
            }
            // エラーダイアログを表示する
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * インスタンス状態情報を復元する
     */
    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);

        try{
            // Setting this flag tells the next onResume not to overwrite the restored field text
            // with the bean values.
            this.isSavedInstance = true;

            // エラーメッセージ
            this.strErrorMsg = outState.getString("ErrorMessage");

            // 過去コンペ情報
            String strCompeList = outState.getString("CompeList");
            // An absent or empty list string leaves aryJson null until the user taps the reference
            // image and the list is fetched again.
            if(!StringUtil.isEmpty(strCompeList)){
                this.aryJson = new JSONArray(strCompeList);
            }

            // コンペ名
            String strCompeName = outState.getString("CompeName");
            // The restored date text may be in either the yyyyMMdd or the yyyy/MM/dd form,
            // depending on whether the field had focus when the state was saved.
            this.txtCompeName.setText(strCompeName);

            // 開催日
            String strEtventDate = outState.getString("EventDate");
            this.txtEventDate.setText(strEtventDate);

        }catch(Exception e){
            // スタックトレースをログ出力
            StackTraceElement[] elems = e.getStackTrace();
            for(StackTraceElement elem : elems){
                Log.e("onRestoreInstanceState", elem.toString());
            }
            // エラーダイアログを表示する
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * フォーカス変更時イベントをハンドリングする
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The date text is parsed once, before the switch, and both cases use the result. A null
        // result means the text is not a recognised date.
        try{
            // 開催日に入力された値を取得する
            String strEventDate = this.txtEventDate.getText().toString();

            // 開催日のチェック
            Date dtDate = DateUtil.convertStringToDateForSlash(strEventDate);

            switch(v.getId()){
            // The name field's own isFocused is tested rather than hasFocus.
            case R.id.txtCompeName:
                // コンペ名にフォーカスが移った場合、開催日入力済かつ入力値が日付でない場合には強制的に開催日入力を行わせる
                if (this.txtCompeName.isFocused() && !StringUtil.isEmpty(strEventDate) && (dtDate == null)){
                    // When the date field holds text that does not parse, focus is pushed back to
                    // it, so moving to the name field cannot leave an invalid date behind.
                    this.txtEventDate.requestFocus();
                }
                break;

            case R.id.txtEventDate:
                // On gaining focus a parsed date is rewritten as yyyyMMdd for editing, and on
                // losing focus as yyyy/MM/dd for display. For example, a date shown with slashes
                // turns into eight plain digits while the field is being edited.
                if (hasFocus){
                    // 日付が設定されている場合、形式を編集する。
                    if (dtDate != null){
                        String strDate = DateUtil.convertDateToString(dtDate, "yyyyMMdd");
                        this.txtEventDate.setText(strDate);
                    }
                } else{
                    // 日付が設定されている場合、形式を編集する。
                    if (dtDate != null){
                        String strDate = DateUtil.convertDateToString(dtDate, "yyyy/MM/dd");
                        this.txtEventDate.setText(strDate);
                    } else if (!StringUtil.isEmpty(strEventDate)){
                        // Non-empty text that does not parse is left as typed and only a short
                        // toast is shown; empty text gives no message.
                        Toast.makeText(this, "日付形式で入力してください", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            }

        }catch(Exception e){
            // スタックトレースをログ出力
            StackTraceElement[] elems = e.getStackTrace();
            for(StackTraceElement elem : elems){
                Log.e("onFocusChange", elem.toString());
            }
            // エラーダイアログを表示する
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * クリックイベントを行う
     */
    @Override
    public void onClick(View v) {
        try{
            switch(v.getId()){
            // Validation reads the field text, not the bean. getInputData is reached only when
            // validation passes, so on this path the bean always receives a parsed, non-null date.
            case R.id.btnHeader:
                // コンペ情報のチェックを行う
                String strErrMsg = this.validateCompeInfo();
                // An empty string from validateCompeInfo means every check passed; any message
                // blocks the save.
                if (!StringUtil.isEmpty(strErrMsg)){
                    this.strErrorMsg = strErrMsg;
                    // The message is stored before showDialog(3), because createErrorMsgDialog
                    // reads strErrorMsg when the dialog is built; one closed with Back is removed
                    // first so that it is built again.
                    this.removeDialog(3);
                    this.showDialog(3);
                    break;
                }

                // 入力内容をBeanへ格納する
                this.getInputData();

                // ゴルコンステータス確認
                if (this.entGolconBean.entCompeInfoBean.CompeStatus == 1){
                    // 非同期にてコンペ登録を行う
                    loadingAsyncTask = new LoadingAsyncTask();
                    // Status 1 registers on the server in the background: inBackground sends the
                    // bean's values and postExecute opens the confirmation screen. Any other
                    // status skips the server, passes the bean to the competition maker screen and
                    // closes this one.
                    loadingAsyncTask.execute(REGISTER_COMPE);
                } else {
                    // コンペ作成者登録画面へ遷移する
                    Intent entIntent = new Intent(RegisterCompeActivity.this, RegisterCompeMakerActivity.class);
                    // 情報引き渡し
                    entIntent.putExtra("entGolconBean", this.entGolconBean);
                    // Activity遷移
                    startActivity(entIntent);
                    // 本画面を閉じる
                    RegisterCompeActivity.this.finish();
                }

                break;

            case R.id.imgRef:
                // 非同期にてコンペ情報取得を行う
                loadingAsyncTask = new LoadingAsyncTask();
                // The fetch result is stored in aryJson, and postExecute then rebuilds and shows
                // the list dialog. Each tap fetches the list afresh.
                loadingAsyncTask.execute(GET_COMPE_LIST);

                break;

            // getInputData first copies the typed name and date into the bean, so they travel with
            // it to the course screens. This activity then finishes.
            case R.id.rowCourseName:
                // 入力内容をBeanへ格納する
                this.getInputData();

                // 遷移先を判定
                Intent entIntent;
                // An empty course name opens the area search; any other value opens the course
                // info screen.
                if (StringUtil.isEmpty(this.entGolconBean.entCourseInfoBean.CourseName)){
                    // コースが未登録の場合は、コース選択Activityへ
                    entIntent = new Intent(RegisterCompeActivity.this, SearchCourseAreaActivity.class);
                } else{
                    // コースが登録済の場合は、コース情報Activityへ
                    entIntent = new Intent(RegisterCompeActivity.this, RegisterCourseInfoActivity.class);
                }
                // 情報引き渡し(コンペ情報)
                entIntent.putExtra("entGolconBean", this.entGolconBean);

                // Activity遷移
                startActivity(entIntent);
                // 次画面へ遷移後に本画面を閉じる。
                RegisterCompeActivity.this.finish();

                break;
            }

        }catch(ServerApiException e){
            // スタックトレースをログ出力
            StackTraceElement[] elems = e.getStackTrace();
            // Server API errors show their own message; every other exception shows the generic
            // system-error text.
            for(StackTraceElement elem : elems){
                Log.e("onClick", elem.toString());
            }
            // エラーダイアログを表示する
            showErrorDialog(e.getMessage());

        } catch(Exception e){
            // スタックトレースをログ出力
            StackTraceElement[] elems = e.getStackTrace();
            for(StackTraceElement elem : elems){
                Log.e("onClick", elem.toString());
            }
            // エラーダイアログを表示する
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * イベントをディスパッチする
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Only the release of Back is handled here. The press event and all other keys fall
        // through to the super call at the end.
        try{
            // キー動作をチェック
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP){

                // データ更新チェックを行う
                boolean bCheck = this.checkChangeData();
                // With entered or changed input, the confirmation dialog (ID 2) does the
                // navigation, so Back is consumed here without leaving.
                if (bCheck) {
                    // 確認ダイアログを表示する
                    showDialog(2);
                    // 画面遷移は確認ダイアログで行うため、trueを返して抜ける。
                    return true;
                }
                // With nothing to lose, Back goes to the confirmation screen for status 1 and to
                // the competition list otherwise, carrying the bean either way.
                Intent entIntent;
                // 入力情報に変更がない場合、戻り先を判定する
                if (this.entGolconBean.entCompeInfoBean.CompeStatus == 1){
                    // 編集の場合はコンペ確認画面
                    entIntent = new Intent(RegisterCompeActivity.this, ShowConfirmCompeInfoActivity.class);
                } else {
                    // 新規の場合はゴルコンリスト
                    entIntent = new Intent(RegisterCompeActivity.this, ShowCompeListActivity.class);
                }
                // 情報引き渡し(コンペ情報)
                entIntent.putExtra("entGolconBean", this.entGolconBean);
                // Activity遷移
                startActivity(entIntent);
                // 本画面を閉じる
                this.finish();
                // trueを返してデフォルト処理を行わせない
                return true;
            }
        }catch(Exception e){
            // スタックトレースをログ出力
            StackTraceElement[] elems = e.getStackTrace();
            for(StackTraceElement elem : elems){
                Log.e("dispatchKeyEvent", elem.toString());
            }
            // エラーダイアログを表示する
            showErrorDialog("システムエラーが起きました。");
        }

        // Also reached when an exception was caught above, in which case the default handling for
        // the Back release runs.
        return super.dispatchKeyEvent(event);
    }

    /**
     * ダイアログを生成する
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The super call supplies the fallback result, which is null by default in Activity for
        // IDs it does not know. IDs 1, 2 and 3 replace it.
        Dialog dialog = super.onCreateDialog(id);

        // ダイアログIDに応じたダイアログを出力する。
        try{
            switch (id) {
            // Dialog ID 1 is the past-competition list. It shares its value with the
            // REGISTER_COMPE task ID, which is why postExecute shows it under that name.
            case REGISTER_COMPE:
                // コンペ名一覧のダイアログを表示する。
                dialog = this.createCompeListDialog();
                break;
            case 2:
                // 確認ダイアログ生成
                dialog = this.createCompeCreateDialog();
                break;
            case 3:
                // エラーメッセージダイアログの生成
                dialog = this.createErrorMsgDialog();
                break;
            }
        }catch(Exception e){
            // スタックトレースをログ出力
            StackTraceElement[] elems = e.getStackTrace();
            // If a builder throws, the failure is logged and the error dialog is shown, and the
            // super result is returned instead.
            for(StackTraceElement elem : elems){
                Log.e("onCreateDialog", elem.toString());
            }
            // エラーダイアログを表示する
            showErrorDialog("システムエラーが起きました。");
        }

        return dialog;
    }

    /**
     * 参加済コンペ一覧ダイアログを生成する。
     * @return
     */
    private Dialog createCompeListDialog() throws Exception{
        AlertDialog.Builder dlg;

        // Requires aryJson to have been filled, either by the GET_COMPE_LIST task or by restored
        // state.
        try{
            // ダイアログ生成
            dlg = new AlertDialog.Builder(RegisterCompeActivity.this);
            ArrayList<CharSequence> arrCompeListName = new ArrayList<CharSequence>();

            // コンペ一覧を編集
            for (int i = 0 ; i < this.aryJson.length() ; i++){
                // Each entry's "nm" becomes one row, in array order, so a row's position equals
                // its index in aryJson. A missing "nm" throws a JSONException and aborts the whole
                // dialog.
                arrCompeListName.add(this.aryJson.getJSONObject(i).getString("nm"));
            }
            // An empty "tlst" array gives a plain message with an OK button instead of a list.
            if (arrCompeListName.size() == 0){
                // 過去に参加したコンペが無い場合
                dlg.setMessage(this.NO_PAST_COMPE);
                dlg.setPositiveButton("OK", null);

            }else {
                // 過去にコンペに参加している場合
                dlg.setTitle("過去に参加したコンペ");
                // Example: with three entries the rows are indexed 0 to 2, and tapping the second
                // passes which = 1, which selects aryJson entry 1 below.
                CharSequence[] item = arrCompeListName.toArray(new CharSequence[0]);
                // ダイアログ表示項目 生成とクリックイベント生成
                dlg.setItems(item, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen entry's name replaces the field text and its "tid" is kept in
                        // the bean as ReferenceCompeId. Removing the dialog, rather than
                        // dismissing it, discards the built instance.
                        try{
                            // 選択されたコンペ情報を取得する
                            JSONObject objCompe = aryJson.getJSONObject(which);
                            // コンペ名を設定する
                            txtCompeName.setText(objCompe.getString("nm"));
                            // 前回参照コンペIDを設定する
                            entGolconBean.entCompeInfoBean.ReferenceCompeId = objCompe.getLong("tid");
                            // ダイアログを閉じる
                            removeDialog(REGISTER_COMPE);

                        }catch(Exception e){
                            // スタックトレースをログ出力
                            StackTraceElement[] elems = e.getStackTrace();
                            for(StackTraceElement elem : elems){
                                Log.e("onClick", elem.toString());
                            }
                            // エラーダイアログを表示する
                            showErrorDialog("システムエラーが起きました。");
                        }
                    }
                });
            }
        }catch(Exception e){
            // Exceptions are rethrown unchanged so that onCreateDialog logs and reports them.
            throw e;
        }

        return dlg.create();
    }

    /**
     * コンペ作成確認ダイアログを生成する。
     * @return
     * @throws Exception
     */
    private Dialog createCompeCreateDialog() throws Exception{
        AlertDialog.Builder dlg;

        // Asks whether to leave despite entered or changed input; only the positive button
        // navigates.
        try{
            // ダイアログ生成
            dlg = new AlertDialog.Builder(RegisterCompeActivity.this);
            dlg.setTitle("確認");
            dlg.setMessage(R.string.g020_dlg_confirm);
            dlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try{
                        // 遷移先を判定
                        Intent entIntent;
                        // Status 1 returns to the confirmation screen with the bean. Any other
                        // status opens the competition list without passing the bean.
                        if (entGolconBean.entCompeInfoBean.CompeStatus == 1){
                            // 編集の場合はコンペ確認画面
                            entIntent = new Intent(RegisterCompeActivity.this, ShowConfirmCompeInfoActivity.class);
                            // 情報引き渡し(コンペ情報)
                            entIntent.putExtra("entGolconBean", entGolconBean);
                            // Activity遷移
                            startActivity(entIntent);
                            // ダイアログを閉じる
                            dismissDialog(2);
                            // 本画面を閉じる
                            RegisterCompeActivity.this.finish();

                        } else {
                            // 新規の場合はゴルコンリスト
                            entIntent = new Intent(RegisterCompeActivity.this, ShowCompeListActivity.class);
                            // Activity遷移
                            startActivity(entIntent);
                            // ダイアログを閉じる
                            dismissDialog(2);
                            // 本画面を閉じる
                            RegisterCompeActivity.this.finish();
                        }
                    }catch(Exception e){
                        // スタックトレースをログ出力
                        StackTraceElement[] elems = e.getStackTrace();
                        for(StackTraceElement elem : elems){
                            Log.e("onClick", elem.toString());
                        }
                        // エラーダイアログを表示する
                        showErrorDialog("システムエラーが起きました。");
                    }
                }
            });
            dlg.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                // The negative button only closes the dialog, so the user stays on this screen
                // with the input intact.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ダイアログを閉じる
                    dismissDialog(2);
                }
            });
        }catch(Exception e){
            throw e;
        }

        return dlg.create();
    }

    /**
     * エラーメッセージダイアログを生成する
     * @return
     * @throws Exception
     */
    private Dialog createErrorMsgDialog() throws Exception {
        AlertDialog.Builder dlg;

        try{
            // ダイアログ生成
            dlg = new AlertDialog.Builder(RegisterCompeActivity.this);
            dlg.setTitle("エラー");
            // The message is read from strErrorMsg once, at build time. A managed dialog kept by
            // Android would keep showing its old text, so it must be removed before it is shown
            // with a new message.
            dlg.setMessage(this.strErrorMsg);
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                // Removing rather than dismissing discards the built dialog, so the next
                // validation failure builds it again with the current message.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ダイアログを閉じる
                    RegisterCompeActivity.this.removeDialog(3);
                }
            });
        }catch(Exception e){
            throw e;
        }

        return  dlg.create();
    }

    /**
     * ゴルコン情報をセットする
     * @throws Exception
     */
    private void setGolconInfo() throws Exception{

        try{

            // Fills each missing part of the bean with an empty instance, so later code may
            // dereference entCompeInfoBean, entCourseInfoBean and entMemberInfoBean without null
            // checks. Parts already present, such as those received from the previous screen, are
            // kept.
            if (this.entGolconBean == null){
                this.entGolconBean = new GolconBean();
            }
            if (this.entGolconBean.entCompeInfoBean == null){
                this.entGolconBean.entCompeInfoBean = new CompeInfoBean();
            }
            if (this.entGolconBean.entCourseInfoBean == null){
                this.entGolconBean.entCourseInfoBean = new CourseInfoBean();
            }
            if (this.entGolconBean.entMemberInfoBean == null){
                this.entGolconBean.entMemberInfoBean = new MemberInfoBean();
            }

        }catch(Exception e){
            throw e;
        }

    }

    /**
     * 参加済コンペ一覧を取得する。
     * @return
     * @throws Exception
     */
    private JSONObject getCompeList() throws Exception{

        // Builds the request for the user's past competitions from the stored user ID and fixed
        // language and API values. The server's JSON reply is returned unchanged, and the caller
        // reads its "tlst" array.
        try{
            // 送信JSONデータを生成する
            JSONObject postJson = new JSONObject();

            // ユーザーＩＤ
            postJson.put("uid", preference.getUID());
            // 言語
            postJson.put("lng", "ja");
            // APIパラメータ（固定値）
            postJson.put("api", 1);

            // JSON送信
            JSONObject compeInfo = WebDao.postJsonData("https://www.golfapp.example/service/get/tourneys.php", postJson.toString());

            // This performs a network call through WebDao, and is only invoked from inBackground.
            return compeInfo;

        }catch(Exception e){
            throw e;
        }
    }

    /**
     * 入力内容をBeanへ格納する
     * @throws Exception
     */
    private void getInputData() throws Exception{
        try{
            // コンペ名の入力値を取得する。
            String strCompeName = this.txtCompeName.getText().toString();
            this.entGolconBean.entCompeInfoBean.CompeName = strCompeName;

            // 開催日を日付へ変換して格納する
            String strEventDate = this.txtEventDate.getText().toString();
            Date dtEventDate = DateUtil.convertStringToDateForSlash(strEventDate);
            this.entGolconBean.entCompeInfoBean.EventDate = dtEventDate;

        }catch(Exception e){
            throw e;
        }
    }

    /**
     * コンペ登録を行う
     * @throws Exception
     */
    private void registerCompeInfo() throws Exception{
        // Sends the base info built by getCompeBaseInfo. The reply is not read, so success is
        // judged only by the absence of an exception.
        try{
            // コンペ基本情報登録
            WebDao.postJsonData("https://www.golfapp.example/service/set/tourney.php", getCompeBaseInfo().toString());

        }catch(Exception e){
            throw e;
        }
    }

    /**
     * 基本情報送信データを生成する
     * @throws Exception
     */
    private JSONObject getCompeBaseInfo() throws Exception{

        JSONObject objRes = new JSONObject();

        // Request body for registration: user ID, fixed language and API values, the competition
        // ID, and the name and date that getInputData stored in the bean.
        try{
            // ユーザＩＤ
            objRes.put("uid", this.preference.getUID());
            // 言語
            objRes.put("lng", "ja");
            // APIパラメータ（固定値）
            objRes.put("api", 1);
            // コンペＩＤ
            objRes.put("tid", this.entGolconBean.entCompeInfoBean.CompeId);
            // コンペ名
            objRes.put("nm", this.entGolconBean.entCompeInfoBean.CompeName);
            // 開催日
            String strEventDate = DateUtil.convertDateToString(this.entGolconBean.entCompeInfoBean.EventDate, "yyyy-MM-dd");
            // The date is sent in yyyy-MM-dd form, so a date the field shows as yyyy/MM/dd reaches
            // the server with hyphens in place of slashes.
            objRes.put("dt", strEventDate);

        }catch(JSONException e){
            // Both branches rethrow, so the caller sees the original exception either way.
            throw e;
        }catch(Exception e){
            throw e;
        }

        return objRes;
    }

    /**
     * 入力項目のチェックを行う
     * @return
     * @throws Exception
     */
    private String validateCompeInfo() throws Exception{

        // Collects every failing check instead of stopping at the first. Messages are joined with
        // the platform line separator, and an empty result means the input is valid.
        StringBuilder sbRet = new StringBuilder();

        try{
            // コンペ名のチェックを行う。
            String strCompeName = this.txtCompeName.getText().toString();
            if (StringUtil.isEmpty(strCompeName)){
                sbRet.append(this.COMPE_NAME_INPUT_ERROR);
            }

            // 開催日のチェック
            String strEventDate = this.txtEventDate.getText().toString();
            if (StringUtil.isEmpty(strEventDate)){
                // 開催日が未入力の場合
                if (sbRet.length() != 0){
                    // A separator is added only when a message already exists, so the text never
                    // starts with an empty line. Example: an empty name and an empty date on a new
                    // competition without a course yield three lines, in the order name, date,
                    // course.
                    sbRet.append(System.getProperty("line.separator"));
                }
                sbRet.append(this.EVENT_DATE_INPUT_ERROR);
            } else{
                // 文字列を日付へ変換
                Date dtDate = DateUtil.convertStringToDateForSlash(strEventDate);
                // Non-empty text that does not parse gets the validity message instead of the
                // missing-date message, so at most one date message appears.
                if (dtDate == null){
                    if (sbRet.length() != 0){
                        sbRet.append(System.getProperty("line.separator"));
                    }
                    sbRet.append(this.EVENT_DATE_VALID_ERROR);
                }
            }

            // コースのチェック
            if(this.entGolconBean.entCompeInfoBean.CompeStatus != 1
                    && StringUtil.isEmpty(this.entGolconBean.entCourseInfoBean.CourseName)){
                // The course is required only when the status is not 1, so a competition with
                // status 1 passes without a course name in the bean.
                if (sbRet.length() != 0){
                    sbRet.append(System.getProperty("line.separator"));
                }
                sbRet.append(this.COURSE_INPUT_ERROR);
            }

        }catch(Exception e){
            throw e;
        }

        return sbRet.toString();
    }

    /**
     * 入力値が変更されているかをチェックする
     * @return
     * @throws Exception
     */
    private boolean checkChangeData() throws Exception{

        try{
            // Decides whether leaving with Back needs confirmation. For status 1 the fields are
            // compared with the bean. Otherwise any entered data in the competition, course or
            // member parts counts, checked in that order and stopping at the first hit.
            boolean retChg = false; 
            // ステータスに応じて変更有無をチェックする
            if (this.entGolconBean.entCompeInfoBean.CompeStatus == 1){
                // ゴルコンステータスが編集の場合
                retChg = this.checkChangeCompeInfoEdit();
            } else{
                // 新規の場合

                // コンペ情報で入力値がないかをチェックする。
                retChg = this.checkChangeCompeInfo();
                if (!retChg){
                    // コース情報で入力値がないかをチェックする。
                    retChg = this.checkChangeCourseInfo();

                    if (!retChg){
                        // メンバー情報で入力値がないかをチェックする。
                        retChg = this.checkChangeMemberInfo();
                    }
                }
            }

            return retChg;

        }catch(Exception e){
            throw e;
        }
    }

    /**
     * 編集時における入力値が変更されているかをチェックする
     * @return
     * @throws Exception
     */
    private boolean checkChangeCompeInfoEdit() throws Exception{

        try{
            boolean retBln = false;

            // コンペ名の入力値を取得する。
            String strCompeName = this.txtCompeName.getText().toString();
            // The bean's CompeName and EventDate are dereferenced, so both must be non-null here;
            // otherwise the exception reaches the handler in dispatchKeyEvent.
            if (!this.entGolconBean.entCompeInfoBean.CompeName.equals(strCompeName)){
                retBln = true;
                return retBln;
            }

            // 開催日のチェック
            String strEventDate = this.txtEventDate.getText().toString();
            Date dtEventDate = DateUtil.convertStringToDateForSlash(strEventDate);
            // Date.equals compares exact instants, so the date counts as unchanged only when the
            // parsed text equals the stored date to the millisecond. Text that does not parse
            // gives null and therefore counts as changed.
            if (!this.entGolconBean.entCompeInfoBean.EventDate.equals(dtEventDate)){
                retBln = true;
            }

            return retBln;

        }catch(Exception e){
            throw e;
        }
    }

    /**
     * コンペ基本情報の入力値が存在するかをチェックする
     * @return
     * @throws Exception
     */
    private boolean checkChangeCompeInfo() throws Exception{

        try{
            // コンペ名の判定
            boolean retBln = false;

            // コンペ名のチェックを行う
            String strCompeName = this.txtCompeName.getText().toString();
            // For a new competition any name counts as input. Unlike validation, a date counts
            // only if it parses, so unparsable date text on its own does not trigger the
            // confirmation.
            if (!StringUtil.isEmpty(strCompeName)){
                // 入力値があれば変更されているとみなす。
                retBln = true;
                return retBln;
            }

            // 開催日のチェックを行う。
            String strEventDate = this.txtEventDate.getText().toString();
            Date dtEventDate = DateUtil.convertStringToDateForSlash(strEventDate);
            if (dtEventDate != null){
                // 入力値があれば変更されているとみなす。
                retBln = true;
            }

            return retBln;

        }catch(Exception e){
            throw e;
        }
    }

    /**
     * コース情報に入力値が存在するかをチェックする
     * @return
     * @throws Exception
     */
    private boolean checkChangeCourseInfo() throws Exception{
        // The course part counts as entered when it has a name, or when its hole list is non-null,
        // even if that list is empty.
        try{
            // 入力値の有無をチェックする。
            boolean retBln = false;

            // コース名のチェック
            if (!StringUtil.isEmpty(this.entGolconBean.entCourseInfoBean.CourseName)){
                // 変更されていると判断する
                retBln = true;
            } else if (this.entGolconBean.entCourseInfoBean.lstCourseHoleBean != null){
                // コースを登録している場合は、変更されているとみなす。
                retBln = true;
            }

            return retBln;

        }catch(Exception e){
            throw e;
        }
    }

    /**
     * メンバー情報に入力値が存在するかをチェックする
     * @return
     * @throws Exception
     */
    private boolean checkChangeMemberInfo() throws Exception{

        // Each member field is compared with its own unset marker: HANDICAP_NONE for the handicap,
        // 0 for the group code and -1 for the group number. Any other value counts as entered.
        try{
            // 入力値の有無をチェックする。
            boolean retBln = false;

            // 名前のチェック
            if (!StringUtil.isEmpty(this.entGolconBean.entMemberInfoBean.MemberName)){
                // 変更されていると判断する
                retBln = true;
            } else if (this.entGolconBean.entMemberInfoBean.BirthDay != null){
                // 誕生日の編集がされていれば、変更されているとみなす。
                retBln = true;
            } else if (this.entGolconBean.entMemberInfoBean.HandiCap != MemberInfoBean.HANDICAP_NONE){
                // ハンデ―キャップの編集がされていれば、変更されているとみなす。
                retBln = true;
            } else if (this.entGolconBean.entMemberInfoBean.GroupCode != 0){
                // グループコードの編集がされていれば、変更されているとみなす。
                retBln = true;
            } else if (this.entGolconBean.entMemberInfoBean.GroupNumber != -1){
                // グループ番号の編集がされていれば、変更されているとみなす。
                retBln = true;
            }


            return retBln;

        }catch(Exception e){
            throw e;
        }
    }

    /**
     * 非同期にて処理を行う
     */
    @Override
    protected Integer inBackground(int procId) throws Exception {

        // Runs the work for the two task IDs and rethrows every exception unchanged to the caller;
        // any other ID does nothing. The returned value is the ID passed in.
        switch(procId){
        case REGISTER_COMPE:
            try{
                //////////////////////Logic///////////////////////
                registerCompeInfo();

            }catch(ServerApiException e){
                throw e;
            }catch(Exception e){
                throw e;
            }
            break;

        case GET_COMPE_LIST:
            try{
                JSONObject objCompeList = getCompeList();
                // Only the "tlst" array is kept. A reply without it throws a JSONException, and
                // aryJson keeps its previous value.
                aryJson = objCompeList.getJSONArray("tlst");

            }catch(ServerApiException e){
                throw e;
            }catch(Exception e){
                throw e;
            }
            break;
        }

        return procId;

    }

    /**
     * 非同期処理後に処理を行う
     */
    @Override
    protected void postExecute(int procId) {
        try{
            // 引数から呼び出し元を取得
            switch (procId){
            // After registration the confirmation screen opens with the bean, whose name and date
            // match what was sent, and this activity closes.
            case REGISTER_COMPE:
                // コンペ確認画面へ遷移する。
                Intent entIntent = new Intent(RegisterCompeActivity.this, ShowConfirmCompeInfoActivity.class);
                // 情報引き渡し
                entIntent.putExtra("entGolconBean", this.entGolconBean);
                // コンペ確認画面へ遷移
                startActivity(entIntent);

                // 本画面を閉じる
                RegisterCompeActivity.this.finish();
                break;

            case GET_COMPE_LIST:
                // 過去のコンペ一覧ダイアログを表示する (built again from this fetch)
                removeDialog(REGISTER_COMPE);
                // Removing first discards any list dialog built earlier. Otherwise showDialog
                // would reuse the old instance with its old rows instead of building one from the
                // freshly fetched aryJson.
                showDialog(REGISTER_COMPE);
                break;
            }

        }catch(Exception e){
            // スタックトレースをログ出力
            StackTraceElement[] elems = e.getStackTrace();
            for(StackTraceElement elem : elems){
                Log.e("onCreate", elem.toString());
            }
            // エラーダイアログを表示する
            showErrorDialog("システムエラーが起きました。");
        }

    }

}
