/*
 * Edits the free-text comment for one player's score and hands it back to the calling screen.
 * onCreate fills the text box from the comment passed in, using the working copy in
 * EntryScoreInfoBean if it has one and the MemberScoreBean comment otherwise. It then lays out
 * preset comment buttons from a string array. In onClick, a preset button appends its text to the
 * box. The header button stores the trimmed text into EntryScoreInfoBean, returns that bean as the
 * result and closes the screen.
 */
package jp.co.taltevan.golco18.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.co.taltevan.golco18.bean.EntryScoreInfoBean;
import jp.co.taltevan.golco18.bean.MemberScoreBean;

public class EntryCommentActivity extends AbstractActivity implements View.OnClickListener
{
	/**
	 * Buttons per table row. addCommentButtons maps column 0 to btnComment1, column 1 to
	 * btnComment2 and any higher column to btnComment3, so the row layout must hold those three
	 * ids.
	 */
	static private final int COMMENT_BUTTON_COLUMNS = 3;

	/** ユーザーがスコア登録時に入力したコメント用テキストボックス */
	private EditText mTxtComment;
	/** プレイヤーのスコア情報 */
	private MemberScoreBean mMemberScore;
	/** プレイヤーのホール毎のスコア群 */
	private EntryScoreInfoBean mEntryScoreInfo;

	/** アクティビティ生成時に呼び出されるイベント */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_entry_comment);

		// 呼び出し元画面より受け取ったMemberScoreBeanのオブジェクトを取得
		Bundle extras = getIntent().getExtras();
		// With no extras, empty beans are created so the later reads of their comment fields have
		// an object to read from.
		if(extras == null)
		{
			mMemberScore = new MemberScoreBean();
			mEntryScoreInfo = new EntryScoreInfoBean();
		}
		else
		{
			mMemberScore = (MemberScoreBean)extras.getSerializable("MemberScoreBean");
			mEntryScoreInfo = (EntryScoreInfoBean)extras.getSerializable("EntryScoreInfoBean");
		}

		// 画面のタイトルを設定
		TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
		lblTitle.setText(R.string.g160_title);

		// ヘッダーの「完了」ボタンを設定
		Button btnHeader = (Button)findViewById(R.id.btnHeader);
		btnHeader.setText(R.string.g160_btn_header);
		btnHeader.setTextColor(getResources().getColor(R.color.ft_basic_white));
		btnHeader.setOnClickListener(this);

		// コメント用のテキストボックスのオブジェクトを取得
		mTxtComment = (EditText) findViewById(R.id.txtComment);
		// Enterキーの時はキーボードを非表示 (the soft keyboard's action key comes with no event)
		mTxtComment.setOnEditorActionListener(
			new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					// A soft-keyboard action arrives with a null event, and a hardware Enter
					// arrives with KEYCODE_ENTER. Either one hides the keyboard and returns true
					// to consume the action.
					if(event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					{
						InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					    handled = true;
					}
					return handled;
				}
			}
		);
		// 呼び出し元画面より受け取ったコメントデータ一時保存用のコメント情報を設定
		if(mEntryScoreInfo.comment == null)
		{
			mTxtComment.setText(mMemberScore.comment);
		}
		else
		{
			mTxtComment.setText(mEntryScoreInfo.comment);
		}

		Resources res = getResources();
		String[] arrCommnets = res.getStringArray(R.array.g160_comments);
		addCommentButtons(arrCommnets);
	}

	/**
	 * コメント選択ボタンを追加
	 * @param arrCommnets コメント一覧
	 */
	private void addCommentButtons(String[] arrCommnets)
	{
		TableLayout table = (TableLayout)findViewById(R.id.table);
		int nCols = EntryCommentActivity.COMMENT_BUTTON_COLUMNS;
		// nCol starts equal to nCols so the first pass inflates the first row. For example, 7
		// comments give rows of 3, 3 and 1, leaving nCol at 1 after the loop. With an empty array
		// no row is made and nCol stays at 3, so the tail block is skipped.
		int nCol = nCols;
		TableRow row = null;
		table.removeAllViews();
		for( String strComment : arrCommnets)
		{
			if (nCol == nCols)
			{
				row = (TableRow)LayoutInflater.from(this).inflate(R.layout.tablerow_comment_list, null);
				table.addView(row);
				nCol = 0;
			}

			Button comment_button;
			if (nCol == 0)
			{
				comment_button = (Button)row.findViewById(R.id.btnComment1);
			}
			else if ( nCol == 1)
			{
				comment_button = (Button)row.findViewById(R.id.btnComment2);
			}
			else
			{
				comment_button = (Button)row.findViewById(R.id.btnComment3);
			}

			comment_button.setText(strComment);
			comment_button.setOnClickListener(this);
			nCol++;
		}

		// Unused cells in the last row are made INVISIBLE rather than GONE, so they keep their
		// width and the visible buttons stay aligned with the columns above.
		if(nCol < nCols )
		{
			while(nCol < nCols)
			{
				Button comment_button;
				if (nCol == 0)
				{
					comment_button = (Button)row.findViewById(R.id.btnComment1);
				}
				else if ( nCol == 1)
				{
					comment_button = (Button)row.findViewById(R.id.btnComment2);
				}
				else
				{
					comment_button = (Button)row.findViewById(R.id.btnComment3);
				}
				comment_button.setVisibility(Button.INVISIBLE);
				nCol++;
			}
		}
	}


	/** キーボードが押された時に呼ばれるイベントのオーバーライドメソッド */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		try
		{
			// 戻るボタンが押された時は処理なし
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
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
		// The Back key is not consumed, so it gets the default handling from the superclass.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * ユーザーが直接押したボタンの場合のイベント<br>
	 * 完了ボタンが押された時は、コメントを保持して、呼出元の画面に遷移<br>
	 * コメント選択ボタンが押された時は、コメントの入力エリアに追加<br>
	 * @param v ユーザーが操作したボタン
	 */
	public void onClick(View v)
	{
		if (v.getId() == R.id.btnHeader) {
			// 完了ボタンが押された時
			// コメントを取得して、呼出元の画面に遷移

			String strComment = mTxtComment.getText().toString().trim();

			// When the trimmed text is empty, the comment is set to "" only if there is something
			// to clear: either a working copy exists or the member had a non-empty comment.
			// Otherwise it stays null, which onCreate reads as "show the member comment".
			if(strComment.length() < 1){

				if(mEntryScoreInfo.comment == null){
					if(mMemberScore.comment != null && mMemberScore.comment.length() > 0) mEntryScoreInfo.comment = "";
				}else{
					mEntryScoreInfo.comment = "";
				}
			}
			else if(!strComment.equals(mEntryScoreInfo.comment))
			{
				mEntryScoreInfo.comment = strComment;
			}

			// The result code is 160 rather than RESULT_OK, and it is sent back whether or not the
			// comment changed.
			Intent intent = new Intent();
			intent.putExtra("EntryScoreInfoBean", mEntryScoreInfo);
			setResult(160 , intent);

			finish();
			return;
		}
		else
		{
			// ユーザー入力欄に、コメントを追加
			StringBuilder sb = new StringBuilder(mTxtComment.getText().toString());
			Button comment_button = (Button)v;
			// The preset text is appended with no separator, so "Nice" plus "Good shot" becomes
			// "NiceGood shot". The cursor is then moved to the end.
			sb.append(comment_button.getText());
			String str = sb.toString();
			mTxtComment.setText(str);
			mTxtComment.setSelection(str.length());
		}
	}
}
