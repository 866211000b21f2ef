/*
 * Fills a list of course holes, one row per CourseHoleBean, showing hole number, par and handicap.
 * A flag given at construction decides both whether rows can be selected and whether the arrow
 * icon is shown.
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

import java.util.ArrayList;

import jp.co.taltevan.golco18.activity.R;
import jp.co.taltevan.golco18.bean.CourseHoleBean;

public class CourseHoleAdapter extends ArrayAdapter<CourseHoleBean> {

	protected ArrayList<CourseHoleBean> items;
	protected LayoutInflater inflater;
	/**
	 * Applies to every row alike and does not change after construction.
	 */
	private boolean isEnabledFlag;

	/**
	 * コンストラクタ
	 * @param context
	 * @param resourceId
	 * @param items
	 */
	public CourseHoleAdapter(Context context, int resourceId,
			ArrayList<CourseHoleBean> items, boolean isEnabledFlag) {
		super(context, resourceId, items);

		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.isEnabledFlag = isEnabledFlag;
	}

	@Override
	public boolean isEnabled(int position) {
		// All rows are selectable or none are, whatever their position.
		return isEnabledFlag;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		try {
			if (view == null) {
				view = inflater.inflate(R.layout.row_course_hole, null);
			}

			if (items != null) {

				CourseHoleBean content = items.get(position);
				// ホール番号
				TextView lblCourseNo = (TextView) view.findViewById(R.id.lblCourseNo);
				// The hole number is followed by H, so hole 7 shows as 7H.
				String strCourseNo = String.valueOf(content.HoleNo) + "H";
				lblCourseNo.setText(strCourseNo);
				// パー
				TextView lblCoursePar = (TextView) view.findViewById(R.id.lblCoursePar);
				String strPar = String.valueOf(content.Par);
				lblCoursePar.setText(strPar);
				// ハンディキャップ
				TextView lblCourseHdcp = (TextView) view.findViewById(R.id.lblCourseHdcp);
				String strHdcp = String.valueOf(content.Hdcp);
				lblCourseHdcp.setText(strHdcp);

				// The arrow is only ever made visible here; when the flag is false, a row keeps
				// whatever visibility its inflated or recycled view already had.
				if(isEnabledFlag) {
					ImageView imgArrow = (ImageView) view.findViewById(R.id.imgArrow);
					imgArrow.setVisibility(View.VISIBLE);
				}
			}

		} catch (Exception e) {
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("getView", element.toString());
			}
		}

		return view;
	}
}
