package com.zenvavel.busRiderML.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Test helper: opens the screens that the app starts, pausing and stopping the screen it leaves as
 * Android does, and closes them after each test.
 */
public abstract class ScreenTest {
	List<ActivityController<?>> opened = new ArrayList<>();
	List<ActivityController<?>> left = new ArrayList<>();

	@After
	public void close() {
		for (ActivityController<?> controller : opened) {
			if (!controller.get().isDestroyed()) {
				(left.contains(controller) ? controller : controller.pause().stop()).destroy();
			}
		}
	}

	<T extends Activity> ActivityController<T> controller(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		for (ActivityController<?> screenLeft : opened) {
			if (!left.contains(screenLeft) && !screenLeft.get().isDestroyed()) {
				left.add(screenLeft.pause().stop());
			}
		}
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * Opens the unit list and waits for its first positions, as a rider sees them before picking a
	 * unit.
	 */
	UnitListActivity openList(Intent intent) {
		UnitListActivity list = open(UnitListActivity.class, intent);
		ListView rows = list.findViewById(R.id.vehicleListView);
		AtomicBoolean shown = new AtomicBoolean();
		rows.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				shown.set(true);
			}
		});
		StandIn.waitFor("the list's positions", shown::get);
		return list;
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) {
		return controller(screen, intent).get();
	}
}
