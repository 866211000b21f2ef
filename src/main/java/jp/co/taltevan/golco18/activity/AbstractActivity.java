/*
 * Gives an Activity two managed dialogs and a background task that drives them. Id 98 is a spinner
 * that cannot be cancelled, and id 99 is an error alert with one OK button that shows strMessage.
 * LoadingAsyncTask shows 98 and runs the preExecute hook on the UI thread, then runs inBackground
 * on a worker thread. Afterwards it either shows 99 with its error text or calls postExecute, and
 * it closes 98 in both cases. strMessage is kept in the saved state under "Message".
 */
package jp.co.taltevan.golco18.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.util.StringUtil;

/**
 * Work runs by creating a LoadingAsyncTask and executing it with one mode value; nothing in this
 * class assigns the loadingAsyncTask field.
 */
public class AbstractActivity extends Activity {

    // スレッド
    protected LoadingAsyncTask loadingAsyncTask;

    //スレッド内ダイアログ描画時のメッセージ文字列
    protected String strMessage = "";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        try {
            // Keeps the last error text, so it is still there after the activity is recreated.
            savedInstanceState.putString("Message", strMessage);
        } catch (Exception e) {
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e("onSaveInstanceState", el.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try {
            // Brings back the text stored by onSaveInstanceState, so a later build of dialog 99
            // reads the same message.
            strMessage = savedInstanceState.getString("Message");
        } catch (Exception e) {
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e("onRestoreInstanceState", el.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
    }
    /**
     * 各Activityでのダイアログ操作
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        // Any id other than 98 or 99, or a builder that throws, leaves this null; the exception is
        // only logged.
        Dialog dialog = null;

        switch (id) {
        case 98:
            try {
                dialog = createLoadingDialog();
            } catch (Exception e) {
                for (StackTraceElement el : e.getStackTrace()) {
                    Log.e("onCreateDialog", el.toString());
                }
            }

            break;
        case 99:
            try {
                dialog = createErrorDialog();
            } catch (Exception e) {
                for (StackTraceElement el : e.getStackTrace()) {
                    Log.e("onCreateDialog", el.toString());
                }
            }
            break;

        }

        return dialog;
    }

    /**
     * エラーダイアログ（OKのみ）
     *
     * @return エラーダイアログ
     */
    protected Dialog createErrorDialog() {

        AlertDialog.Builder dlg = null;

        try {
            dlg = new AlertDialog.Builder(this);
            dlg.setTitle("エラー");
            dlg.setMessage(strMessage);
            dlg.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Removing rather than dismissing drops the cached dialog, so the next
                    // showDialog(99) goes through onCreateDialog again and picks up the current
                    // strMessage.
                    removeDialog(99);
                }
            });
        } catch (Exception e) {
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e("createErrorDialog", el.toString());
            }
        }

        return dlg.create();
    }

    /**
     * ローディングダイアログ
     *
     * @return ローディングダイアログ
     */
    protected Dialog createLoadingDialog() {

        ProgressDialog dlg = null;

        try {
            dlg = new ProgressDialog(this);
            // プログレススタイル
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setMessage("しばらくお待ちください...");
            // Back cannot close the spinner; it goes away only through dismissDialog(98) at the
            // end of LoadingAsyncTask.
            dlg.setCancelable(false);
        } catch (Exception e) {
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e("createErrorDialog", el.toString());
            }
        }

        return dlg;
    }

    /**
     * エラーダイアログ呼び出し
     *
     * @param strMsg 表示するメッセージ
     */
    protected void showErrorDialog(String strMsg) {

        try {
            // Must be set before showDialog(99), because createErrorDialog reads it when the
            // dialog is built; one closed with Back is removed first so that it is built again.
            strMessage = strMsg;
            removeDialog(99);
            showDialog(99);
        } catch (Exception e) {
            for (StackTraceElement el : e.getStackTrace()) {
                Log.e("showErrorDialog", el.toString());
            }
        }
    }

    /**
     * ローディングダイアログ表示中に処理を行う非同期タスク
     */
    protected class LoadingAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Set on the worker thread when inBackground throws. Inside the task this name hides the
         * activity's strMessage; showErrorDialog copies it across.
         */
        public String strMessage = "";

        @Override
        protected void onPreExecute() {
            // ダイアログの表示
            showDialog(98);

            // Runs on the UI thread once the spinner is up and before doInBackground starts.
            preExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            int nMode = -1;

            try {
                // With no argument the hook is skipped and -1 comes back, so postExecute(-1) runs
                // unless an error was recorded.
                if (params.length == 0) {
                    return nMode;
                }

                // Only the first argument counts: execute(3, 5) runs inBackground(3) and later
                // postExecute(3).
                nMode = params[0];

                // 戻り値は使わず、引数をそのまま返す
                inBackground(nMode);
            } catch (ServerApiException sae) {
                for (StackTraceElement el : sae.getStackTrace()) {
                    Log.e("onResume", el.toString());
                }
                // A server error shows its own message; any other exception gets the generic
                // system error text below.
                strMessage = sae.getMessage();
            } catch (Exception e) {
                for (StackTraceElement el : e.getStackTrace()) {
                    Log.e("onCreate", el.toString());
                }
                strMessage = "システムエラーが起きました。";
            }

            return nMode;
        }

        @Override
        protected void onPostExecute(Integer result) {

            try {
            	if(!StringUtil.isEmpty(strMessage)){
            		// エラーダイアログ
	                showErrorDialog(strMessage);
	                // Returning here still runs the finally block, so the spinner also closes on
	                // the error path, and postExecute is skipped.
	                return;
            	}

                // If postExecute throws, the exception is logged and replaced by the generic error
                // dialog.
                postExecute(result);
            } catch (Exception e) {
                for (StackTraceElement el : e.getStackTrace()) {
                    Log.e("onCreate", el.toString());
                }

                showErrorDialog("システムエラーが起きました。");
            } finally {
                // ローディングダイアログを閉じる
                showDialog(98);
                // The showDialog(98) just before makes sure id 98 has been shown in this activity,
                // because dismissDialog throws for an id that never was; together they leave the
                // spinner closed.
                dismissDialog(98);
            }

        }
    }

    /**
     * 事前処理（メイン処理前）
     */
    protected void preExecute() {
	}

    /**
     * メイン処理
     * @param mode 処理モード
     * @return 処理モード
     */
    protected Integer inBackground(int mode) throws Exception {
        //各Activity毎のオーバーライド用メソッド、基底クラスでは、
        //引数をそのまま返しているだけ。
		return mode;
	}

    /**
     * 事後処理（メイン処理後）
     */
    protected void postExecute(int result) {
	}
}
