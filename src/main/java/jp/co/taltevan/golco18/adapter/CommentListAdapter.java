/*
 * Fills the comment list, one row per CommentBean, as a chat-style view. getView looks up the
 * comment's author in the GolconBean member map. It picks a right-hand layout for the logged-in
 * user's own group and a left-hand layout for others, then fills group, name, hole, time and text.
 * getTimeText turns the comment time into a relative label measured from the moment the adapter
 * was built.
 */
package jp.co.taltevan.golco18.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import jp.co.taltevan.golco18.activity.R;
import jp.co.taltevan.golco18.bean.CommentBean;
import jp.co.taltevan.golco18.bean.CompeInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.GroupInfoBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.key.ConstKey;
import jp.co.taltevan.golco18.util.DateUtil;

public class CommentListAdapter extends ArrayAdapter<CommentBean> {

	protected ArrayList<CommentBean> items;
	protected LayoutInflater inflater;
	/**
	 * Supplies the member map and the competition info that decide each row's side and its group,
	 * name and time labels.
	 */
	protected GolconBean subItem;

	/**
	 * Fixed when the adapter is built, so the relative times do not advance until a new adapter is
	 * made.
	 */
	Date dtNow;

 	/**
	 * コンストラクタ
	 * @param context
	 * @param resourceId
	 * @param items
	 */
	public CommentListAdapter(Context context, int resourceId,
			ArrayList<CommentBean> items, GolconBean subItem) {

		super(context, resourceId, items);

		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// GolconBeanを保持
		this.subItem = subItem;

		// 現在時刻を取得
		dtNow = new Date();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		try {
			if (items != null) {

				CommentBean content = items.get(position);
				// ログインユーザーと違うグループなら左側のrow_comment利用
				boolean blRes = subItem.lhmMemberInfoBean.containsKey(content.CompeMemberId);
				if (blRes) {
					MemberInfoBean mib = subItem.lhmMemberInfoBean.get(content.CompeMemberId);
					CompeInfoBean cib = subItem.entCompeInfoBean;

					// A member counts as the user's own group only when both the group code and
					// the group number match the competition's own values.
					if (cib.OnesGroupCode == mib.GroupCode && cib.OnesGroupNumber == mib.GroupNumber)
						// 自分のグループは右側
						view = inflater.inflate(R.layout.tablerow_comment_list_right, null);
					else
						// 他のグループは左側
						view = inflater.inflate(R.layout.tablerow_comment_list_left, null);

					// グループ
					String strGroupTitle = "";
					// A GroupCode other than IN or OUT leaves the title empty, so the label shows
					// only a space and the number.
					switch (mib.GroupCode) {
					case GroupInfoBean.GROUP_CODE_IN:
						strGroupTitle = ConstKey.GROUP_CODE.In.toString();
						break;
					case GroupInfoBean.GROUP_CODE_OUT:
						strGroupTitle = ConstKey.GROUP_CODE.Out.toString();
						break;
					}
					TextView lblGroup = (TextView) view.findViewById(R.id.lblGroup);
					lblGroup.setText(strGroupTitle + " " + mib.GroupNumber);
					// メンバー名
					TextView lblMemberName = (TextView) view.findViewById(R.id.lblMemberName);
					lblMemberName.setText(mib.MemberName);
					// ホール
					TextView lblHole = (TextView) view.findViewById(R.id.lblHole);
					lblHole.setText(String.valueOf(content.HoleNumber) + "ホール");
					// コメント時刻
					TextView lblTime = (TextView) view.findViewById(R.id.lblTime);
					String strTime = getTimeText(content.CommentDate);
					lblTime.setText(strTime);
					// コメント
					TextView lblComment = (TextView) view.findViewById(R.id.lblComment);
					lblComment.setText(content.Comment);
				} else {
					// A member no longer in the map still gets a row of its own, left blank.
					view = inflater.inflate(R.layout.tablerow_comment_list_left, null);
				}
			}
		}
		catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("getView", element.toString());
			}
		}

		return view;
	}

	/**
	 * 時間表記
	 * @param dtTarget
	 * @return
	 */
	private String getTimeText(Date dtTarget) {
		String strRes = "";

		try {
			// 差分取得
			int diffMS = DateUtil.getDifferenceDateMS(dtNow, dtTarget);
			// Integer division truncates, so 9999 ms gives 9 seconds and the label 数秒前.
			int diffSecond = diffMS / 1000;

			if (diffSecond < 10) {
				// 数秒前
				strRes = "数秒前";
			}
			else if (diffSecond < 60) {
				// 秒前
				diffSecond = (diffSecond / 10) * 10;	// 10秒ずつまとめる
				strRes = String.valueOf(diffSecond) + "秒前";
			}
			else if (diffSecond < 60 * 60) {
				// 分前
				diffSecond = (diffSecond / 60);
				strRes = String.valueOf(diffSecond) + "分前";
			}
			else if (diffSecond < 60 * 60 * 24) {
				// 時間前
				diffSecond = (diffSecond / (60 * 60));
				strRes = String.valueOf(diffSecond) + "時間前";
			}
			else if (diffSecond >= 60 * 60 * 24) {
				// 時刻
				strRes = String.valueOf(dtTarget.getHours()) + ":" + String.format("%02d", dtTarget.getMinutes());
			}
			else
				strRes = "-";
		}
		catch (Exception e) {
			// Any failure leaves the time label empty rather than breaking the row.
			strRes = "";
		}
		return strRes;
	}
}
