/*
 * Lists members with their participation IDs, grouped under a header, and gives each row a button
 * that opens a mail chooser to send that member's ID. The subject and body both use the
 * competition passed to the constructor as subItem, so it must be non-null; the body comes from
 * createMailText. Any exception while binding a row is logged line by line from its stack trace,
 * and the view is returned as far as it was bound.
 */
package jp.co.taltevan.golco18.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.co.taltevan.golco18.activity.R;
import jp.co.taltevan.golco18.bean.CompeInfoBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;

public class IdListAdapter extends ArrayAdapter<MemberInfoBean> {
	protected ArrayList<MemberInfoBean> items;
	protected LayoutInflater inflater;
	protected CompeInfoBean subItem;
	/**
	 * Kept so the row button can start the mail chooser.
	 */
	Context ct;

	public IdListAdapter(Context context, int resourceId,
		ArrayList<MemberInfoBean> items, CompeInfoBean subItem) {
		super(context, resourceId, items);
		this.items = items;
		this.inflater =
			(LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.subItem = subItem;
		this.ct = context;
	}

	/**
	 * Every row reports itself enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		try {
			if (view == null) {
				view = inflater.inflate(R.layout.row_id_list, null);
			}

			if (items != null) {
				final MemberInfoBean content = items.get(position);
				TextView lblGroupTitle =
					(TextView) view.findViewById(R.id.lblGroupTitle);
				TextView lblIdNumber =
					(TextView) view.findViewById(R.id.lblIdNumber);

				LinearLayout linGroupHeader =
					(LinearLayout) view.findViewById(R.id.linGroupHeader);
				// The header with the group title and the member's ID is shown only for a
				// non-empty title; both branches set visibility so a recycled row does not keep
				// the previous member's header.
				if (content.GroupTitle != null
					&& content.GroupTitle.length() > 0) {
					// グループ表示が必要
					linGroupHeader.setVisibility(View.VISIBLE);
					lblGroupTitle.setText(content.GroupTitle);
					lblIdNumber.setText(content.Id);
				} else {
					// グループ表示不要
					linGroupHeader.setVisibility(View.GONE);
				}

				TextView lblMemberName =
					(TextView) view.findViewById(R.id.lblMemberName);
				lblMemberName.setText(content.MemberName);

				Button btnSendMail =
					(Button) view.findViewById(R.id.btnSendMail);
				// Rebound on every call so the listener captures the member now in this row.
				btnSendMail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						String strMailText = createMailText(content);

						Intent intent = new Intent();
						// ACTION_SENDTO with a bare mailto: URI lets only mail apps answer, and
						// the chooser lists them under the given title.
						intent.setAction(Intent.ACTION_SENDTO);
						intent.setData(android.net.Uri.parse("mailto:"));
						// メールのタイトルを設定
						intent
							.putExtra(
								Intent.EXTRA_SUBJECT,
								"【ゴルコン18】"
									+ subItem.CompeName
									+ " 参加用IDのお知らせ");
						// 本文の設定
						intent.putExtra(Intent.EXTRA_TEXT, strMailText);

						ct.startActivity(Intent.createChooser(intent, "メーラー選択"));
					}
				});
			}
		} catch (Exception e) {
			// エラーの場合
			StackTraceElement[] elems = e.getStackTrace();
			for (StackTraceElement elem : elems) {
				Log.e("getView", elem.toString());
			}
		}
		return view;
	}

	private String createMailText(MemberInfoBean mib) {
		StringBuffer strbText = new StringBuffer(); // 文字が生成される
		// M and d are not padded, so the third month and fifth day print as 3 and 5, unlike the
		// padded birth date format used for the member list.
		SimpleDateFormat sdfEventDate = new SimpleDateFormat("yyyy年M月d日");

		// A missing event date leaves the date line with its label only.
		String strEventDate = "";
		if (subItem.EventDate != null) {
			strEventDate = sdfEventDate.format(subItem.EventDate);
		}
		// コンペ名
		strbText.append(subItem.CompeName + "  参加用IDのお知らせ" + "\n");
		strbText.append("\n");
		// 参加IDを通知
		strbText.append("\n");
		strbText.append("参加用ID: " + "\n");
		strbText.append("\n");
		// The ID sits alone between blank lines so it can be copied as one line into the join
		// screen's input field, as the instructions below suggest.
		strbText.append(mib.Id + "\n");
		strbText.append("\n");
		strbText.append("\n");
		// 開催日・コース名
		strbText.append("開催日: " + strEventDate + "\n");
		strbText.append("コース: " + subItem.CourseName + "\n");
		strbText.append("\n");
		// 簡単な参加用IDの使い方
		strbText.append("●参加用IDの使い方" + "\n");
		strbText.append("ゴルコン18を起動して" + "\n");
		strbText.append("「コンペに参加」ボタンをタップしてください。" + "\n");
		strbText.append("入力欄に参加用IDを入力して" + "\n");
		strbText.append("「参加する」ボタンをタップしてください。" + "\n");
		strbText.append("※コピー＆ペーストを利用すると便利です。" + "\n");
		strbText.append("\n");
		strbText.append("\n");
		// シグネチャ（アプリの紹介・リンク先）
		strbText.append("--------------------" + "\n");
		strbText.append("リアルに楽しい" + "\n");
		strbText.append("ゴルフコンペ★リーダーボード" + "\n");
		strbText.append("ゴルコン18" + "\n");
		strbText.append("--------------------" + "\n");
		strbText.append("アプリはこちらから" + "\n");
		strbText.append("http://app.example/" + "\n");
		strbText.append("--------------------" + "\n");
		strbText.append("\n");
		return strbText.toString();
	}

}
