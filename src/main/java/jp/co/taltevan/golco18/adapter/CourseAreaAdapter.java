/*
 * Fills a list of areas and prefectures, one row per CourseInfoBean. The area name label is hidden
 * when that bean has no area name, and the prefecture name is always shown.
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

import jp.co.taltevan.golco18.activity.R;
import jp.co.taltevan.golco18.bean.CourseInfoBean;
import jp.co.taltevan.golco18.util.StringUtil;

public class CourseAreaAdapter extends ArrayAdapter<CourseInfoBean> {

	protected ArrayList<CourseInfoBean> items;
	protected LayoutInflater inflater;

	/**
	 * コンストラクタ
	 * @param context
	 * @param resourceId
	 * @param items
	 */
	public CourseAreaAdapter(Context context, int resourceId,
			ArrayList<CourseInfoBean> items) {
		super(context, resourceId, items);

		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		try {
			if (view == null) {
				// A recycled row is kept, so its label visibility is set again on every call
				// below.
				view = inflater.inflate(R.layout.row_search_area, null);
			}

			if (items != null) {

				CourseInfoBean content = items.get(position);

				TextView lblAreaName = (TextView) view.findViewById(R.id.lblAreaName);
				// Visibility is set in both branches, so a reused row that hid its area label
				// shows it again when the next item has a name.
				if (StringUtil.isEmpty(content.strAreaName))
					lblAreaName.setVisibility(View.GONE);
				else {
					lblAreaName.setVisibility(View.VISIBLE);
					lblAreaName.setText(content.strAreaName);
				}

				TextView lblPrefectureName = (TextView) view.findViewById(R.id.lblPrefectureName);
				lblPrefectureName.setText(content.strPrefectureName);
			}

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("getView", element.toString());
			}
		}

		return view;
	}
}
