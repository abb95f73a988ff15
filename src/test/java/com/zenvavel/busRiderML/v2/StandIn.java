package com.zenvavel.busRiderML.v2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helper: the stand-in server on a copy of its data file, and waiting for the app's tasks. */
public class StandIn {
	public static File data;

	public static StandInServer start() throws IOException {
		if (data == null) {
			data = File.createTempFile("standin", ".txt");
			data.deleteOnExit();
			Files.copy(new File("stubs/server/data.txt").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return StandInServer.start(StandInServer.PORT, data);
	}

	/** Points the server at a copy of its data without the lines that start with the prefix. */
	public static void startWithout(String prefix) throws IOException {
		File lessData = File.createTempFile("standin", ".txt");
		lessData.deleteOnExit();
		List<String> lines = new ArrayList<>(Files.readAllLines(data.toPath()));
		lines.removeIf(line -> line.startsWith(prefix));
		Files.write(lessData.toPath(), lines);
		StandInServer.start(StandInServer.PORT, lessData);
	}

	/** Points the server at a copy of its data with the text replaced; returns that copy. */
	public static File startReplacing(String text, String with) throws IOException {
		File changed = File.createTempFile("standin", ".txt");
		changed.deleteOnExit();
		Files.writeString(changed.toPath(), Files.readString(data.toPath()).replace(text, with));
		StandInServer.start(StandInServer.PORT, changed);
		return changed;
	}

	/** Points the server at a data file that doesn't exist, so every call fails. */
	public static void startFailing() throws IOException {
		StandInServer.start(StandInServer.PORT, new File("no-such-data.txt"));
	}

	public static SharedPreferences preferences() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(R.string.preference_file), Context.MODE_PRIVATE);
	}

	/** Starts the app as a user whose terms are accepted; returns the map screen it goes on to. */
	public static Intent loginAndSync() throws IOException {
		start();
		preferences().edit().putBoolean("eula_1Accepted", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the map screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	/** The javascript: URL that the web view loaded last. */
	public static String lastScript(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** Runs the main looper until the condition holds, for 20 s at most. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}
}
