package com.zenvavel.busRiderML.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Test helper: opens the screens that the app starts, and closes them after each test. */
public abstract class ScreenTest {
	List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void close() {
		for (ActivityController<?> controller : opened) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	<T extends Activity> ActivityController<T> controller(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) {
		return controller(screen, intent).get();
	}
}
