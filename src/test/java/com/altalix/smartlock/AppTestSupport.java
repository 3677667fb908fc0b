package com.altalix.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.altalix.smartlock.activity.LoginActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.util2.Constants;

import com.altalix.smartlock.stub.LockServiceStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: the stand-in server, following screens, waiting for replies. */
public final class AppTestSupport {

	private static LockServiceStub server;

	private AppTestSupport() {
	}

	/**
	 * Starts the stand-in lock server once for the JVM; the app reaches it through the proxy settings.
	 * Each Robolectric sandbox (test classes with another configuration) holds its own copy of this
	 * class, so a server whose port the proxy settings no longer name is replaced.
	 */
	public static synchronized LockServiceStub server() throws java.io.IOException {
		if (server == null || !String.valueOf(server.port()).equals(System.getProperty("http.proxyPort"))) {
			server = LockServiceStub.start();
		}
		return server;
	}

	/**
	 * Registers {@code phone} on the stand-in server through the app's RequestBuilder, marks the
	 * tutorial seen, then logs in on the launcher's form and returns the MainActivity it opens.
	 */
	public static MainActivity login(String phone, String password) throws Exception {
		server();
		Application app = RuntimeEnvironment.getApplication();
		RequestBuilder api = new RequestBuilder(app);
		api.requestCode("16", phone, Constants.CLIENT_TYPE);
		api.register(phone, password, "110101199003071234", server.lastSmsCode(phone), "tester", Constants.CLIENT_TYPE);
		app.getSharedPreferences(Constants.TUTORIAL_DONE, Context.MODE_PRIVATE).edit().putBoolean("firstRun", false).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		((EditText) login.findViewById(R.id.etName)).setText(phone);
		((EditText) login.findViewById(R.id.etPwd)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return follow(login, MainActivity.class);
	}

	/** Gives the phone's address book one contact, as ContactsActivity reads it. */
	public static void phoneBook(String name, String phone) {
		PhoneBook.row = new Object[] {name, phone, 0L, 1L};
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** The address book of {@link #phoneBook}. */
	public static class PhoneBook extends ContentProvider {
		static Object[] row;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"display_name", "data1", "photo_id", "contact_id"});
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Picks a date and time in the TimePickerDialog on top. */
	public static void pick(int year, int month, int day, int hour, int minute) {
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(year, month - 1, day);
		TimePicker time = picker.findViewById(R.id.timepicker);
		time.setHour(hour);
		time.setMinute(minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background requests post back to it). */
	/** Pulls the screen's SwipyRefreshLayout up from the bottom edge of its list {@code listId}. */
	public static void pullUp(Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View layout = activity.findViewById(R.id.swipyrefreshlayout);
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for the next activity that {@code from} starts, then creates and shows it. Permission
	 * requests (intents without a component, to Robolectric's permission controller) are passed over.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
		if (!expected.getName().equals(next[0].getComponent().getClassName())) {
			throw new AssertionError("started " + next[0].getComponent().getClassName());
		}
		ActivityController<T> controller = Robolectric.buildActivity(expected, next[0]);
		return controller.setup().get();
	}

	/** Waits for a toast and returns its text. */
	public static String waitForToast() {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts a screen shows, top to bottom. */
	public static String screenText(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				out.append('[').append(text).append("] ");
			} else if (hint != null && hint.length() > 0) {
				out.append('(').append(hint).append(") ");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
