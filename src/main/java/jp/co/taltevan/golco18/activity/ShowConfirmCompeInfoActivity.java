/*
 * Shows one competition's details and member table, and drives it from setup through play to
 * closing, with the buttons on offer depending on the competition status. Each resume calls
 * showView, which starts a loading task with GET_SHOW_VIEW_INFO. inBackground fetches the
 * competition and member JSON into volatile fields, then postExecute copies them into the shared
 * GolconBean and redraws through setInitializeView and setView. Settlement, closing and status
 * changes follow the same pattern: a click picks a process id, inBackground makes the network call
 * for that id, and postExecute shows a managed dialog or starts another screen. The GolconBean
 * passed in the intent is the state every step reads and writes, and it is handed on to each
 * screen opened from here.
 */
package jp.co.taltevan.golco18.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.taltevan.golco18.bean.BillingInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.GroupInfoBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.bean.ScoreInfoBean;
import jp.co.taltevan.golco18.billing.Consts;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.key.ConstKey;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.DateUtil;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the activity and the click listener for every button and section row; onClick tells
 * them apart by view id. Two id spaces are used: process ids go to the loading task and dialog ids
 * go to showDialog. A task id and a dialog id that share the value 5 therefore never meet.
 */
public class ShowConfirmCompeInfoActivity extends AbstractActivity implements View.OnClickListener
{

    // 組の単位
    private static final String TXT_UNIT_GROUP = "組";
    // 人数の単位
    private static final String TXT_UNIT_MEMBER_NUMBER = "名";

    // ハンディキャップの接頭辞
    private static final String TXT_PREF_HDCP = "HDCP:";

    // グループ人数エラーのメッセージ
    private static final String TXT_PLAY_START_NUMBER_ERROR = "グループのメンバーは4名以内にしてください";

    // 画面のタイトル
    private TextView lblTitle;

    // 清算ボタン
    private Button btnSettlement;

    // リーダーボードボタン
    private Button btnLeaderboard;

    // ID情報の表示ボタン
    private Button btnShowId;

    // コンペを終了するボタン
    private Button btnClose;

    // スコアを編集するボタン
    private Button btnEditScore;

    // 結果確認ボタン
    private Button btnResultCheck;

    // スコア表をメールで送るボタン
    private Button btnPrint;

    // プレイ開始ボタン
    private Button btnCompePlay;

    // ヘッダーボタン
    private Button btnHeader;

    // ボタンレイアウト1
    private LinearLayout lstButtonGroup1;

    // ボタンレイアウト2
    private LinearLayout lstButtonGroup2;

    // ボタンレイアウト3
    private LinearLayout lstButtonGroup3;

    // コンペ情報
    private LinearLayout linCompeInfo;

    // コース情報
    private LinearLayout linCourse;

    // メンバー情報
    private LinearLayout linMember;

    // コンペ名
    private TextView txtCompeName;

    // 開催日
    private TextView txtEventDate;

    // コース
    private TextView txtCourse;

    // 参加人数
    private TextView txtMemberNumber;

    // > 1
    private ImageView imgCompeArrow;

    // > 2
    private ImageView imgCourseArrow;

    // > 3
    private ImageView imgMemberArrow;

    // メンバーテーブル
    private TableLayout tblMember;

    // メンバーリストに表示するメッセージ
    private TextView lblMemberDescription;

    // コンペ情報
    private GolconBean entGolconBean = null;

    // 確認メッセージ
    private String strErrorMsg = "";

    // 清算確認レイアウト
    private LinearLayout linSettlementConfirm;

    // 清算確認レイアウトを閉じるボタン
    private Button btnCloseDialog;

    // セッション情報の保存変数
    protected static PreferenceManager preference = null;

    // コンペ情報
    private volatile JSONObject jsonCompeInfo = null;

    // メンバーリスト
    private volatile JSONObject jsonMemberList = null;

    // スコア情報
    private volatile JSONObject jsonScoreInfo = null;

    // 商品情報
    private volatile JSONObject jsonProductInfo = null;

    // 画面表示取得
    private final int GET_SHOW_VIEW_INFO = 1;

    // プレイ開始（ステータス更新）
    private final int UPDATE_COMPE_STATUS_PLAY = 2;

    // 画面表示・スコア入力
    private final int COMPE_PLAY_STOP = 3;

    // コンペ終了（ステータス更新）
    private final int UPDATE_COMPE_STATUS_STOP = 4;

    // 精算確認メッセージ表示
    private final int SHOW_SETTELMENT_CONFIM = 5;

    // 決済確認メッセージ
    private static final int DLG_SETTLEMENT_CONFIRM = 5;

    // プレイ開始人数エラー画面
    private static final int DLG_PLAY_START_NUMBER_ERROR = 13;

    // 決済完了画面
    private static final int DLG_PURCHASE_COMPLETE = 14;

    // スコア入力確認画面
    private static final int DLG_INPUT_SCORE_MSG = 15;

    // コンペ終了画面
    private static final int DLG_PLAY_STOP_MSG = 16;

    // コンペ画面終了アニメーション
    private static final long CONFIM_FADE_DURATION = 350;

