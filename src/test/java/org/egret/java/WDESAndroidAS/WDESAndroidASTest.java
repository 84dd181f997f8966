/*
 * Exercises the WDESAndroidAS activity end to end under Robolectric against a local HTTP server.
 * The server returns a one-entry zip holding main.js for /game_code_1.zip and a 404 for any other
 * path. Tests cover the window setup and the options given to the engine, the loading view's
 * download progress, the loadStr message that writes src/saveys.txt, loadType's reply across
 * encodings, photo picking, back key and lifecycle handling, and the hot update path. The gate
 * latch lets a test hold every server reply until it counts down. Native calls are collected in
 * EngineRecord, and tests wait for them by name. tearDown resets UseCustomHotUpdate and the
 * uncaught handler.
 */
package org.egret.java.WDESAndroidAS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import egret.standin.EngineRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.egret.egretframeworknative.GL2JNIView;
import org.egret.egretframeworknative.egretjni.EGTPhotoHelperTest;
import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.egret.egretframeworknative.engine.EgretBaseActivity;
import org.egret.egretframeworknative.engine.GameOptions;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WDESAndroidASTest {
	private HttpServer server;
	private String base;
	private ActivityController<WDESAndroidAS> controller;
	private WDESAndroidAS app;
	private Thread.UncaughtExceptionHandler handler;
	/**
	 * With a count of zero, replies go out at once; a test that needs to hold replies replaces
	 * this with a latch of one before starting.
	 */
	private CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		handler = Thread.getDefaultUncaughtExceptionHandler();
		EngineRecord.clear();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Builds the archive in memory once, and the same bytes are served for every matching
		// request.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("main.js"));
			out.write("console.log(1);".getBytes(StandardCharsets.UTF_8));
		}
		final byte[] body = zip.toByteArray();
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean found = ex.getRequestURI().getPath().equals("/game_code_1.zip");
			try {
				// Waits at most 10 seconds; on timeout the reply still goes out, so a missing
				// countDown only delays the response.
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		// Only tests that built the activity through the controller have one to tear down.
		if (controller != null) controller.pause().stop().destroy();
		// Resets the static flag that some tests turn on, so later tests start without hot update.
		ReflectionHelpers.setStaticField(WDESAndroidAS.class, "UseCustomHotUpdate", false);
		server.stop(0);
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	private void start() {
		// Runs the full lifecycle through postCreate, resume and visible, so the content view is
		// attached and the window is set up before checks.
		controller = Robolectric.buildActivity(WDESAndroidAS.class).create().start().postCreate(null).resume().visible();
		app = controller.get();
	}

	/**
	 * Polls for up to 10 seconds, idling the main looper between 20 ms sleeps so that work posted
	 * from background threads can run. The final idle and assertion fail the test if the condition
	 * never holds.
	 */
	private static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private static EngineRecord.Call surfaceCreated() throws InterruptedException {
		// Calls onSurfaceCreated on the GL thread through queueEvent, then requires exactly one
		// nativeStartNewGame call within 10 seconds and returns it.
		GL2JNIView.instance.queueEvent(() -> GL2JNIView.instance.getRenderer().onSurfaceCreated(null, null));
		List<EngineRecord.Call> calls = EngineRecord.await("nativeStartNewGame", 1, 10000);
		assertEquals(1, calls.size());
		return calls.get(0);
	}

	private static void script(String value) throws Exception {
		PluginHelper.getInfoFromJS(new JSONObject().put("functionName", "loadStr").put("value", value).toString());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View content() {
		// Returns the first child of the content frame, which is the view the activity set as
		// content.
		return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	private GameLoadingView loadingView() {
		// Reads private fields by name, gameEngine and then its splashController's loadingView,
		// and gives null when that view is not a GameLoadingView.
		Object engine = ReflectionHelpers.getField(app, "gameEngine");
		Object view = ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "splashController"), "loadingView");
		return view instanceof GameLoadingView ? (GameLoadingView) view : null;
	}

	private File save() {
		// The file loadStr writes to; tests read and delete it directly.
		return new File(app.getFilesDir(), "src/saveys.txt");
	}

	/**
	 * Depth-first search that checks the view itself and then its children, returning the first
	 * match of the type or null.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void startGivesEngineTheOptionsAndGameView() throws Exception {
		start();
		assertTrue(app.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		String root = new File(app.getFilesDir(), "egret").getAbsolutePath();
		GameOptions options = GameOptions.getInstance();
		assertEquals(root, options.getStringOption("egret.runtime.egretRoot"));
		// Without hot update, the update URL option is empty.
		assertEquals("", options.getStringOption("egret.runtime.updateUrl"));
		assertSame(GL2JNIView.instance.getParent(), content());
		assertNotNull(loadingView());
		assertSame(app, EgretBaseActivity.instance);

		EngineRecord.Call call = surfaceCreated();
		// Arguments to nativeStartNewGame: the root with a trailing slash, "local", the zip name
		// at positions 2 and 6, and an empty update URL at 3. The hot update test instead expects
		// position 2 empty and position 3 set to the server base.
		assertEquals(root + "/", call.arg(0));
		assertEquals("local", call.arg(1));
		assertEquals("game_code_1.zip", call.arg(2));
		assertEquals("", call.arg(3));
		assertEquals("game_code_1.zip", call.arg(6));

		// Keys go to the game view, not the hidden text field.
		for (int code : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_MENU}) {
			app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		// 82 is KEYCODE_MENU, so the menu key reaches the engine, and the letter A produces no
		// text insert.
		assertEquals(82, EngineRecord.await("nativeReturnOrMenuKeyDown", 1, 5000).get(0).arg(0));
		assertEquals(0, EngineRecord.calls("nativeInsertText").size());
	}

	@Test
	public void loadingViewShowsDownloadProgressSuccessAndError() throws Exception {
		start();
		final List<String> shown = new ArrayList<>();
		String zipRoot = new File(app.getFilesDir(), "egret/local/game").getAbsolutePath();
		final GameLoadingView view = loadingView();
		final TextView text = find(view, TextView.class);
		// Records every text the loading view shows, because progress passes through intermediate
		// values before the test can look.
		text.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		// Downloads from the local server into egret/local/game; the loading view is attached and
		// updated by the download's callbacks.
		org.egret.android.gameloader.JniShell.download(base + "game_code_1.zip", zipRoot);
		until(() -> view.getParent() == content());
		until(() -> text.getText().toString().equals("100% loaded"));
		// Both "80%" and "100%" must have been shown, which proves that progress steps appeared
		// before the final "100% loaded".
		assertTrue(shown.toString(), shown.contains("80%") && shown.contains("100%"));
		assertEquals(100, find(view, ProgressBar.class).getProgress());
		assertTrue(new File(zipRoot, "main.js").exists());
		EngineRecord.await("nativeOnDownloadGameZipSuccess", 1, 5000);

		// A missing path gets a 404, which must show "Loading failed" and call
		// nativeOnDownloadGameZipFailed once.
		org.egret.android.gameloader.JniShell.download(base + "missing.zip", zipRoot);
		until(() -> text.getText().toString().equals("Loading failed"));
		assertEquals(1, EngineRecord.await("nativeOnDownloadGameZipFailed", 1, 5000).size());
		// After a success callback the text colour is white.
		view.onGameZipUpdateSuccess();
		assertEquals(Color.WHITE, text.getCurrentTextColor());
	}

	@Test
	public void loadStrSavesTextReplacingTheOldSave() throws Exception {
		start();
		script("hello world");
		assertEquals("hello world", new String(Files.readAllBytes(save().toPath()), StandardCharsets.UTF_8));
		// The shorter second save replaces the first completely: "hi" leaves no trailing part of
		// "hello world".
		script("hi");
		assertEquals("hi", new String(Files.readAllBytes(save().toPath()), StandardCharsets.UTF_8));
	}

	private static String loadType() throws Exception {
		// Counts the earlier replies so the helper can wait for one more and then read the newest.
		int before = EngineRecord.calls("postInfoToJS").size();
		script("loadType");
		List<EngineRecord.Call> calls = EngineRecord.await("postInfoToJS", before + 1, 5000);
		JSONObject msg = new JSONObject((String) calls.get(calls.size() - 1).arg(0));
		// The reply goes to the script's startHandler, not to a function named loadType.
		assertEquals("startHandler", msg.getString("functionName"));
		return msg.getString("value");
	}

	@Test
	public void loadTypeSendsTheSaveOr1234InItsEncoding() throws Exception {
		start();
		save().delete();
		// With no save file, the reply is "1234".
		assertEquals("1234", loadType());
		script("hello");
		assertEquals("hello", loadType());
		String text = "h\u00e9llo \u4f60\u597d";
		script(text);
		assertEquals(text, loadType());
		// A UTF-16 file that starts with a byte order mark, little or big endian, comes back as
		// the text without the mark.
		Files.write(save().toPath(), ("\ufeff" + text).getBytes(StandardCharsets.UTF_16LE));
		assertEquals(text, loadType());
		Files.write(save().toPath(), ("\ufeff" + text).getBytes(StandardCharsets.UTF_16BE));
		assertEquals(text, loadType());
		Files.write(save().toPath(), ("\ufeff" + text).getBytes(StandardCharsets.UTF_8));
		// For UTF-8 the mark may survive, so it is removed before comparing.
		assertEquals(text, loadType().replace("\ufeff", ""));
	}

	@Test
	public void pickedPlainMediaUriReachesTheEngineAsItsPath() throws Exception {
		start();
		// Registers a media provider that answers any query with a single row holding the file
		// path.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new EGTPhotoHelperTest.Media() {
			public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(cols);
				c.addRow(new Object[] {"/sdcard/DCIM/p.png"});
				return c;
			}
		});
		Uri uri = Uri.parse("content://media/external/images/media/42");
		// A plain content URI, with PICK_PHOTO and RESULT_OK, must reach nativeCallBack with the
		// queried path as its second argument.
		app.onActivityResult(EgretBaseActivity.PICK_PHOTO, WDESAndroidAS.RESULT_OK, new Intent().setData(uri));
		assertEquals("/sdcard/DCIM/p.png", EngineRecord.await("nativeCallBack", 1, 5000).get(0).arg(1));
	}

	@Test
	public void backKeyIsConsumedAndLifecycleReachesEngineOnlyWhenInited() throws Exception {
		ReflectionHelpers.setStaticField(WDESAndroidAS.class, "UseCustomHotUpdate", true);
		// The server answers this path with 404, so the update fetches no code; pause and resume
		// must then log no handleOnPause under EgretContext.
		HotUpdate.updateUrl = base + "none/";
		controller = Robolectric.buildActivity(WDESAndroidAS.class).create().start().resume();
		ShadowLog.clear();
		controller.pause().resume();
		assertFalse(ShadowLog.getLogsForTag("EgretContext").stream().anyMatch(l -> l.msg.contains("handleOnPause")));
		controller.pause().stop().destroy();
		ReflectionHelpers.setStaticField(WDESAndroidAS.class, "UseCustomHotUpdate", false);

		start();
		// The back key is consumed: onKeyDown returns true, and after dispatch and idle the
		// activity is not finishing.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.isFinishing());
		controller.pause();
		assertEquals(1, EngineRecord.await("nativeOnPause", 1, 5000).size());
		controller.resume();
		Object renderer = GL2JNIView.instance.getRenderer();
		// After resume, the renderer's resumePending field must become true.
		until(() -> (Boolean) ReflectionHelpers.getField(renderer, "resumePending"));
	}

	@Test
	public void hotUpdateFetchesCodeThenStartsGameWithUpdateUrl() throws Exception {
		ReflectionHelpers.setStaticField(WDESAndroidAS.class, "UseCustomHotUpdate", true);
		HotUpdate.updateUrl = base;
		// Holds the server's reply so that the progress bar can be checked at 0 before any data
		// arrives.
		gate = new CountDownLatch(1);
		start();
		final ProgressBar bar = app.findViewById(R.id.bar);
		assertEquals(0, bar.getProgress());
		gate.countDown();
		// Once the code is fetched, the game view replaces the update screen as content.
		until(() -> GL2JNIView.instance != null && content() == GL2JNIView.instance.getParent());
		assertEquals(100, bar.getProgress());
		File root = new File(app.getFilesDir(), "egret");
		// The zip is unpacked into egret and then deleted.
		assertTrue(new File(root, "main.js").exists());
		assertFalse(new File(root, "game_code_1.zip").exists());
		script("after update");
		assertEquals("after update", new String(Files.readAllBytes(save().toPath()), StandardCharsets.UTF_8));

		EngineRecord.Call call = surfaceCreated();
		// With hot update, the zip name is empty and the update URL is the server base.
		assertEquals("", call.arg(2));
		assertEquals(base, call.arg(3));
	}
}
