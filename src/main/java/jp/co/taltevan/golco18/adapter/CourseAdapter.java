/*
 * Fills a list of courses, one row per CourseInfoBean, showing only the course name.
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

public class CourseAdapter extends ArrayAdapter<CourseInfoBean> {

	protected ArrayList<CourseInfoBean> items;
	protected LayoutInflater inflater;

	/**
	 * コンストラクタ
	 * @param context
	 * @param resourceId
	 * @param items
	 */
	public CourseAdapter(Context context, int resourceId,
			ArrayList<CourseInfoBean> items) {
		super(context, resourceId, items);

		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		try {
			// A recycled row is kept and only its name label is rewritten.
			if (view == null) {
				view = inflater.inflate(R.layout.row_course, null);
			}

			// With a null list the row is returned unfilled.
			if (items != null) {

				CourseInfoBean content = items.get(position);
				TextView lblCourseName = (TextView) view.findViewById(R.id.lblCourseName);
				lblCourseName.setText(content.CourseName);
			}

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("getView", element.toString());
			}
		}

		return view;
	}
}