    /**
     * Wires views and listeners only and fetches no data, because onResume calls showView after
     * this returns and again on every later return to the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; otherwise they return null
        // and the first setOnClickListener throws into the catch.
        setContentView(R.layout.activity_show_confirm_compe_info);

        // preference is static, so every instance shares it and each create reassigns it; the
        // request builders read the uid from it. Any failure in this block, such as a null view,
        // is logged frame by frame and shown as the generic error dialog instead of ending the
        // activity.
        try {
            // 環境情報の取得
            preference = PreferenceManager.getPreference(this);

            // Intentからインスタンスを取得
            Bundle extras = getIntent().getExtras();
            // Without extras, entGolconBean stays null, and every later step that reads
            // entCompeInfoBean depends on it being present.
            if (extras != null) {
                // コンペ情報
                entGolconBean = (GolconBean) extras.getSerializable("entGolconBean");
            }

            // タイトル
            lblTitle = (TextView) findViewById(R.id.lblTitle);

            // 清算するボタン
            btnSettlement = (Button) findViewById(R.id.btnSettlement);
            // Every button registered here goes through this activity's onClick, which switches on
            // the view id.
            btnSettlement.setOnClickListener(this);

            // リーダーボードボタン
            btnLeaderboard = (Button) findViewById(R.id.btnLeaderboard);
            btnLeaderboard.setOnClickListener(this);

            // ID情報の表示
            btnShowId = (Button) findViewById(R.id.btnShowId);
            btnShowId.setOnClickListener(this);

            // コンペを終了するボタン
            btnClose = (Button) findViewById(R.id.btnClose);
            btnClose.setOnClickListener(this);

            // スコア入力のボタン
            btnEditScore = (Button) findViewById(R.id.btnEditScore);
            btnEditScore.setOnClickListener(this);

            // スコア結果をチェックするボタン
            btnResultCheck = (Button) findViewById(R.id.btnResultCheck);
            btnResultCheck.setOnClickListener(this);

            // スコア表をメールで送るボタン
            btnPrint = (Button) findViewById(R.id.btnPrint);
            btnPrint.setOnClickListener(this);

            // メールアイコン
            btnHeader = (Button) findViewById(R.id.btnHeader);
            btnHeader.setBackgroundResource(R.drawable.btn_mail);
            btnHeader.setOnClickListener(this);
            // Hidden at start; only setInitializeView for status 1 shows it, and it then sends the
            // announcement mail built by createMailText.
            btnHeader.setVisibility(LinearLayout.GONE);

            // ボタングループ
            lstButtonGroup1 = (LinearLayout) findViewById(R.id.lstButtonGroup1);
            lstButtonGroup2 = (LinearLayout) findViewById(R.id.lstButtonGroup2);
            lstButtonGroup3 = (LinearLayout) findViewById(R.id.lstButtonGroup3);

            // コンペ情報
            linCompeInfo = (LinearLayout) findViewById(R.id.linCompeInfo);
            // These three rows get no listener here; setInitializeView attaches one only for
            // status 1, where they open the edit screens.
            linCourse = (LinearLayout) findViewById(R.id.linCourse);
            linMember = (LinearLayout) findViewById(R.id.linMember);

            // > 1
            imgCompeArrow = (ImageView) findViewById(R.id.imgCompeArrow);

            // > 2
            imgCourseArrow = (ImageView) findViewById(R.id.imgCourseArrow);

            // > 3
            imgMemberArrow = (ImageView) findViewById(R.id.imgMemberArrow);

            // メンバーテーブル
            tblMember = (TableLayout) findViewById(R.id.tblMember);

            // メンバーの説明
            lblMemberDescription = (TextView) findViewById(R.id.lblMemberDescription);

            // 清算確認レイアウト
            linSettlementConfirm = (LinearLayout) findViewById(R.id.linSettlementConfirm);

            // 清算確認レイアウトークローズ
            btnCloseDialog = (Button) findViewById(R.id.btnCloseDialog);
            // This button closes the inline settlement-confirm layout with a fade, not a managed
            // dialog; see closeSettelmentConfirm.
            btnCloseDialog.setOnClickListener(this);

            // コンペプレイの開始
            btnCompePlay = (Button) findViewById(R.id.btnCompePlay);
            btnCompePlay.setOnClickListener(this);

        } catch (Exception e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onCreate", ste.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * Reloading on every resume means that a return from any screen opened without finish, such as
     * the play start screen, fetches the competition again and redraws it.
     */
    @Override
    protected void onResume()
    {

        super.onResume();

        // 取得した情報を設定して描画
        try {
            showView();
        } catch (ServerApiException e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onResume", ste.toString());
            }
            // A ServerApiException has its own message shown directly, while any other exception
            // gets the generic system-error text.
            showErrorDialog(e.getMessage());
        } catch (Exception e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onResume", ste.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }

    }

    /**
     * Only strErrorMsg is kept across recreation, since DLG_INPUT_SCORE_MSG is built from it; the
     * JSON fields and views are rebuilt by the next showView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        super.onSaveInstanceState(outState);

        try {
            // 確認メッセージを保存
            outState.putString("ErrorMessage", strErrorMsg);
        } catch (Exception e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onSaveInstanceState", ste.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {

        super.onRestoreInstanceState(savedInstanceState);

        try {
            // The key must match the one written in onSaveInstanceState; a missing key gives null.
            strErrorMsg = savedInstanceState.getString("ErrorMessage");
        } catch (Exception e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onRestoreInstanceState", ste.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * Navigation cases pass the shared GolconBean and call finish, so this screen leaves the back
     * stack. Network cases only start a loading task with a process id, and their results arrive
     * in postExecute.
     */
    @Override
    public void onClick(View v)
    {

        try {
            // This first Intent is replaced in every case that uses one; it only gives the shared
            // variable a value.
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.btnEditScore:
                    // スコア編集画面へ遷移
                    intent = new Intent(this, EntryScoreActivity.class);
                    intent.putExtra("entGolconBean", entGolconBean);
                    startActivity(intent);
                    finish();
                    break;

                case R.id.btnLeaderboard:
                    // リーダーボード画面へ遷移
                    intent = new Intent(this, ShowLeaderboardHostActivity.class);
                    intent.putExtra("entGolconBean", entGolconBean);
                    startActivity(intent);
                    finish();
                    break;

                case R.id.btnHeader:
                    // ACTION_SENDTO with a bare mailto: URI offers only mail apps and leaves the
                    // recipient empty. The subject is built from the competition name and the body
                    // from createMailText.
                    String strMailText = createMailText();

                    // メーラーの起動
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    Uri uri = Uri.parse("mailto:");
                    intent.setData(uri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "【ゴルコン18】" + entGolconBean.entCompeInfoBean.CompeName +
                            " 開催のお知らせ");
                    intent.putExtra(Intent.EXTRA_TEXT, strMailText);
                    startActivity(Intent.createChooser(intent, "メーラー選択"));
                    break;

                // The three info rows reach these cases only while they have listeners, which
                // setInitializeView attaches for status 1 alone.
                case R.id.linCompeInfo:
                    // コンペ情報の編集
                    intent = new Intent(this, RegisterCompeActivity.class);
                    intent.putExtra("entGolconBean", entGolconBean);
                    startActivity(intent);
                    finish();
                    break;

                case R.id.linCourse:
                    // コース情報の編集
                    intent = new Intent(this, RegisterCourseInfoActivity.class);
                    intent.putExtra("entGolconBean", entGolconBean);
                    startActivity(intent);
                    finish();
                    break;

                case R.id.linMember:
                    // メンバー情報の編集
                    intent = new Intent(this, ShowMemberListActivity.class);
                    intent.putExtra("entGolconBean", entGolconBean);
                    startActivity(intent);
                    finish();
                    break;

                case R.id.btnSettlement:
                    // グループ内のメンバが4以内かチェックする
                    boolean blres = checkNumberInGroup();
                    if (!blres) {
                        showDialog(DLG_PLAY_START_NUMBER_ERROR);
                    } else {
                        // 決済情報を取得する。
                        // ProductIdが取得できれば、プレイ開始画面へ遷移する。
                        loadingAsyncTask = new LoadingAsyncTask();
                        // The product lookup runs under SHOW_SETTELMENT_CONFIM; postExecute opens
                        // the play start screen only if a product id comes back.
                        loadingAsyncTask.execute(SHOW_SETTELMENT_CONFIM);
                    }
                    break;

                case R.id.btnShowId:
                    // ID情報の表示
                    intent = new Intent(this, ShowIdInfoActivity.class);
                    intent.putExtra("entGolconBean", entGolconBean);
                    startActivity(intent);
                    finish();
                    break;

                case R.id.btnClose:
                    // Closing first fetches the leaderboard, so that postExecute can tell whether
                    // every score is in and pick the confirmation text. The status changes only
                    // after the user confirms in DLG_INPUT_SCORE_MSG.
                    loadingAsyncTask = new LoadingAsyncTask();
                    loadingAsyncTask.execute(COMPE_PLAY_STOP);
                    break;

                case R.id.btnResultCheck:
                    // リーダーボードへ遷移
                    intent = new Intent(this, ShowLeaderboardHostActivity.class);
                    intent.putExtra("entGolconBean", entGolconBean);
                    startActivity(intent);
                    finish();
                    break;

                case R.id.btnPrint:
                    String strScoreTableMailText = createScoreTableMailText();

                    // メーラーの起動
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    // uri is the variable declared in the btnHeader case. All cases of a switch
                    // share one scope, and it is assigned here before use.
                    uri = Uri.parse("mailto:");
                    intent.setData(uri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "【ゴルコン18】" + entGolconBean.entCompeInfoBean.CompeName +
                            " スコア表のお知らせ");
                    intent.putExtra(Intent.EXTRA_TEXT, strScoreTableMailText);
                    startActivity(Intent.createChooser(intent, "メーラー選択"));
                    break;

                // Unlike the other navigation cases this one does not call finish, so this screen
                // stays underneath and reloads in onResume when the user returns.
                case R.id.btnCompePlay:
                    // プレイ開始画面へ遷移
                    intent = new Intent(this, PlayStartActivity.class);
                    intent.putExtra("entGolconBean", entGolconBean);
                    startActivity(intent);
                    break;

                case R.id.btnCloseDialog:
                    // Only the inline layout's fade runs; no network call or status change
                    // follows.
                    closeSettelmentConfirm();
                    break;
            }

        } catch (ServerApiException e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onClick", ste.toString());
            }

