/*
 * SearchView that installs the same logging close listener from both constructors; the expand and
 * collapse overrides only call through to SearchView.
 */
package com.zenvavel.base.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SearchView;

public class MySearchView extends SearchView {

	public MySearchView(Context context) {
		super(context);
		
		setOnCloseListener(new LocalOnCloseListener());
	}
	
	public MySearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnCloseListener(new LocalOnCloseListener());
	}
	
	@Override
	public void onActionViewCollapsed() {
		super.onActionViewCollapsed();
	}
	
	@Override
	public void onActionViewExpanded() {
		super.onActionViewExpanded();
	}

	class LocalOnCloseListener implements SearchView.OnCloseListener {

		@Override
		public boolean onClose() {
			Log.d("LocalOnCloseListener", "onClose");
			// Returning false lets SearchView carry out its own close handling after the log line.
			return false;
		}
		
	}
}
