/*
 * Lists members with group heading, name, birth date and handicap, one row per item. The single
 * isEnabledFlag from the constructor makes every row clickable or none, and picks a background
 * with an arrow for the clickable case. An exception while binding is logged from its stack trace,
 * and the partly bound view is returned.
 */
package jp.co.taltevan.golco18.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.co.taltevan.golco18.activity.R;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.util.StringUtil;

public class MemberListAdapter extends ArrayAdapter<MemberInfoBean> {
	protected ArrayList<MemberInfoBean> items;
	protected LayoutInflater inflater;
	private boolean isEnabledFlag;

	public MemberListAdapter(Context context, int resourceId,
		ArrayList<MemberInfoBean> items, boolean isEnabledFlag) {
		super(context, resourceId, items);
		this.items = items;
		this.inflater =
			(LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isEnabledFlag = isEnabledFlag;
	}

	/**
	 * Applies to all positions alike, so the list is either wholly clickable or not at all.
	 */
	@Override
	public boolean isEnabled(int position) {
		return isEnabledFlag;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		try {
			if (view == null) {
				view = inflater.inflate(R.layout.row_member_list, null);
			}

			if (items != null) {
				final MemberInfoBean content = items.get(position);
				LinearLayout linMember =
					(LinearLayout) view.findViewById(R.id.linMember);
				if (isEnabledFlag) {
					linMember.setBackgroundResource(R.drawable.bg_list2_arrow);
				} else {
					// クリック可能でない場合は通常の背景表示
					linMember.setBackgroundResource(R.drawable.bg_list2);
				}

				TextView lblGroupTitle =
					(TextView) view.findViewById(R.id.lblGroupTitle);
				// Visibility is set in both branches so a recycled row drops a previous member's
				// heading.
				if (content.GroupTitle != null
					&& content.GroupTitle.length() > 0) {
					// グループ表示が必要
					lblGroupTitle.setVisibility(View.VISIBLE);
					lblGroupTitle.setText(content.GroupTitle);
				} else {
					// グループ表示不要
					lblGroupTitle.setVisibility(View.GONE);
				}

				TextView lblMemberName =
					(TextView) view.findViewById(R.id.lblMemberName);
				lblMemberName.setText(content.MemberName);

				TextView lblBirthDate =
					(TextView) view.findViewById(R.id.lblBirthDay);
				// MM and dd are zero-padded; a null birth date clears the label so a recycled row
				// shows nothing.
				SimpleDateFormat sdfBirthDate =
					new SimpleDateFormat("yyyy年MM月dd日");
				if (content.BirthDay != null) {
					String strBirthDate = sdfBirthDate.format(content.BirthDay);
					lblBirthDate.setText(strBirthDate);
				} else {
					lblBirthDate.setText("");
				}
				TextView lblHandiCap =
					(TextView) view.findViewById(R.id.lblHandiCap);
				// The text is the fixed prefix followed by whatever StringUtil.handicap returns
				// for the value.
				String strHandiCap = "HDCP:" + StringUtil.handicap(content.HandiCap);
				lblHandiCap.setText(strHandiCap);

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

}