            showErrorDialog(e.getMessage());
        } catch (Exception e) {
            // For exceptions other than ServerApiException, the dialog text is every stack frame
            // joined together, not the generic message.
            StringBuilder _strtException = new StringBuilder();

            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onClick", ste.toString());
                _strtException.append(ste.toString());
            }

            showErrorDialog(_strtException.toString());
        }
    }

    /*
     * 戻るキーでコンペ一覧画面へ遷移
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {

        // Back is handled on release. ACTION_UP opens the competition list with the bean and
        // finishes this screen. ACTION_DOWN and any other action return true, so the default back
        // handling never runs. Other keys, and a back key whose handling threw, go to the
        // superclass.
        boolean blRes = false;
        Intent intent;
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_UP:
                        intent = new Intent(this, ShowCompeListActivity.class);
                        intent.putExtra("entGolconBean", entGolconBean);
                        startActivity(intent);
                        finish();

                        return false;

                    default:
                        return true;
                }
            }

        } catch (Exception e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("dispatchKeyEvent", ste.toString());
            }

            showErrorDialog("システムエラーが起きました。");
        }

        blRes = super.dispatchKeyEvent(event);
        return blRes;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {

        // Ids not listed keep the superclass result, and listed ids replace it. Android caches a
        // managed dialog per id after the first showDialog, so each builder runs again only after
        // removeDialog for its id.
        Dialog dialog = super.onCreateDialog(id);

        try {
            // ダイアログを作成
            switch (id) {
                case DLG_PLAY_START_NUMBER_ERROR:
                    dialog = createPlayStartNumberError();
                    break;

                case DLG_SETTLEMENT_CONFIRM:
                    dialog = createSettlementConfirmDialog();
                    break;

                case DLG_PURCHASE_COMPLETE:
                    dialog = createPurchaseCompleteDialog();
                    break;

                case DLG_INPUT_SCORE_MSG:
                    dialog = createInputScoreMsgDialog();
                    break;

                case DLG_PLAY_STOP_MSG:
                    dialog = createPlayStopMsgDialog();
                    break;
            }
        } catch (Exception e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onCreateDialog", ste.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }

        return dialog;
    }

    /***
     * コンペ開始メンバー数エラーメッセージ
     * 
     * @return
     * @throws Exception
     */
    private Dialog createPlayStartNumberError() throws Exception
    {

        // Builds the over-four-member error. OK calls removeDialog, which discards the cached
        // instance so the next error builds a fresh one.
        Dialog dialog = null;
        AlertDialog.Builder dlg;

        try {
            dlg = new AlertDialog.Builder(this);
            dlg.setTitle("エラー");
            dlg.setMessage(TXT_PLAY_START_NUMBER_ERROR);
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    removeDialog(DLG_PLAY_START_NUMBER_ERROR);

                }
            });

            dialog = dlg.create();

        } catch (Exception e) {
            throw e;
        }

        return dialog;

    }

    /***
     * 決済確認
     * 
     * @return
     * @throws Exception
     */
    private Dialog createSettlementConfirmDialog() throws Exception
    {

        // The inflated layout's play button passes UPDATE_COMPE_STATUS_PLAY, whose value 2 becomes
        // the sts field, straight from the click, then shows DLG_PURCHASE_COMPLETE. Any failure
        // shows an error dialog instead.
        Dialog dialog = null;
        AlertDialog.Builder dlg;

        try {
            dlg = new AlertDialog.Builder(this);

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View layout = layoutInflater.inflate(R.layout.dialog_settlement_confirm, null);

            // The dialog layout reuses the id btnCompePlay, so the lookup runs on the inflated
            // layout, not the activity, to get the dialog's own button.
            View btnSettlementDetail = layout.findViewById(R.id.btnCompePlay);
            btnSettlementDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {

                    try {
                        // ステータスの更新
                        updateCompeInfo(UPDATE_COMPE_STATUS_PLAY);

                        // 購入完了画面を表示
                        showDialog(DLG_PURCHASE_COMPLETE);

                    } catch (ServerApiException e) {
                        for (StackTraceElement ste : e.getStackTrace()) {
                            Log.e("onClick", ste.toString());
                        }

                        showErrorDialog(e.getMessage());
                    } catch (Exception e) {
                        for (StackTraceElement ste : e.getStackTrace()) {
                            Log.e("onClick", ste.toString());
                        }

                        showErrorDialog("システムエラーが起きました。");
                    }

                    // The dismiss sits outside the try, so the confirm dialog closes whether the
                    // update succeeded or failed. Dismissing keeps the instance cached for the
                    // next show.
                    dismissDialog(DLG_SETTLEMENT_CONFIRM);
                }

            });

            dlg.setView(layout);

            dialog = dlg.create();
        } catch (Exception e) {
            throw e;
        }

        return dialog;
    }

    /***
     * スコアの入力確認メッセージ
     * 
     * @return
     * @throws Exception
     */
    private Dialog createInputScoreMsgDialog() throws Exception
    {

        // The message is taken from strErrorMsg when the dialog is built, so postExecute sets it
        // first. Confirming starts UPDATE_COMPE_STATUS_STOP; cancelling only dismisses and leaves
        // the status as it was.
        Dialog dialog = null;
        AlertDialog.Builder dlg;

        try {
            dlg = new AlertDialog.Builder(this);
            dlg.setTitle("コンペ終了");
            dlg.setMessage(strErrorMsg);
            dlg.setPositiveButton("終了する", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    try {
                        // The dialog is dismissed before the task starts, so it is closed by the
                        // time postExecute shows the stop message.
                        dismissDialog(DLG_INPUT_SCORE_MSG);

                        // 終了判定へ。
                        loadingAsyncTask = new LoadingAsyncTask();
                        loadingAsyncTask.execute(UPDATE_COMPE_STATUS_STOP);

                    } catch (Exception e) {
                        for (StackTraceElement ste : e.getStackTrace()) {
                            Log.e("onClick", ste.toString());
                        }

                        showErrorDialog("システムエラーが起きました。");
                    }
                }
            });

            // ダイアログのキャンセル
            dlg.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    dismissDialog(DLG_INPUT_SCORE_MSG);
                }
            });

            dialog = dlg.create();

        } catch (Exception e) {
            throw e;

        }

        return dialog;
    }

    /***
     * コンペ終了メッセージ
     * 
     * @return
     * @throws Exception
     */
    private Dialog createPlayStopMsgDialog() throws Exception
    {

        // On OK the screen switches to the finished layout without refetching. The local status is
        // set to 3, the same sts value inBackground just sent for UPDATE_COMPE_STATUS_STOP, so the
        // bean matches the server until the next load.
        Dialog dialog = null;
        AlertDialog.Builder dlg;

        try {
            dlg = new AlertDialog.Builder(this);
            dlg.setTitle("コンペ終了");
            dlg.setMessage("コンペを終了しました。");
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    dismissDialog(DLG_PLAY_STOP_MSG);

                    lstButtonGroup1.setVisibility(LinearLayout.GONE);
                    lstButtonGroup2.setVisibility(LinearLayout.GONE);
                    lstButtonGroup3.setVisibility(LinearLayout.VISIBLE);

                    // ステータスを変更する
                    entGolconBean.entCompeInfoBean.CompeStatus = 3;
                }
            });

            dialog = dlg.create();

        } catch (Exception e) {
            throw e;
        }

        return dialog;
    }

    /***
     * 決済完了画面の作成
     * 
     * @return
     * @throws Exception
     */
    private Dialog createPurchaseCompleteDialog() throws Exception
    {

        // The message embeds the competition name when the dialog is built. OK clears the bean's
        // cache and calls showView, so the new status and buttons come from the server.
        // removeDialog then drops this instance, and the next purchase rebuilds it with the
        // current name.
        Dialog dialog = null;
        AlertDialog.Builder dlg;

        try {
            dlg = new AlertDialog.Builder(this);
            dlg.setTitle("購入完了");
            dlg.setMessage("[" + entGolconBean.entCompeInfoBean.CompeName + "]の決済が完了しました。");
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    try {

                        // キャッシュの削除
                        entGolconBean.clearCache();

                        // 画面を再描画する
                        showView();

                    } catch (ServerApiException e) {
                        for (StackTraceElement ste : e.getStackTrace()) {
                            Log.e("onClick", ste.toString());
                        }

                        showErrorDialog(e.getMessage());
                    } catch (Exception e) {
                        for (StackTraceElement ste : e.getStackTrace()) {
                            Log.e("onClick", ste.toString());
                        }

                        showErrorDialog("システムエラーが起きました。");
                    }

                    removeDialog(DLG_PURCHASE_COMPLETE);
                }
            });

            dialog = dlg.create();

        } catch (Exception e) {
            throw e;
        }

        return dialog;
    }

    /**
     * The table is emptied before the load starts because setView only appends rows. Without this,
     * each resume would add another copy of the member list. The redraw itself happens later, in
     * postExecute.
     */
    public void showView() throws Exception
    {

        try {
            tblMember.removeAllViews();

            loadingAsyncTask = new LoadingAsyncTask();
            loadingAsyncTask.execute(GET_SHOW_VIEW_INFO);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Lays out the screen by CompeStatus. Status 1 shows group 1, the edit arrows, the member hint
     * and the header mail button, and makes the rows clickable. Status 2 shows group 2, with the
     * ID and close buttons for OwnerFlag 1 only. Status 3 shows group 3, with score editing for
     * the owner only. Status 4 shows group 3 without score editing. Any other value hides all
     * three groups.
     */
    private void setInitializeView()
    {

        // Row listeners are cleared first, so only status 1 leaves the rows clickable, even when
        // an earlier load had status 1.
        linCompeInfo.setOnClickListener(null);
        linCourse.setOnClickListener(null);
        linMember.setOnClickListener(null);

        // コンペのステータス
        switch (entGolconBean.entCompeInfoBean.CompeStatus) {
            case 1:
                lstButtonGroup1.setVisibility(LinearLayout.VISIBLE);
                lstButtonGroup2.setVisibility(LinearLayout.GONE);
                lstButtonGroup3.setVisibility(LinearLayout.GONE);

                imgCompeArrow.setVisibility(LinearLayout.VISIBLE);
                imgCourseArrow.setVisibility(LinearLayout.VISIBLE);
                imgMemberArrow.setVisibility(LinearLayout.VISIBLE);

                lblMemberDescription.setVisibility(LinearLayout.VISIBLE);

                linCompeInfo.setOnClickListener(this);
                linCourse.setOnClickListener(this);
                linMember.setOnClickListener(this);

                btnHeader.setVisibility(LinearLayout.VISIBLE);
                break;

            case 2:
                lstButtonGroup1.setVisibility(LinearLayout.GONE);
                lstButtonGroup2.setVisibility(LinearLayout.VISIBLE);
                lstButtonGroup3.setVisibility(LinearLayout.GONE);

                imgCompeArrow.setVisibility(LinearLayout.GONE);
                imgCourseArrow.setVisibility(LinearLayout.GONE);
                imgMemberArrow.setVisibility(LinearLayout.GONE);

                lblMemberDescription.setVisibility(LinearLayout.GONE);
                // Example: status 2 with OwnerFlag 0 hides both owner buttons, so a participant
                // sees group 2 without the ID and close actions.
                if (entGolconBean.entCompeInfoBean.OwnerFlag == 1) {
                    btnShowId.setVisibility(LinearLayout.VISIBLE);
                    btnClose.setVisibility(LinearLayout.VISIBLE);
                } else {
                    btnShowId.setVisibility(LinearLayout.GONE);
                    btnClose.setVisibility(LinearLayout.GONE);
                }
                btnHeader.setVisibility(LinearLayout.GONE);
                break;

            case 3:
                lstButtonGroup1.setVisibility(LinearLayout.GONE);
                lstButtonGroup2.setVisibility(LinearLayout.GONE);
                lstButtonGroup3.setVisibility(LinearLayout.VISIBLE);

                if (entGolconBean.entCompeInfoBean.OwnerFlag == 1) {
                    // Only OwnerFlag 1 keeps score editing in status 3; status 4 hides it for
                    // everyone.
                    btnEditScore.setVisibility(LinearLayout.VISIBLE);
                } else {
                    btnEditScore.setVisibility(LinearLayout.GONE);
                }

                imgCompeArrow.setVisibility(LinearLayout.GONE);
                imgCourseArrow.setVisibility(LinearLayout.GONE);
                imgMemberArrow.setVisibility(LinearLayout.GONE);

                lblMemberDescription.setVisibility(LinearLayout.GONE);

                btnHeader.setVisibility(LinearLayout.GONE);
                break;

            case 4:
                lstButtonGroup1.setVisibility(LinearLayout.GONE);
                lstButtonGroup2.setVisibility(LinearLayout.GONE);
                lstButtonGroup3.setVisibility(LinearLayout.VISIBLE);

                btnEditScore.setVisibility(LinearLayout.GONE);

                imgCompeArrow.setVisibility(LinearLayout.GONE);
                imgCourseArrow.setVisibility(LinearLayout.GONE);
                imgMemberArrow.setVisibility(LinearLayout.GONE);

                lblMemberDescription.setVisibility(LinearLayout.GONE);

                btnHeader.setVisibility(LinearLayout.GONE);
                break;

            default:
                lstButtonGroup1.setVisibility(LinearLayout.GONE);
                lstButtonGroup2.setVisibility(LinearLayout.GONE);
                lstButtonGroup3.setVisibility(LinearLayout.GONE);

                imgCompeArrow.setVisibility(LinearLayout.GONE);
                imgCourseArrow.setVisibility(LinearLayout.GONE);
                imgMemberArrow.setVisibility(LinearLayout.GONE);

                lblMemberDescription.setVisibility(LinearLayout.GONE);
                break;
        }
    }

    /***
     * コンペ情報
     * 
     * @throws Exception
     */
    private JSONObject getCompeInfoData() throws Exception
    {

        // Posts uid, lng fixed to ja, api 1, the competition id as tid and an empty ord, and
        // returns the parsed reply. postExecute reads rtid, omid, gcd, gno, cnm, sts and surl from
        // it. Exceptions pass to the caller.
        try {

            JSONObject objGetTouney = new JSONObject();
            objGetTouney.put("uid", preference.getUID());
            objGetTouney.put("lng", "ja");
            objGetTouney.put("api", 1);
            objGetTouney.put("tid", entGolconBean.entCompeInfoBean.CompeId);
            objGetTouney.put("ord", "");

            // 新しい情報でAPIをコール
            JSONObject objRes = WebDao.postJsonData("https://www.golf-app.example/service/get/tourney.php", objGetTouney.toString());

            return objRes;

        } catch (Exception e) {
            throw e;
        }
    }

    /***
     * メンバーリスト
     * 
     * @throws Exception
     */
    private JSONObject getMemberListData() throws Exception
    {

        // Sends the same body as getCompeInfoData to the member-list service.
        // setMemberInfoBeanList reads the reply's mlst array.
        try {

            JSONObject objGetTouney = new JSONObject();
            objGetTouney.put("uid", preference.getUID());
            objGetTouney.put("lng", "ja");
            objGetTouney.put("api", 1);
            objGetTouney.put("tid", entGolconBean.entCompeInfoBean.CompeId);
            objGetTouney.put("ord", "");

            // 新しい情報でAPIをコール
            JSONObject objRes = WebDao.postJsonData("https://www.golf-app.example/service/get/tourney/members.php", objGetTouney.toString());

            return objRes;

        } catch (Exception e) {
            throw e;
        }
    }

    /***
     * コンペリーダーボード情報
     * 
     * @throws Exception
     */
    private JSONObject getScoreData() throws Exception
    {

        // Sends ccnt, empty, in place of ord. The reply's slst array feeds checkInputScore when
        // the competition is being closed.
        try {

            JSONObject objGetScore = new JSONObject();
            objGetScore.put("uid", preference.getUID());
            objGetScore.put("lng", "ja");
            objGetScore.put("api", 1);
            objGetScore.put("tid", entGolconBean.entCompeInfoBean.CompeId);
            objGetScore.put("ccnt", "");

            // 新しい情報でAPIをコール
            JSONObject objRes = WebDao.postJsonData("https://www.golf-app.example/service/get/tourney/score/leader.php", objGetScore.toString());

            return objRes;

        } catch (Exception e) {
            throw e;
        }
    }

    /***
     * 決済情報を取得
     * 
     * @throws Exception
     */
    private JSONObject getProductInfoData() throws Exception
    {

        // Sends only uid, lng, api and tid; postExecute reads pid, price and dlgmsg from the
        // reply.
        try {

            JSONObject objGetProduct = new JSONObject();
            objGetProduct.put("uid", preference.getUID());
            objGetProduct.put("lng", "ja");
            objGetProduct.put("api", 1);
            objGetProduct.put("tid", entGolconBean.entCompeInfoBean.CompeId);

            // 新しい情報でAPIをコール
            JSONObject objRes = WebDao.postJsonData("https://www.golf-app.example/service/get/payment/product.php", objGetProduct.toString());

            return objRes;

        } catch (Exception e) {
            throw e;
        }
    }

    /***
     * APIの応答からメンバーリストを作成する。
     * 
     * @throws Exception
     */
    private LinkedHashMap<Long, MemberInfoBean> setMemberInfoBeanList(JSONObject objJson) throws Exception
    {

        // Turns each mlst record into a MemberInfoBean keyed by mid in a LinkedHashMap, which
        // keeps the server's order. A repeated mid replaces the earlier bean but keeps the first
        // one's position. Any missing field makes its get call throw to the caller.
        try {

            JSONArray aryJson = objJson.getJSONArray("mlst");
            LinkedHashMap<Long, MemberInfoBean> lhmMemberInfoBean = new LinkedHashMap<Long, MemberInfoBean>();

            // 前レコードのグループコード、グループ番号
            int iGroupCode = -1;
            // Starting the previous pair at -1 means the first record opens a group unless its gcd
            // and gno are both -1.
            int iGroupNumber = -1;
            for (int i = 0; i < aryJson.length(); i++) {
                MemberInfoBean entMemberInfoBean = new MemberInfoBean();
                JSONObject objCompe = aryJson.getJSONObject(i);

                // メンバーID
                entMemberInfoBean.MemberId = objCompe.getLong("mid");
                // メンバー名
                entMemberInfoBean.MemberName = objCompe.getString("nm");
                // ハンディキャップ
                entMemberInfoBean.HandiCap = objCompe.getInt("hc");
                // 誕生日
                entMemberInfoBean.BirthDay = DateUtil.convertStringToDate(objCompe.getString("dt"), "yyyy-MM-dd");
                // グループコード
                entMemberInfoBean.GroupCode = objCompe.getInt("gcd");
                // グループ番号
                entMemberInfoBean.GroupNumber = objCompe.getInt("gno");
                // ID
                entMemberInfoBean.Id = objCompe.getString("jid");

                // Only the first record of each run with the same gcd and gno gets a GroupTitle,
                // and setView and checkNumberInGroup treat a title as the start of a group.
                // Example: records (IN,1), (IN,1), (OUT,1) get a titled In 1, null, and a titled
                // Out 1. A later (IN,1) after the OUT record opens a new titled group, since only
                // the previous record is compared.
                if (!(iGroupCode == objCompe.getInt("gcd") && iGroupNumber == objCompe.getInt("gno"))) {
                    String strGroupTitle = "";
                    // A GroupCode matching neither constant leaves the label empty, which gives a
                    // title such as a space followed by 2組.
                    switch (entMemberInfoBean.GroupCode) {
                        case GroupInfoBean.GROUP_CODE_IN:
                            strGroupTitle = ConstKey.GROUP_CODE.In.toString();
                            break;
                        case GroupInfoBean.GROUP_CODE_OUT:
                            strGroupTitle = ConstKey.GROUP_CODE.Out.toString();
                            break;
                    }
                    entMemberInfoBean.GroupTitle = strGroupTitle + " " + String.valueOf(entMemberInfoBean.GroupNumber)
                            + TXT_UNIT_GROUP;

                    iGroupCode = objCompe.getInt("gcd");
                    iGroupNumber = objCompe.getInt("gno");
                } else {
                    entMemberInfoBean.GroupTitle = null;
                }

                lhmMemberInfoBean.put(entMemberInfoBean.MemberId, entMemberInfoBean);

            }

            return lhmMemberInfoBean;

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Fills the summary fields from the bean, then appends one row per member to tblMember. A
     * title row goes before a member whenever that member carries a GroupTitle. It relies on
     * showView having emptied the table.
     */
    private void setView(ArrayList<MemberInfoBean> lstMemberInfoBean) throws Exception
    {

        try {

            lblTitle.setText(entGolconBean.entCompeInfoBean.CompeName);

            // コンペ名
            txtCompeName = (TextView) findViewById(R.id.lblCompeName);
            txtCompeName.setText(entGolconBean.entCompeInfoBean.CompeName);

            // 開催日
            txtEventDate = (TextView) findViewById(R.id.lblDate);
            // The event date uses month and day without padding, while the birthday below pads
            // both to two digits. A null date leaves the field's previous text in place.
            SimpleDateFormat sdfEventDate = new SimpleDateFormat("yyyy年M月d日");
            if (entGolconBean.entCompeInfoBean.EventDate != null) {
                String strEventDate = sdfEventDate.format(entGolconBean.entCompeInfoBean.EventDate);
                txtEventDate.setText(strEventDate);
            }

            // コース名
            txtCourse = (TextView) findViewById(R.id.lblCourse);
            txtCourse.setText(entGolconBean.entCompeInfoBean.CourseName);

            // 参加人数
            txtMemberNumber = (TextView) findViewById(R.id.lblMemberNumber);
            // The count shown is EntryCount from the bean, not the number of member rows appended
            // below.
            txtMemberNumber.setText(String.valueOf(entGolconBean.entCompeInfoBean.EntryCount) + TXT_UNIT_MEMBER_NUMBER);

            for (int j = 0; j < lstMemberInfoBean.size(); j++) {
                MemberInfoBean mib = lstMemberInfoBean.get(j);

                // The title row is inflated for every member but added to the table only when that
                // member has a title.
                View view = LayoutInflater.from(this).inflate(R.layout.tablerow_member_list_title, null);
                TextView lblGroupTitle = (TextView) view.findViewById(R.id.lblGroupTitle);
                if (mib.GroupTitle != null && mib.GroupTitle.length() != 0) {
                    // テーブルに追加
                    tblMember.addView(view);

                    lblGroupTitle.setText(mib.GroupTitle);
                }

                view = LayoutInflater.from(this).inflate(R.layout.tablerow_member_list, null);

                // テーブルに追加
                tblMember.addView(view);

                // テーブルの各項目
                TextView tvName = (TextView) view.findViewById(R.id.lblPlayer);
                TextView tvBirth = (TextView) view.findViewById(R.id.lblBirth);
                TextView tvHDCP = (TextView) view.findViewById(R.id.lblHandi);

                tvName.setText(mib.MemberName);

                SimpleDateFormat sdfBirthDate = new SimpleDateFormat("yyyy年MM月dd日");
                if (mib.BirthDay != null) {
                    String strBirthDate = sdfBirthDate.format(mib.BirthDay);
                    tvBirth.setText(strBirthDate);
                }
                // The handicap text comes from StringUtil.handicap and is prefixed with
                // TXT_PREF_HDCP.
                tvHDCP.setText(TXT_PREF_HDCP + StringUtil.handicap(mib.HandiCap));
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /***
     * コンペ情報のステータスを変更
     * 
     * @throws Exception
     */
    private void updateCompeInfo(int compeStatus) throws Exception
    {

        try {
            // The reply is not read, so only an exception signals failure, and it passes to the
            // caller.
            WebDao.postJsonData("https://www.golf-app.example/service/set/tourney.php", getCompeBaseInfo(compeStatus).toString());

        } catch (Exception e) {
            throw e;
        }
    }

    /***
     * API取得コンペ基本情報
     * 
     * @return
     * @throws Exception
     */
    private JSONObject getCompeBaseInfo(int compeStatus) throws Exception
    {

        // Same uid, lng, api and tid fields as the read requests, plus sts with the status to set.
        JSONObject objRes = new JSONObject();
        try {
            objRes.put("uid", preference.getUID());
            objRes.put("lng", "ja");
            objRes.put("api", 1);
            objRes.put("tid", entGolconBean.entCompeInfoBean.CompeId);
            objRes.put("sts", compeStatus);
        } catch (Exception e) {
            throw e;
        }

        return objRes;
    }

    /***
     * スコア入力のチェック
     * 
     * @throws Exception
     */
    private boolean checkInputScore(JSONObject res) throws Exception
    {

        try {

            // Returns true when every slst entry is retired (rtd 1) or has hole number F, and
            // false at the first entry that is neither. An empty list gives true. Example: three
            // entries with hole numbers F, F and 12, the third not retired, stop at the third and
            // give false. The same list with the third retired gives true.
            boolean blRes = true;

            // スコア情報
            ArrayList<ScoreInfoBean> lstScoreInfoBean = setScoreInfoBean(res);
            for (int j = 0; j < lstScoreInfoBean.size(); j++) {
                ScoreInfoBean sib = lstScoreInfoBean.get(j);
                if (sib.Retired == 1) {
                    blRes = true;
                    continue;
                }

                // ホール番号が "F" 以外の場合、未完了とみなす。
                if ("F".equals(sib.HoleNo)) {
                    continue;
                }

                blRes = false;
                break;
            }

            return blRes;

        } catch (Exception e) {
            throw e;
        }
    }

    /***
     * スコア情報の取得
     * 
     * @throws Exception
     */
    private ArrayList<ScoreInfoBean> setScoreInfoBean(JSONObject objJson) throws Exception
    {

        try {

            // A reply without slst, or an entry missing rnk, mid, nsc, no or rtd, throws to the
            // caller.
            JSONArray aryJson = objJson.getJSONArray("slst");
            ArrayList<ScoreInfoBean> lstScoreInfoBean = new ArrayList<ScoreInfoBean>();

            for (int i = 0; i < aryJson.length(); i++) {
                ScoreInfoBean entScoreInfoBean = new ScoreInfoBean();
                JSONObject objCompe = aryJson.getJSONObject(i);

                // 順位
                entScoreInfoBean.Rank = objCompe.getInt("rnk");
                // メンバーID
                entScoreInfoBean.MemberId = objCompe.getLong("mid");
                // ネットスコア
                entScoreInfoBean.NetScore = objCompe.getString("nsc");
                // ホール番号
                entScoreInfoBean.HoleNo = objCompe.getString("no");
                // リタイア
                entScoreInfoBean.Retired = objCompe.getInt("rtd");

                lstScoreInfoBean.add(entScoreInfoBean);

            }

            return lstScoreInfoBean;

        } catch (Exception e) {
            throw e;
        }
    }

    /***
     * コンペ開始時のグループ内メンバー数のチェック
     * 
     * @return
     * @throws Exception
     */
    private boolean checkNumberInGroup() throws Exception
    {

        try {
            // Counts members per group and resets at each entry with a GroupTitle, which
            // setMemberInfoBeanList puts on the first member of each group. It therefore depends
            // on the list keeping that order. An empty list returns true.
            boolean blRes = true;
            int iNumber = 0;

            for (int j = 0; j < entGolconBean.MemberInfoList().size(); j++) {
                MemberInfoBean mib = entGolconBean.MemberInfoList().get(j);
                if (mib.GroupTitle != null && mib.GroupTitle.length() != 0) {
                    iNumber = 0;
                }

                // The pre-increment counts the current member. Example: titles on members 1 and 6
                // of seven; members 1 to 5 raise the count to 5, which is above 4, so the result
                // is false.
                if (++iNumber > 4) {
                    blRes = false;
                    break;
                }
            }

            return blRes;

        } catch (Exception e) {
            throw e;
        }
    }

    /***
     * 終了メッセージ
     * 
     * @return
     */
    private String createInputScoreConfirmText(boolean checkResult)
    {

        // true means all scores are in and gives the short two-line question; false adds lines
        // asking the organiser to enter the missing scores before ending.
        StringBuffer strbText = new StringBuffer();

        // スコア入力済みの場合
        if (checkResult) {
            strbText.append("コンペ終了後 24 時間以内は、幹事のみスコアの編集ができます。\n");
            strbText.append("コンペを終了しますか？\n");
            return strbText.toString();
        }

        strbText.append("参加者全員のスコア入力が終わっていません。\n");
        strbText.append("コンペ終了後 24 時間以内は、幹事のみスコアの編集ができます。\n");
        strbText.append("未入力のスコアは幹事が入力してください。\n");
        strbText.append("このままコンペを終了しますか？\n");

        return strbText.toString();
    }

    /***
     * 開催案内のメール本文を生成
     * 
     * @return
     */

    private String createMailText()
    {

        // Builds the announcement body: the name, the date (empty if unset), the course, then one
        // line per member with name, padded birthday or empty text, and handicap, followed by a
        // fixed footer.
        StringBuffer strbText = new StringBuffer();

        SimpleDateFormat sdfEventDate = new SimpleDateFormat("yyyy年M月d日");
        String strEventDate = "";
        if (entGolconBean.entCompeInfoBean.EventDate != null) {
            strEventDate = sdfEventDate.format(entGolconBean.entCompeInfoBean.EventDate);
        }

        strbText.append(entGolconBean.entCompeInfoBean.CompeName + "  開催のお知らせ" + "\n");
        strbText.append("\n");
        strbText.append("開催日: " + strEventDate + "\n");
        strbText.append("コース: " + entGolconBean.entCompeInfoBean.CourseName + "\n");
        strbText.append("\n");
        strbText.append("参加メンバー(敬称略):" + "\n");

        int iGroupCode = -1;
        int iGroupNumber = -1;
        for (MemberInfoBean mib : entGolconBean.MemberInfoList()) {
            // Headings are worked out here from changes in GroupCode or GroupNumber, not read from
            // GroupTitle, using the same label rules as setMemberInfoBeanList. Example: members
            // (OUT,2), (OUT,2), (IN,1) produce one bracketed Out 2 heading and one In 1 heading.
            if ((iGroupCode != mib.GroupCode || iGroupNumber != mib.GroupNumber)) {
                String strGroupTitle = "";
                switch (mib.GroupCode) {
                    case GroupInfoBean.GROUP_CODE_IN:
                        strGroupTitle = ConstKey.GROUP_CODE.In.toString();
                        break;
                    case GroupInfoBean.GROUP_CODE_OUT:
                        strGroupTitle = ConstKey.GROUP_CODE.Out.toString();
                        break;
                }
                strGroupTitle = strGroupTitle + " " + String.valueOf(mib.GroupNumber) + TXT_UNIT_GROUP;
                iGroupCode = mib.GroupCode;
                iGroupNumber = mib.GroupNumber;

                strbText.append("[" + strGroupTitle + "]\n");
            }

            SimpleDateFormat sdfBirthDate = new SimpleDateFormat("yyyy年MM月dd日");
            String strBirthDate = "";
            if (mib.BirthDay != null) {
                strBirthDate = sdfBirthDate.format(mib.BirthDay);
            }

            strbText.append(mib.MemberName + " " + strBirthDate + " " + TXT_PREF_HDCP + StringUtil.handicap(mib.HandiCap) + "\n");
        }
        strbText.append("\n\n--------------------\n");
        strbText.append("リアルに楽しい\nゴルフコンペ★リーダーボード\nゴルコン18\n");
        strbText.append("--------------------\n");
        strbText.append("アプリはこちらから\n");
        strbText.append("http://www.golf-app.example/\n");
        strbText.append("--------------------\n\n");

        return strbText.toString();
    }

    /***
     * スコア表のメール本文を生成
     * 
     * @return
     */

    private String createScoreTableMailText()
    {

        // The body holds the competition name, a thanks line and ScoreURL as last loaded from surl
        // in postExecute, followed by the same fixed footer as the announcement mail.
        StringBuffer strbText = new StringBuffer();

        strbText.append(entGolconBean.entCompeInfoBean.CompeName + "  スコア表のお知らせ" + "\n");
        strbText.append("\n");
        strbText.append("皆様、お疲れ様でした！" + "\n");
        strbText.append(entGolconBean.entCompeInfoBean.CompeName + "のスコア表はここから閲覧してください。" + "\n");
        strbText.append("\n");
        strbText.append(entGolconBean.entCompeInfoBean.ScoreURL);

        strbText.append("\n\n--------------------\n");
        strbText.append("リアルに楽しい\nゴルフコンペ★リーダーボード\nゴルコン18\n");
        strbText.append("--------------------\n");
        strbText.append("アプリはこちらから\n");
        strbText.append("http://www.golf-app.example/\n");
        strbText.append("--------------------\n\n");

        return strbText.toString();
    }

    private void closeSettelmentConfirm()
    {

        // Fades the inline confirm layout from opaque to clear over CONFIM_FADE_DURATION (350 ms)
        // and hides it in onAnimationEnd. An AlphaAnimation does not keep its end state by
        // default, so without GONE the layout would show again once the fade ends.
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(CONFIM_FADE_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

                linSettlementConfirm.setVisibility(LinearLayout.GONE);
            }

        });
        linSettlementConfirm.startAnimation(animation);
    }

    /**
     * バックグラウンドでAPI処理を実行する
     */
    @Override
    protected Integer inBackground(int procId) throws Exception
    {

        // Runs the network part of each process id and stores replies in the volatile fields,
        // which makes the writes visible to whichever thread runs postExecute. No view is touched
        // here. GET_SHOW_VIEW_INFO makes its two calls in turn, so a failure in the first skips
        // the second. The literals 2 and 3 are the statuses setInitializeView maps to its second
        // and third layouts. procId is returned unchanged for postExecute.
        try {

            switch (procId) {
                case GET_SHOW_VIEW_INFO:
                    jsonCompeInfo = getCompeInfoData();
                    jsonMemberList = getMemberListData();
                    break;
                case UPDATE_COMPE_STATUS_PLAY:
                    updateCompeInfo(2);
                    break;
                case COMPE_PLAY_STOP:
                    jsonScoreInfo = getScoreData();
                    break;
                case UPDATE_COMPE_STATUS_STOP:
                    updateCompeInfo(3);
                    break;
                case SHOW_SETTELMENT_CONFIM:
                    jsonProductInfo = getProductInfoData();
                    break;
            }

        } catch (ServerApiException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }

        return procId;

    }

    @Override
    protected void postExecute(int procId)
    {

        // Applies each task's result on completion. Any exception, such as a missing JSON key,
        // ends in the generic error dialog.
        try {
            switch (procId) {
                case GET_SHOW_VIEW_INFO:
                    // The member map is parsed before any bean field changes, so a bad member
                    // reply leaves the bean untouched.
                    LinkedHashMap<Long, MemberInfoBean> lstMemberBean = setMemberInfoBeanList(jsonMemberList);

                    // jsonデータをEntityに設定する

                    if (!jsonCompeInfo.isNull("rtid")) {
                        // 参照コンペID
                        entGolconBean.entCompeInfoBean.ReferenceCompeId = jsonCompeInfo.getLong("rtid");
                    }
                    // オーナーメンバーID
                    entGolconBean.entCompeInfoBean.OwnerMemberId = jsonCompeInfo.getLong("omid");
                    // 自分のグループコード
                    entGolconBean.entCompeInfoBean.OnesGroupCode = jsonCompeInfo.getInt("gcd");
                    // 自分のグループ番号
                    entGolconBean.entCompeInfoBean.OnesGroupNumber = jsonCompeInfo.getInt("gno");
                    // コース名
                    entGolconBean.entCompeInfoBean.CourseName = jsonCompeInfo.getString("cnm");
                    // コンペステータス
                    entGolconBean.entCompeInfoBean.CompeStatus = jsonCompeInfo.getInt("sts");
                    // スコアURL
                    entGolconBean.entCompeInfoBean.ScoreURL = jsonCompeInfo.getString("surl");

                    // clearCache runs before the new member map is assigned, so it cannot discard
                    // that map. setInitializeView must follow the sts update above, and setView
                    // reads the member list just assigned.
                    entGolconBean.clearCache();

                    // メンバー情報
                    entGolconBean.lhmMemberInfoBean = lstMemberBean;

                    setInitializeView();

                    setView(entGolconBean.MemberInfoList());
                    break;

                // Reached when an UPDATE_COMPE_STATUS_PLAY task completes, and shows the same
                // purchase-complete dialog as the confirm dialog's button.
                case UPDATE_COMPE_STATUS_PLAY:
                    // 購入完了画面を表示
                    showDialog(DLG_PURCHASE_COMPLETE);
                    break;

                case COMPE_PLAY_STOP:
                    // This result only decides which confirmation text to show; no status is sent
                    // until the user presses the end button.
                    boolean blRes = checkInputScore(jsonScoreInfo);

                    // Must be set before showDialog, because the dialog reads strErrorMsg when it
                    // is created; removing it first makes each end attempt build it again.
                    strErrorMsg = createInputScoreConfirmText(blRes);

                    // 入力メッセージを表示
                    removeDialog(DLG_INPUT_SCORE_MSG);
                    showDialog(DLG_INPUT_SCORE_MSG);
                    break;

                // The stop dialog's OK switches the layout and the local status; see
                // createPlayStopMsgDialog.
                case UPDATE_COMPE_STATUS_STOP:
                    // コンペ終了メッセージ
                    showDialog(DLG_PLAY_STOP_MSG);
                    break;

                case SHOW_SETTELMENT_CONFIM:
                    Intent intent = new Intent(this, PlayStartActivity.class);

                    // Packages the product reply for the play start screen. pid, price and dlgmsg
                    // are required keys, and ItemName is left empty.
                    BillingInfoBean bib = new BillingInfoBean();

                    // 商品名
                    bib.ItemName = "";
                    // 商品ID
                    bib.ProductId = jsonProductInfo.getString("pid");
                    // 管理方法
                    bib.ManagedType = Consts.Managed.UNMANAGED;
                    // 商品単価
                    bib.Price = jsonProductInfo.getInt("price");
                    // 決済メッセージ
                    bib.Message = jsonProductInfo.getString("dlgmsg");

                    // The intent is built first but started only when pid is not empty. Otherwise
                    // the click ends with no message and the user stays on this screen.
                    intent.putExtra("entGolconBean", entGolconBean);
                    intent.putExtra("entBillingInfoBean", bib);

                    // 商品IDが取得できた場合、決済へ移行する。
                    if (!StringUtil.isEmpty(bib.ProductId)) {
                        startActivity(intent);
                        finish();
                    }
                    break;
            }

        } catch (Exception e) {
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onCreate", ste.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
    }

}
