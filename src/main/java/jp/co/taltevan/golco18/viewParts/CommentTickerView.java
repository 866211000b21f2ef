/*
 * Auto-scrolls its single child sideways like a ticker. A Handler reposts one Runnable that calls
 * updateView each frame, and each call moves the scroll offset and schedules the next frame.
 * Window visibility starts and stops the loop, and touches are swallowed. On the first wide frame,
 * getInnerView pads the child LinearLayout with a blank, view-wide TextView at each end, and
 * _innerViewWidth then holds the largest scroll offset.
 */
package jp.co.taltevan.golco18.viewParts;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * スクロールさせる機能をもつスクロールビュー
 */
public class CommentTickerView extends HorizontalScrollView {
	// 属性
	private final static String ATTR_FRAME_INTERVAL		= "frameInterval";	// 移動間隔
	private final static String ATTR_FRAME_DELTA		= "frameDelta";		// 移動幅
	private final static String ATTR_IS_LOOP			= "isLoop";			// ループ
	private final static String ATTR_LOOP_INTERVAL		= "loopInterval";	// ループ時の固定表示間隔
	
	// 変数
	private Handler _handlerAnimation = null;
	private int _frameInterval 		= 100;	// 移動間隔
	private int _frameDelta 		= 2;	// 移動幅
	private boolean _isLoop			= false;	// ループ
	private int _loopInterval 		= 500;	// 固定表示間隔
	private int _innerViewWidth		= 0;
	private int _prev_x				= 0;
	private int _iChildViewCount	= 0;
	private LinearLayout linBase;
	
	/**
	 * Reads optional XML attributes with no namespace; a non-numeric interval or delta throws
	 * NumberFormatException, and any isLoop text other than true (case-insensitive) gives false.
	 */
	public CommentTickerView(Context context, AttributeSet attrs ) {
		super( context, attrs );
		setSmoothScrollingEnabled(true);
		String strTemp;
		strTemp = attrs.getAttributeValue(null, ATTR_FRAME_INTERVAL);
		if( strTemp != null ) { _frameInterval = Integer.valueOf(strTemp); }
		strTemp = attrs.getAttributeValue(null, ATTR_FRAME_DELTA);
		if( strTemp != null ) { _frameDelta = Integer.valueOf(strTemp); }
		strTemp = attrs.getAttributeValue(null, ATTR_LOOP_INTERVAL);
		if( strTemp != null ) { _loopInterval = Integer.valueOf(strTemp); }
		strTemp = attrs.getAttributeValue(null,  ATTR_IS_LOOP);
		if( strTemp != null ) { _isLoop = Boolean.valueOf(strTemp); }
	}
	
	@Override
    protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
        if(visibility == VISIBLE) {
            startScroll();
        } else {
            stopScroll();
        }	
    }
	
	/**
	 * Handlerクラス遅延取得.
	 * @return
	 */
	private Handler getHandlerAnimation(){
		// Created on first use, so it binds to the looper of the thread that first starts or stops
		// scrolling.
		if( _handlerAnimation == null ) {
			_handlerAnimation = new Handler();
		}
		return _handlerAnimation;
	}
	
	/**
	 * スクロールの開始.
	 */
	public void startScroll(){
		// Schedules only the first frame; each updateView call then posts the next one itself.
		getHandlerAnimation().postDelayed(_runDrawingThread, _frameInterval);
	}
	
	public void stopScroll(){
		// Removing the pending callback breaks the self-reposting chain, and the offset returns to
		// the start.
		getHandlerAnimation().removeCallbacks(_runDrawingThread);
		scrollTo(0, getScrollY());
	}
	
	public void resetScroll() {
		stopScroll();
		// Zeroed before getInnerView, which therefore treats the child as unpadded and adds the
		// blank end views again.
		_innerViewWidth = 0;
		linBase = getInnerView();
		_innerViewWidth = linBase.getWidth() - getWidth();
		startScroll();
	}
	
	private LinearLayout getInnerView() {
		LinearLayout lin = null;
		try {
			View v = this.getChildAt(0);
			// Exact class match: a LinearLayout subclass leaves lin null, as does a missing child,
			// whose NullPointerException the empty catch swallows.
			if (v.getClass() == LinearLayout.class) {
				lin = (LinearLayout)v;
				// On the padding pass this is counted before the blanks are added.
				_iChildViewCount = lin.getChildCount();
				if (_innerViewWidth == 0) { // innerViewの最初と最後に dummy を貼る
					// パラメータに貼る width は、view のサイズ
					TextView tvDummySt = new TextView(getContext());
					tvDummySt.setWidth(getWidth());
					tvDummySt.setText("");
					lin.addView(tvDummySt, 0); // 0 は、先頭に貼付けるという意味
					TextView tvDummyEnd = new TextView(getContext());
					tvDummyEnd.setWidth(getWidth());
					tvDummyEnd.setText("");
					lin.addView(tvDummyEnd);
				}
			}
		} catch (Exception e) { ; }
		return lin;
	}
	
	// 処理スレッドから呼ばれる1フレーム分の描画
	public void updateView(){
		int next_interval = _frameInterval;
		int x = getScrollX();
		if (getChildAt(0) != null) {
			// Content no wider than the view stays at offset 0 and is checked half as often, e.g.
			// every 200 ms with the default 100.
			if (getChildAt(0).getWidth() <= getWidth()) {
				_innerViewWidth = 0;
				next_interval *= 2;
				x = _prev_x = 0;
			} else {
				linBase = getInnerView();
				// Set in either mode, so the blanks are added only once.
				_innerViewWidth = getChildAt(0).getWidth() - getWidth();
				// Without looping, x keeps its value and the ticker holds still. Example: child
				// 1000 px, view 400, limit 600; at 2 px per 100 ms the end comes after 300 frames,
				// then x snaps to 0 and the next frame waits _loopInterval, 500 ms by default.
				if (_isLoop && _iChildViewCount > 0) {
					x += _frameDelta;
					if (_innerViewWidth <= x) {
						x = 0;
						next_interval = _loopInterval;
					}
				}
				_prev_x = x;
			}
		}
		scrollTo(x, getScrollY());
		// Reposting on every path keeps the loop alive until stopScroll removes it.
		getHandlerAnimation().postDelayed(_runDrawingThread, next_interval);
	}
	private final Runnable _runDrawingThread = new Runnable(){
		public void run(){
			updateView();
		}
	};
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consuming every touch without calling super blocks manual dragging and flinging.
        return true;
    }
}
