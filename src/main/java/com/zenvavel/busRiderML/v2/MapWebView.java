package com.zenvavel.busRiderML.v2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

/**
 * A customized WebView that supports android 3.0+ gestures.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapWebView extends WebView {
	

	/**
	 * Cumulative pinch scale, kept between 0.1 and 5.0. The zoom level steps whenever its rounded
	 * value changes.
	 */
	private float mScaleFactor = 1.f;
	private int zoomLevel = 14;		// zoom level sent to the map in the page
	private int fingersTouching = 0;		// 0 = no fingers touching, 1 = one finger touching, 2 = 2 fingers touching
	private ScaleListener mScaleListener = new ScaleListener();
	private ScaleGestureDetector mScaleDetector;
	 
	
	public MapWebView(Context context) {
		super(context);
		mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
	}

	public MapWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
	}

	public MapWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
	}

	
	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		/**
		 * Starts at 0, so the first event where the scale rounds to 1 already changes the zoom.
		 */
		private int scaleIncrements = 0;	// last rounded scale factor that changed the zoom level
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			 
			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

			// signals that the View should be redrawn.
			invalidate();
			
			boolean refreshNeeded = false;
			// treat the previous span as zero when too much time has passed since the last scale event
			float previousSpan = detector.getPreviousSpan();
			// A gap over 50 ms counts as a fresh gesture, so that event changes no zoom.
			if(detector.getTimeDelta() > 50) {
				previousSpan = 0.f;
			}
			

			// The direction comes from the detector's real spans; an unchanged span, as on the
			// gesture's first event, has none. The local previousSpan only gates stale events.
			if (detector.getCurrentSpan() > detector.getPreviousSpan() && previousSpan != 0.f) {
				// fingers spreading: zoom in
				if (scaleIncrements != Math.round(mScaleFactor)) {
					scaleIncrements = Math.round(mScaleFactor);
					zoomLevel++;
					refreshNeeded = true;
				} 
			} else if (detector.getCurrentSpan() < detector.getPreviousSpan() && previousSpan != 0.f) {
				// fingers closing: zoom out
				if (scaleIncrements != Math.round(mScaleFactor)) {
					scaleIncrements = Math.round(mScaleFactor);
					zoomLevel--;
					refreshNeeded = true;
				} 
			}
			
			// ensure zoomLevel stays within limits
			zoomLevel = Math.max(1, Math.min(zoomLevel, 20));
			
			if (refreshNeeded) {
				// Needs a global map object with setView in the loaded page, and JavaScript
				// enabled in this view.
				final String loadMapCall = "javascript:map.setView({zoom:" + zoomLevel + "})";
				loadUrl(loadMapCall);
				Log.d("zooming to level: ", loadMapCall);
			}
			
			// Returning true makes the next scale factor relative to this event.
			return true;
		}

		public int getScaleIncrements() {
			return scaleIncrements;
		}

		public void setScaleIncrements(int scaleIncrements) {
			this.scaleIncrements = scaleIncrements;
		}

		
		
	}
	
}	// end class MapWebView
