/*
 * Runs the paid start of a golf competition: it shows the price and message from the passed
 * billing info, charges through the in-app billing service, and then posts the competition's new
 * status to the server. onCreate reads the GolconBean and BillingInfoBean extras, binds the
 * billing service and builds the view; mService is only usable after onServiceConnected. The start
 * button either launches the purchase flow or, if the competition ID is already stored in
 * preferences, posts the play status directly. onActivityResult stores the ID, consumes the
 * purchase and starts the play update. That update runs through LoadingAsyncTask, inBackground,
 * updateCompeInfo and WebDao, and postExecute then clears the stored ID and shows the completion
 * dialog.
 */
package jp.co.taltevan.golco18.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;
import java.util.Locale;

import jp.co.taltevan.golco18.bean.BillingInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンペ開始画面.
 *
 *
 */
public class PlayStartActivity extends AbstractActivity implements View.OnClickListener {

    // 引継ぎパラメータを格納するentity
    private GolconBean entGolconBean = null;
    /**
     * Supplies ProductId for the purchase and the SKU check, Price for the button label and
     * Message for the comment label; a missing extra leaves it null and setupView then throws.
     */
    private BillingInfoBean entBillingInfo = null;

    // for in-app purchase
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 1;
    /**
     * Shown when getBuyIntent returns a non-OK code or when isBillingSupported reports no in-app
     * support.
     */
    private static final int DIALOG_INAPP_NOT_SUPPORTED_ID = 2;
    // 購入完了ダイアログ
    private static final int DIALOG_PURCHASE_COMPLETE_ID = 14;
    /**
     * Response code the billing service uses for success; the buy-intent, support-check and
     * purchase-result checks all compare against it.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    private static final String SYSTEM_ERROR_MESSAGE = "システムエラーが起きました。";

    // UI
    private Button btnCompePlay = null;
    private TextView lblComment01 = null;
    private TextView lblLink01 = null;
    private TextView lblLink02 = null;
    private Button btnCloseDialog;

    // 二重決済対応
    private String mPayloadContents = null;
    /**
     * Static, so every instance shares the handle that onCreate assigns; it records paid
     * competition IDs between purchase and status update.
     */
    protected static PreferenceManager preference;
/*************************************************
 * コンペステータス定義
 */
    //編集登録時ステータス
  private final int UPDATE_COMPE_STATUS_EDIT = 1;
  //コンペプレイ開始時ステータス
    private final int UPDATE_COMPE_STATUS_PLAY = 2;
    //キャンセル時ステータス
    private final int UPDATE_COMPE_STATUS_CANCEL = 3;
/** ***********************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception in the steps below, including missing extras or no billing service, is
        // caught once, logged frame by frame and shown as the generic error dialog.
        setContentView(R.layout.dialog_settlement_confirm);
        try {
            // preference manager
            preference = PreferenceManager.getPreference(this);


            // With no extras both beans stay null, and setupView fails on entBillingInfo.Price,
            // which lands in the catch below.
            Bundle bundle = getIntent().getExtras();
            if (null != bundle) {
                // ベースパラメータ設定
                entGolconBean = (GolconBean) bundle.getSerializable("entGolconBean");
                entBillingInfo = (BillingInfoBean) bundle.getSerializable("entBillingInfoBean");
            }

            //in app purchase for BILLING
            bindService(getExplicitIapIntent(), mServiceConn, Context.BIND_AUTO_CREATE);

            // Must run after the extras are read, because the button label and comment text come
            // from entBillingInfo.
            setupView();

        } catch (final Exception e) {
            StringBuilder sbError = new StringBuilder();
            for (StackTraceElement ste : e.getStackTrace()) {
                Log.e("onCreate", ste.toString());
                sbError.append(ste.toString());
            }
            showErrorDialog(SYSTEM_ERROR_MESSAGE);

        }
    }

    /**
     * Turns the billing bind action into an explicit intent by taking the first service that
     * resolves it, since bindService needs an explicit component. If nothing resolves, get(0)
     * throws IndexOutOfBoundsException, which propagates to onCreate's catch.
     */
    private Intent getExplicitIapIntent()
    {
        PackageManager pm = getPackageManager();
        //目標を暗黙的に宣言するIntent
        Intent implicitIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        //暗黙的インテントに合致するインテントを取得
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitIntent,0);
        //暗黙的インテントを明示的インテントに変更
        ResolveInfo serviceInfo = resolveInfos.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName,className);

        //明示的インテントを返す
        Intent iapIntent = new Intent();
        iapIntent.setComponent(component);
        return iapIntent;

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unbinds the billing connection; mServiceConn is set by its field initializer, so the null
     * check always passes. unbindService throws if the bind in onCreate never happened, and that
     * case ends in the error dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();


        if (null != mServiceConn) {
            try {
                unbindService(mServiceConn);
            } catch (final Exception e) {
                for (final StackTraceElement ste : e.getStackTrace()) {
                    Log.e("onDestroy", ste.toString());
                }
                showErrorDialog(SYSTEM_ERROR_MESSAGE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // コンペ開始ボタン
                case R.id.btnCompePlay:
                    //二重ダイアログ防止する
                    btnCompePlay.setEnabled(false);
                    // The payload and the server's "tid" are the competition ID as a string, for
                    // example CompeId 42 becomes "42".
                    mPayloadContents = String.valueOf(entGolconBean.entCompeInfoBean.CompeId);
                    //Preferenceで二重で決済されないようにコンペIDをチェックする。
                    boolean blPlayCompeIdFlag = preference.checkCompeId(entGolconBean.entCompeInfoBean.CompeId);

                    // A stored ID means a purchase already succeeded, because onActivityResult
                    // stores it and postExecute only deletes it after the play update. In that
                    // case the update is retried without charging again.
                    if(false == blPlayCompeIdFlag){

                        //課金ダイアログ呼び出し
                        try {
                            // Requests a buy intent with API version 3 for the product's SKU, type
                            // "inapp" and the competition ID as developer payload; mService is
                            // null until the service connects.
                            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                                    entBillingInfo.ProductId, "inapp", String.valueOf(entGolconBean.entCompeInfoBean.CompeId));
                            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                // Request code 1001 is the value onActivityResult matches to pick
                                // up the purchase result.
                                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
                                        new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                        Integer.valueOf(0));
                            } else {
                                showDialog(DIALOG_INAPP_NOT_SUPPORTED_ID);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }



                        // コンペの編集登録状態（ステータス：1） を更新
                        loadingAsyncTask = new LoadingAsyncTask();
                        // Runs right after the purchase flow is launched, without waiting for its
                        // result, and posts status 1 (edit). postExecute takes no action for this
                        // status.
                        loadingAsyncTask.execute(UPDATE_COMPE_STATUS_EDIT);
                    }else {
                        // コンペのプレイ開始状態（ステータス：2） を更新
                        loadingAsyncTask = new LoadingAsyncTask();
                        // Posts status 2 (play); on completion postExecute deletes the stored ID
                        // and shows the completion dialog.
                        loadingAsyncTask.execute(UPDATE_COMPE_STATUS_PLAY);
                    }
                    break;
                // ダイアログを閉じる
                case R.id.btnCloseDialog:
                    // Closing returns to the competition confirmation screen with the same
                    // GolconBean and finishes this screen, the same path as the back key and the
                    // OK of the completion dialog.
                    Intent intent2 = new Intent(PlayStartActivity.this, ShowConfirmCompeInfoActivity.class);
                    intent2.putExtra("entGolconBean", entGolconBean);
                    startActivity(intent2);
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            for (final StackTraceElement ste : e.getStackTrace()) {
                Log.e("onClick", ste.toString());
            }
            showErrorDialog(SYSTEM_ERROR_MESSAGE);
        }
    }

    /**
     * For the back key, ACTION_DOWN sets ret to true and is consumed without reaching super,
     * because the || short-circuits. ACTION_UP navigates back and returns false, also without
     * super. Other keys go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        try {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Intent intent2 = new Intent(PlayStartActivity.this, ShowConfirmCompeInfoActivity.class);
                    intent2.putExtra("entGolconBean", entGolconBean);
                    startActivity(intent2);
                    finish();
                    return ret;
                }
                // Marks the back key's ACTION_DOWN as handled.
                ret = true;
            }
        } catch (Exception e) {
            for (final StackTraceElement ste : e.getStackTrace()) {
                Log.e("dispatchKeyEvent", ste.toString());
            }
            showErrorDialog(SYSTEM_ERROR_MESSAGE);
        }
        return ret = ret || super.dispatchKeyEvent(event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The result from super is the fallback for unknown IDs and for a case whose builder
        // threw; its value comes from the base implementation.
        final Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                try {
                    return createDialog(R.string.billing_not_supported_title,
                            R.string.billing_not_supported_message);
                } catch (final Exception e) {
                    for (final StackTraceElement ste : e.getStackTrace()) {
                        Log.e("onCreateDialog", ste.toString());
                    }
                    showErrorDialog(SYSTEM_ERROR_MESSAGE);
                }
                break;

            case DIALOG_INAPP_NOT_SUPPORTED_ID:
                try {
                    return createDialog(R.string.inapp_not_supported_title,
                            R.string.inapp_not_supported_message);
                } catch (final Exception e) {
                    for (final StackTraceElement ste : e.getStackTrace()) {
                        Log.e("onCreateDialog", ste.toString());
                    }
                    showErrorDialog(SYSTEM_ERROR_MESSAGE);
                }
                break;

                        //購入完了ダイアログ作成
            case DIALOG_PURCHASE_COMPLETE_ID:
                try {
                    return createPurchaseCompleteDialog();
                } catch (final Exception e) {
                    for (final StackTraceElement ste : e.getStackTrace()) {
                        Log.e("onCreateDialog", ste.toString());
                    }
                    showErrorDialog(SYSTEM_ERROR_MESSAGE);
                }
                break;

            default:
                break;
        }
        // Reached for the default case and after a caught exception, so a failed build returns the
        // super result rather than a custom dialog.
        return dialog;
    }

    /**
     * Maps the LoadingAsyncTask process ID to a server status: 1 and 2 are sent unchanged and 3
     * (cancel) is sent as -1. Unknown IDs send nothing. Any exception is rethrown to the caller.
     */
    @Override
    protected Integer inBackground(final int procId) throws Exception {
        try {
            switch (procId) {
                case UPDATE_COMPE_STATUS_EDIT:
                    updateCompeInfo(UPDATE_COMPE_STATUS_EDIT);
                    break;
                case UPDATE_COMPE_STATUS_PLAY:
                    updateCompeInfo(UPDATE_COMPE_STATUS_PLAY);
                    break;
                case UPDATE_COMPE_STATUS_CANCEL:
                    // キャンセル時はサーバへ -1 を送る
                    updateCompeInfo(-1);
                    break;
                default:
                    break;
            }
        } catch (final ServerApiException e) {
            throw e;
        } catch (final Exception e) {
            throw e;
        }
        // Returns the same process ID, and postExecute switches on it.
        return procId;
    }

    /**
     * Only the play status has follow-up work; after the edit update nothing changes on screen.
     */
    @Override
    protected void postExecute(final int procId) {
        switch (procId) {
            case UPDATE_COMPE_STATUS_PLAY:
                try {
                    //購入完了ダイアログ作成
                    if (StringUtil.isLong(mPayloadContents)) {
                        // Deletes the ID stored at purchase time, so the next press of the start
                        // button goes back through billing. A non-numeric payload skips the
                        // delete.
                        preference.deleteCompeId(Long.parseLong(mPayloadContents));
                    }
                    // The dialog is built lazily by onCreateDialog through
                    // createPurchaseCompleteDialog, and its OK button removes it again so the next
                    // showing is rebuilt.
                    showDialog(DIALOG_PURCHASE_COMPLETE_ID);
                } catch (final Exception e) {
                    for (final StackTraceElement ste : e.getStackTrace()) {
                        Log.e("onCreate", ste.toString());
                    }
                    showErrorDialog(SYSTEM_ERROR_MESSAGE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * コントロールの表示制御.
     */
    private void setupView() {

        /*******************************
         * 項目の初期化
         *******************************/
        // コンペ開始ボタン
        btnCompePlay = (Button) findViewById(R.id.btnCompePlay);
        btnCompePlay.setOnClickListener(this);
        // Format "%1$,3d" groups thousands and pads to at least three characters. For example 1200
        // gives "1,200" and 50 gives " 50", so the label reads "使用料金 ￥1,200".
        btnCompePlay.setText("使用料金 ￥" + String.format("%1$,3d", entBillingInfo.Price));

        // ダイアログを閉じるボタン
        btnCloseDialog = (Button) findViewById(R.id.btnCloseDialog);
        btnCloseDialog.setOnClickListener(this);

        lblComment01 = (TextView) findViewById(R.id.lblComment01);
        // The label text comes straight from the billing info passed by the previous screen.
        lblComment01.setText(entBillingInfo.Message);


        // URLリンク
        MovementMethod mMethod = LinkMovementMethod.getInstance();
        // リンク付きテキストを表示する準備
        /*******************************/
        String strhtmlLink01 = "<a href=\"http://www.google.com/\">"
                + getResources().getString(R.string.g110_dlg_play_start_cmt02)
                + "</a>";
        // The anchor text comes from a string resource and the link target is fixed in code.
        final CharSequence chrLink01 = Html.fromHtml(strhtmlLink01);
        lblLink01 = (TextView) findViewById(R.id.lblLink01);
        lblLink01.setText(chrLink01);
        // Without a LinkMovementMethod the link would render but not respond to taps; the same
        // instance is shared with the second label.
        lblLink01.setMovementMethod(mMethod);
        /*******************************/
        String strhtmlLink02 = "<a href=\"http://www.yahoo.co.jp/\">"
                + getResources().getString(R.string.g110_dlg_play_start_cmt03)
                + "</a>";
        final CharSequence chrLink02 = Html.fromHtml(strhtmlLink02);
        lblLink02 = (TextView) findViewById(R.id.lblLink02);
        lblLink02.setText(chrLink02);
        lblLink02.setMovementMethod(mMethod);
        /*******************************/


    }

    //---BILLING---//
    /*インアプリ課金サービスに接続 */
    private IInAppBillingService mService;
    /**
     * Assigns mService when the bind completes and clears it on disconnect. onClick and
     * onActivityResult call through mService without checking for null.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // Starts at OK, so a RemoteException from the check leaves response at 0 and no
            // warning dialog appears.
            int response = 0;
            try {
                // Asks the service whether API version 3 supports the "inapp" type for this
                // package.
                response = mService.isBillingSupported(3, getPackageName(), "inapp");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // インアプリ課金非対応の場合
            if (response != BILLING_RESPONSE_RESULT_OK) {
                showDialog(DIALOG_INAPP_NOT_SUPPORTED_ID);
            }
        }
    };

    /**
     * コンペ情報更新（確定版）.
     *
     * @throws Exception
     */
    private void updateCompeInfo(final int compeStatus) throws Exception {
        // The request body is the JSON from getCompeBaseInfo as a string; the server's reply is
        // not read, so only an exception signals failure, and it is rethrown to inBackground.
        try {
            /************************************************
             * パラメータやステータスを元にコンペを更新
             ************************************************/
            // サーバAPIの実行結果(JSON）
            WebDao.postJsonData("https://api.golf-compe.example/service/set/tourney.php", getCompeBaseInfo(compeStatus).toString());

        } catch (final Exception e) {
            throw e;
        }
    }

    /**
     * JSONの基礎を取得する.
     *
     * @return JSONの基礎場合
     * @throws Exception
     */
    private JSONObject getCompeBaseInfo(final int compeStatus) throws Exception {
        // Builds the status payload: uid from preferences, fixed "lng" and "api" values, "tid" as
        // the competition ID string in mPayloadContents, and "sts" as the status. For example a
        // cancel gives "tid":"42" and "sts":-1.
        final JSONObject objRes = new JSONObject();

        try {
            // uid
            objRes.put("uid", preference.getUID());
            // 言語情報
            objRes.put("lng", "ja");
            // api
            objRes.put("api", 1);
            //コンペID
            objRes.put("tid", mPayloadContents);
            //コンペステータス
            objRes.put("sts", compeStatus);
        } catch (final Exception e) {
            throw e;
        }

        return objRes;
    }

    //エラーダイアログ
    private Dialog createDialog(int titleId, int messageId) {
        // The help URL resource may contain %lang% and %region% placeholders, which are filled
        // from the device locale before parsing.
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });

        // OK only dismisses the dialog, and "learn more" opens the help URI in a viewer;
        // setCancelable(false) stops the back key from dismissing it.
        return builder.create();
    }

    /**
     * 購入完了ダイアログ作成.
     *
     * @return 購入完了ダイアログ.
     * @throws Exception　例外
     */
    private Dialog createPurchaseCompleteDialog() throws Exception {
        // The message reads the competition name from the GolconBean passed in, so a missing bean
        // makes this throw, and callers catch and log that.
        final AlertDialog.Builder dlg;

        try {
            dlg = new AlertDialog.Builder(this);

            // 表示メッセージ
            dlg.setTitle("購入完了");
            dlg.setMessage("[" + entGolconBean.entCompeInfoBean.CompeName + "]の決済が完了しました。");
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent intent = new Intent(PlayStartActivity.this, ShowConfirmCompeInfoActivity.class);
                        intent.putExtra("entGolconBean", entGolconBean);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        for (final StackTraceElement ste : e.getStackTrace()) {
                            Log.e("onClick", ste.toString());
                        }
                        showErrorDialog(SYSTEM_ERROR_MESSAGE);
                    }
                    // Removes the cached dialog after the OK handler runs, whether or not the
                    // navigation succeeded.
                    removeDialog(DIALOG_PURCHASE_COMPLETE_ID);
                }
            });

        } catch (Exception e) {
            throw e;
        }

        return dlg.create();
    }

    /**
     * Fills the placeholders with the lowercased default locale. For example, with a Japanese
     * locale for Japan, "%lang%" becomes "ja" and "%region%" becomes "jp". A string without either
     * placeholder is returned unchanged.
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    //購入結果を処理する
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the result of the purchase flow started with request code 1001. A cancelled
        // flow (not RESULT_OK) or a non-OK response code returns without any change.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // A missing RESPONSE_CODE defaults to 0 and is therefore treated as success.
                int response = data.getIntExtra("RESPONSE_CODE", 0);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return;
                } else {
                    // The purchase data is a JSON string; malformed or missing data leads to a
                    // JSONException and the error dialog.
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    try {
                        JSONObject purchaseJsonObject = new JSONObject(purchaseData);
                        // 購入アイテムのIDを取得
                        String sku = purchaseJsonObject.getString("productId");
                        // Proceeds only when the purchased SKU matches this screen's product; any
                        // other SKU is ignored without a message.
                        if (sku.equals(entBillingInfo.ProductId)) {
                        /*
                          購入したコンペIDを保存
                         */
                            mPayloadContents = String.valueOf(entGolconBean.entCompeInfoBean.CompeId);
                            // Records the paid competition before the server update, so a failed
                            // update can be retried from onClick without charging again.
                            preference.putCompeId(Long.parseLong(mPayloadContents));
                            //購入トークンを取得して消費
                            String purchaseToken =
                                    purchaseJsonObject.optString("token",
                                            purchaseJsonObject.optString("purchaseToken"));
                            // Consuming the purchase lets the same product be bought again for
                            // another competition; a RemoteException here skips the status update
                            // and ends in the outer catch.
                            mService.consumePurchase(3, getPackageName(), purchaseToken);
                            try {
                                // The returned dialog is discarded, but an exception while
                                // building it, for example with no competition name, skips the
                                // status update and shows the error dialog. The visible dialog
                                // comes later from postExecute.
                                createPurchaseCompleteDialog();
                                // コンペのプレイ開始状態（ステータス：2） を更新
                            loadingAsyncTask = new LoadingAsyncTask();
                            // Posts status 2 (play); on completion postExecute deletes the stored
                            // ID and shows the completion dialog.
                            loadingAsyncTask.execute(UPDATE_COMPE_STATUS_PLAY);
                            } catch (final Exception e) {
                                for (final StackTraceElement ste : e.getStackTrace()) {
                                    Log.e("onCreateDialog", ste.toString());
                                }
                                showErrorDialog(SYSTEM_ERROR_MESSAGE);
                            }
                        }
                    }  catch (JSONException e) {
                        e.printStackTrace();
                        showErrorDialog(SYSTEM_ERROR_MESSAGE);
                    }  catch (final Exception e) {
                        for (final StackTraceElement ste : e.getStackTrace()) {
                            Log.e("onCreateDialog", ste.toString());
                        }
                        showErrorDialog(SYSTEM_ERROR_MESSAGE);
                    }

                }
            }
        }
    }

    //---END_BILLING---//

}
