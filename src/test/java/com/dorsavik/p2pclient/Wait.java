package com.dorsavik.p2pclient;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the screen tests share: waiting for the stand-ins' answers, the message shown, the code the cloud stand-in printed. */
final class Wait {
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static PrintStream console;

	/**
	 * Runs the main looper, its clock going with the real one, until done (AsyncTasks and the
	 * stand-ins answer on other threads); fails after 30 s of real time.
	 */
	static void until(BooleanSupplier done) {
		long last = System.nanoTime(), end = last + TimeUnit.SECONDS.toNanos(30);
		while (true) {
			long now = System.nanoTime();
			ShadowLooper.idleMainLooper(now - last, TimeUnit.NANOSECONDS);
			last = now;
			if (done.getAsBoolean()) {
				return;
			}
			if (now > end) {
				fail("not reached in 30 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The text of the newest MessageDialog box. */
	static String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.message_dialog_text);
		return text == null ? "" : text.getText().toString();
	}

	/** The texts the screen shows. */
	static List<String> shown(Activity screen) {
		List<String> texts = new ArrayList<String>();
		collect(screen.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v instanceof TextView && v.isShown()) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	/** Keeps a copy of what is printed, where the cloud stand-in "sends" its codes, until stopRecording. */
	static synchronized void recordConsole() {
		if (console != null) {
			return;
		}
		final PrintStream out = console = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
	}

	static synchronized void stopRecording() {
		if (console != null) {
			System.setOut(console);
			console = null;
		}
		synchronized (printed) {
			printed.reset();
		}
	}

	/** The last verification code the cloud stand-in printed for the account. */
	static String code(String account) {
		final Pattern p = Pattern.compile("verification code for " + Pattern.quote(account) + ": (\\d+)");
		final String[] code = new String[1];
		until(() -> {
			synchronized (printed) {
				Matcher m = p.matcher(printed.toString());
				while (m.find()) {
					code[0] = m.group(1);
				}
				if (code[0] != null) {
					printed.reset();
				}
			}
			return code[0] != null;
		});
		return code[0];
	}
}
