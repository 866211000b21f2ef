/*
 * Fills the competition list, one row per CompeInfoBean. Each row shows the event date, name and
 * entry count. CompeStatus chooses a shared text colour and a pair of status icons for the row.
 */
package jp.co.taltevan.golco18.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.co.taltevan.golco18.activity.R;
import jp.co.taltevan.golco18.bean.CompeInfoBean;

public class CompeListAdapter extends ArrayAdapter<CompeInfoBean> {

	protected ArrayList<CompeInfoBean> items;
	protected LayoutInflater inflater;

	/**
	 * コンストラクタ
	 * @param context
	 * @param resourceId
	 * @param items
	 */
	public CompeListAdapter(Context context, int resourceId,
			ArrayList<CompeInfoBean> items) {
		super(context, resourceId, items);

		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		try {
			// Recycled rows are reused as given, so every label and icon below is set again on
			// each call.
			if (view == null) {
				view = inflater.inflate(R.layout.row_compe_list, null);
			}

			if (items != null) {

				CompeInfoBean content = items.get(position);
				// 開催日
				TextView lblEventDate = (TextView) view.findViewById(R.id.lblEventDate);
				// Formats the date as year, month and day with Japanese unit characters and
				// zero-padded month and day.
				SimpleDateFormat sdfEventDate = new SimpleDateFormat("yyyy年MM月dd日");
				String strEventDate = sdfEventDate.format(content.EventDate);
				lblEventDate.setText(strEventDate);
				// コンペ名
				TextView lblCompeName = (TextView) view.findViewById(R.id.lblCompeName);
				lblCompeName.setText(content.CompeName);
				// 参加人数
				TextView lblEntryCount = (TextView) view.findViewById(R.id.lblEntryCount);
				// The count is followed by 人, so 12 entries show as 12人.
				String strEntryCount = String.valueOf(content.EntryCount) + "人";
				lblEntryCount.setText(strEntryCount);

				ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
				ImageView imgStatusMember = (ImageView) view.findViewById(R.id.imgStatusMember);
				// ステータスごとに色/アイコン付け替え
				int intTextColor = this.getContext().getResources().getColor(R.color.ft_compestatus_end);
				int intStatus = R.drawable.icon_end;
				int intStatusMember = R.drawable.icon_end_member;
				switch (content.CompeStatus) {
				case 1:
					// 準備中
					intTextColor = this.getContext().getResources().getColor(R.color.ft_compestatus_preparation);
					intStatus = R.drawable.icon_preparation;
					intStatusMember = R.drawable.icon_preparation_member;
					break;
				case 2:
					// プレイ中
					intTextColor = this.getContext().getResources().getColor(R.color.ft_compestatus_play);
					intStatus = R.drawable.icon_play;
					intStatusMember = R.drawable.icon_play_member;
					break;
				case 3:
					// 終了
					intTextColor = this.getContext().getResources().getColor(R.color.ft_compestatus_end);
					intStatus = R.drawable.icon_end;
					intStatusMember = R.drawable.icon_end_member;
					break;
				}
				// フォントカラー
				lblEventDate.setTextColor(intTextColor);
				lblCompeName.setTextColor(intTextColor);
				lblEntryCount.setTextColor(intTextColor);
				// アイコン
				imgStatus.setImageResource(intStatus);
				imgStatusMember.setImageResource(intStatusMember);

			}

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("getView", element.toString());
			}
		}

		return view;
	}
}
