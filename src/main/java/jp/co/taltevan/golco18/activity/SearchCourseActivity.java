/*
 * Shows the golf courses of one prefecture, lets the user filter them by name, and passes the
 * chosen course, or a blank one for a new course, on to the registration screen. Two GolconBean
 * objects travel between screens as intent extras, and this screen writes its choices into the
 * temp bean. onResume fills in missing beans and starts the GET_COURSE task. inBackground fetches
 * the course JSON into threadJson, and postExecute parses it, installs the adapter, restores the
 * scroll offset and applies the search text. afterTextChanged filters the adapter from the full
 * list kept in lstCourseInfoBean.
 */
package jp.co.taltevan.golco18.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.adapter.CourseAdapter;
import jp.co.taltevan.golco18.bean.CourseInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.exception.ServerApiException;
import jp.co.taltevan.golco18.pref.PreferenceManager;
import jp.co.taltevan.golco18.util.ListUtil;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.WebDao;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchCourseActivity extends AbstractListActivity implements View.OnClickListener, TextWatcher {
	
	
	/**
	 * Bean received from the previous screen; an empty course name in it is what makes the
	 * new-course row visible.
	 */
	private GolconBean entGolconBean = null;

	/**
	 * Working copy this screen writes the selected course and search text into before handing it
	 * to the next screen.
	 */
	private GolconBean entGolconBeanTemp = null;
	
	private static PreferenceManager preference;
	
	/**
	 * Full course list from the last load; filtering always starts from this list, not from what
	 * the adapter shows.
	 */
	private ArrayList<CourseInfoBean> lstCourseInfoBean;
	
	private TextView lblTitle;
	
	private EditText txtSearch;
	
	private LinearLayout grpNewCourse;
	
	/**
	 * Pair of first visible row index and that row's top offset in pixels, used to restore the
	 * list's scroll position.
	 */
	private int[] CoursePosition;
	
	private int[] AreaPosition;
	
	/**
	 * Set when Android restores saved state, so postExecute keeps the restored search text instead
	 * of the bean's.
	 */
	private boolean isSavedInstance = false;
	
	/**
	 * Written by inBackground and read by postExecute; volatile makes the write visible to the
	 * reading thread.
	 */
	private volatile JSONObject threadJson = null;
	
	private final int GET_COURSE = 1;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try
		{
			setContentView(R.layout.activity_search_course);
			
	    	preference = PreferenceManager.getPreference(this);
			
			lblTitle = (TextView)this.findViewById(R.id.lblTitle);
			txtSearch = (EditText)this.findViewById(R.id.txtSearch);
			txtSearch.addTextChangedListener(this);
			grpNewCourse = (LinearLayout)this.findViewById(R.id.grpNewCourse);
			grpNewCourse.setOnClickListener(this);
			
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				entGolconBean = (GolconBean)extras.getSerializable("entGolconBean");
				entGolconBeanTemp = (GolconBean)extras.getSerializable("entGolconBeanTemp");
			}
			// Both position arrays are passed back and forth between screens so each list reopens
			// where the user left it.
			AreaPosition = ListUtil.setListPosition(getIntent().getIntArrayExtra("AreaPosition"));
			CoursePosition = ListUtil.setListPosition(getIntent().getIntArrayExtra("CoursePosition"));
		}
		catch (Exception e) {
    		for (StackTraceElement item : e.getStackTrace()) {
    			Log.e("onCreate", item.toString());
    		}
    		showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try
		{
			// Must run before the lines below, which read both beans' course info and would fail
			// on null.
			setGolconInfo();
			
			lblTitle.setText(entGolconBeanTemp.entCourseInfoBean.strPrefectureName);
			
			if (StringUtil.isEmpty(entGolconBean.entCourseInfoBean.CourseName)) {
				grpNewCourse.setVisibility(LinearLayout.VISIBLE);
			}
			
			// The list is reloaded on every resume, not only on creation.
			loadingAsyncTask = new LoadingAsyncTask();
			loadingAsyncTask.execute(GET_COURSE);
		}
		catch (ServerApiException e) {
    		for (StackTraceElement item : e.getStackTrace()) {
    			Log.e("onResume", item.toString());
    		}
    		showErrorDialog(e.getMessage());
		}
		catch (Exception e) {
    		for (StackTraceElement item : e.getStackTrace()) {
    			Log.e("onResume", item.toString());
    		}
    		showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle icicle) {
    	super.onSaveInstanceState(icicle);

		try
		{
	        icicle.putString("SearchText", txtSearch.getText().toString());
	        
	        // Position is saved only when rows exist, because the top offset is read from the
	        // first visible child view.
	        if (getListView().getCount() > 0) {
		        CoursePosition[0] = getListView().getFirstVisiblePosition(); 
		        // Example: if row 12 is first and half hidden, this stores 12 and a negative top
		        // such as -40, which setSelectionFromTop later reproduces.
		        CoursePosition[1] = getListView().getChildAt(0).getTop(); 
		        icicle.putIntArray("CoursePosition", CoursePosition);
	        }
		}
		catch (Exception e) {
    		for (StackTraceElement item : e.getStackTrace()) {
    			Log.e("onSaveInstanceState", item.toString());
    		}
    		showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
		}
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		try
		{
			isSavedInstance = true;
			
			String strSearchText = savedInstanceState.getString("SearchText");
			// This fires afterTextChanged, but the filter only runs once an adapter has been set
			// after loading, where postExecute applies it.
			txtSearch.setText(strSearchText);
			
			CoursePosition = ListUtil.setListPosition(savedInstanceState.getIntArray("CoursePosition"));
		}
		catch (Exception e) {
    		for (StackTraceElement item : e.getStackTrace()) {
    			Log.e("onRestoreInstanceState", item.toString());
    		}
    		showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
		}
	}

	public void afterTextChanged(Editable s) {
		try
		{
			// The text is read from the field rather than from the argument; the two hold the same
			// text here.
			String strFilterText = txtSearch.getText().toString();
			
			CourseAdapter adapter = (CourseAdapter)getListView().getAdapter();
			
			// Before the first load finishes there is no adapter, so typing only updates the field
			// and the saved search text is left unchanged.
			if (adapter != null) {
				adapter.clear();
				
				for (CourseInfoBean entCourseInfoBean:lstCourseInfoBean) {
					// Case-sensitive substring match: typing "Hills" keeps "Oak Hills" and drops
					// "Pine Valley".
					if (entCourseInfoBean.CourseName.contains(strFilterText)) adapter.add(entCourseInfoBean);
				}
				adapter.notifyDataSetChanged();
				
				// The filter text is kept in the temp bean so it can be reapplied when this screen
				// is shown again.
				entGolconBeanTemp.entCourseInfoBean.strSearchCourseName = strFilterText;
			}
		}
		catch (Exception e) {
    		for (StackTraceElement item : e.getStackTrace()) {
    			Log.e("afterTextChanged", item.toString());
    		}
    		showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void onClick(View v) {
		try
		{
			switch (v.getId()) {
				case R.id.grpNewCourse:
					// A new, unfilled bean is selected, so the course id and name are reset to the
					// bean's defaults before registration.
					getSelectedCourse(new CourseInfoBean());
					
					Intent intent = new Intent(SearchCourseActivity.this, RegisterCourseInfoActivity.class);
					intent.putExtra("entGolconBean", entGolconBean);
					intent.putExtra("entGolconBeanTemp", entGolconBeanTemp);
					intent.putExtra("AreaPosition", AreaPosition);
					// Same scroll capture as in onSaveInstanceState; without rows no
					// CoursePosition extra is sent.
					if (getListView().getCount() > 0) {
				        CoursePosition[0] = getListView().getFirstVisiblePosition(); 
				        CoursePosition[1] = getListView().getChildAt(0).getTop(); 
						intent.putExtra("CoursePosition", CoursePosition);
					}
					startActivity(intent);
					
					finish();
				break;
				
			}
		}
		catch (Exception e) {
    		for (StackTraceElement item : e.getStackTrace()) {
    			Log.e("onClick", item.toString());
    		}
    		showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		try
		{
			// The item is taken from the list view, so the position refers to the filtered rows,
			// not to the full list.
			CourseInfoBean entCourseInfoBean = (CourseInfoBean) l.getItemAtPosition(position);
			
			getSelectedCourse(entCourseInfoBean);
			
			Intent intent = new Intent(SearchCourseActivity.this, RegisterCourseInfoActivity.class);
			intent.putExtra("entGolconBean", entGolconBean);
			intent.putExtra("entGolconBeanTemp", entGolconBeanTemp);
			intent.putExtra("AreaPosition", AreaPosition);
			if (getListView().getCount() > 0) {
		        CoursePosition[0] = getListView().getFirstVisiblePosition(); 
		        CoursePosition[1] = getListView().getChildAt(0).getTop(); 
				intent.putExtra("CoursePosition", CoursePosition);
			}
			startActivity(intent);
			
			finish();
		}
		catch (Exception e) {
    		for (StackTraceElement item : e.getStackTrace()) {
    			Log.e("onListItemClick", item.toString());
    		}
    		showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		try
		{
			// Back is handled on key release: it returns to the area screen with the beans and
			// area position, and the consumed event does not reach the default handling. Other
			// keys and the back press itself go to super.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				Intent intent = new Intent(SearchCourseActivity.this, SearchCourseAreaActivity.class);
				intent.putExtra("entGolconBean", entGolconBean);
				intent.putExtra("entGolconBeanTemp", entGolconBeanTemp);
				intent.putExtra("AreaPosition", AreaPosition);
				startActivity(intent);
				
				finish();
				
				return true;
			}
		}
		catch (Exception e) {
    		for (StackTraceElement item : e.getStackTrace()) {
    			Log.e("dispatchKeyEvent", item.toString());
    		}
    		showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
		}
		
		return super.dispatchKeyEvent(event);
	}

	
    
	private void setGolconInfo() throws Exception {

		try
		{
			if (entGolconBean == null) {
				entGolconBean = new GolconBean();
			}
			// Each missing level is created separately, so a bean received without course info
			// still gets one.
			if (entGolconBean.entCourseInfoBean == null) {
				entGolconBean.entCourseInfoBean = new CourseInfoBean();
			}
			if (entGolconBeanTemp == null) {
				entGolconBeanTemp = new GolconBean();
			}
			// Only a newly created temp course info is seeded with the main bean's prefecture; an
			// existing one keeps its own values.
			if (entGolconBeanTemp.entCourseInfoBean == null) {
				entGolconBeanTemp.entCourseInfoBean = new CourseInfoBean();
				entGolconBeanTemp.entCourseInfoBean.intPrefectureCode = entGolconBean.entCourseInfoBean.intPrefectureCode;
				entGolconBeanTemp.entCourseInfoBean.strPrefectureName = entGolconBean.entCourseInfoBean.strPrefectureName;
			}
		}
		catch (Exception e) {
			throw e;
		}
	}

	private JSONObject getCourseList() throws Exception {
		try
		{
			JSONObject jsonSend = new JSONObject();
            // The request carries the user id, the language, the device's SDK level, a fixed ccd
            // value and, as acd, the prefecture code whose courses are wanted.
            jsonSend.put("uid", preference.getUID());
            jsonSend.put("lng", "ja");
            jsonSend.put("api", Build.VERSION.SDK_INT);
            jsonSend.put("ccd", 392);
            jsonSend.put("acd", entGolconBeanTemp.entCourseInfoBean.intPrefectureCode);
			
			JSONObject jsonRet = WebDao.postJsonData("https://www.service.example/service/get/courses.php", jsonSend.toString());
			
			return jsonRet;
		}
		catch (Exception e) {
			throw e;
		}
	}

	private ArrayList<CourseInfoBean> setCourseInfo(JSONObject objJson) throws Exception {
		
		try
		{
			// Expects a "clst" array whose items hold "cid" as a long and "cnm" as a string; a
			// missing or mistyped key throws and ends in the error dialog in postExecute.
			JSONArray aryJson = objJson.getJSONArray("clst");
			ArrayList<CourseInfoBean> lstCourseInfoBean = new ArrayList<CourseInfoBean>();
			// The adapter gets its own list, separate from this field, so clearing the adapter
			// while filtering does not empty the full list the filter reads from.
			this.lstCourseInfoBean = new ArrayList<CourseInfoBean>();
			
			for (int i = 0; i < aryJson.length(); i++) {
				CourseInfoBean entCourseInfoBean = new CourseInfoBean();
				JSONObject objCompe = aryJson.getJSONObject(i);
				
				entCourseInfoBean.CourseId = objCompe.getLong("cid");
				entCourseInfoBean.CourseName = objCompe.getString("cnm");
				
				lstCourseInfoBean.add(entCourseInfoBean);
				
				this.lstCourseInfoBean.add(entCourseInfoBean);
			}
			return lstCourseInfoBean;
		}
		catch (Exception e) {
			throw e;
		}
	}

	private void setCourseList(ArrayList<CourseInfoBean> lstCourseInfoBean) throws Exception {

		try
		{
			// Replaces any earlier adapter, so each reload shows the freshly fetched list.
			CourseAdapter adapter = new CourseAdapter(this, R.layout.row_course, lstCourseInfoBean);
			
			this.setListAdapter(adapter);
		}
		catch (Exception e) {
			throw e;
		}

	}
	
	private void getSelectedCourse(CourseInfoBean entCourseInfoBean) throws Exception {

		try
		{
			entGolconBeanTemp.entCourseInfoBean.CourseId = entCourseInfoBean.CourseId;
			entGolconBeanTemp.entCourseInfoBean.CourseName = entCourseInfoBean.CourseName;
			// The hole list is cleared because it belongs to the previously chosen course.
			entGolconBeanTemp.entCourseInfoBean.lstCourseHoleBean = null;
			// The current filter text is saved with the choice so it can be applied again when the
			// user returns to this list.
			entGolconBeanTemp.entCourseInfoBean.strSearchCourseName = txtSearch.getText().toString();
		}
		catch (Exception e) {
			throw e;
		}

	}


    
	@Override
    protected Integer inBackground(int procId) throws Exception {
		
		// Only GET_COURSE does any work; other ids return unchanged and postExecute ignores them
		// too.
		switch (procId)
		{
			case GET_COURSE:
	            try
	            {
	            	threadJson = getCourseList();
	            }
	            catch (ServerApiException e) {
	            	throw e;
	            }
	            catch (Exception e) {
	            	throw e;
	            }
				break;
			
			default:
				break;
		}
		
		// The id is returned as given so postExecute knows which step finished.
		return procId;
	}

	@Override
	protected void postExecute(int procId) {
		
		switch (procId)
		{
			case GET_COURSE:
	            try
	            {
	            	ArrayList<CourseInfoBean> lstCourseBean = setCourseInfo(threadJson);
	            	
	            	setCourseList(lstCourseBean);

	        		// The scroll position is restored before the search text is applied, so a
	        		// filter that shortens the list can shift the rows shown.
	        		getListView().setSelectionFromTop(CoursePosition[0], CoursePosition[1]);

					// A restored instance already has its search text set
					if (!isSavedInstance) {
						// Setting the text fires afterTextChanged, which now finds the adapter,
						// filters the rows and writes the same text back into the bean.
						txtSearch.setText(entGolconBeanTemp.entCourseInfoBean.strSearchCourseName);
					}
					else {
						// The restored text was set before the list loaded, so its filter is
						// applied now. The flag is reset so later resumes take the text from the
						// bean again.
						afterTextChanged(txtSearch.getText());
						isSavedInstance = false;
					}
					
	            }
	    		catch (Exception e) {
    	    		for (StackTraceElement item : e.getStackTrace()) {
        	    		Log.e("onCreate", item.toString());
        	    	}
    	    		showErrorDialog("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002");
	    		}
				break;
			
			default:
				break;
		}
		
		
	}
}
