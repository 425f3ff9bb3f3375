/*
 * Robolectric tests drive the Studio activity through its WebView and the bridge object registered
 * there as "Mobile", against a local StudioServer. Before each test the AndroidKeyStore provider
 * is added and the server starts on a free port with account mei:secret and invite A1. The
 * server's URL goes into the studio.server property. Bridge calls take a numeric id. Their answers
 * are polled with takeResult(id) and read as a status code, a newline and a body. The update tests
 * restart the server with an APK and check the dialog, the intents and the provider at UPDATE.
 */
package club.tormera.forge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStore;
import stubs.StudioServer;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {
	/**
	 * The installer intent must carry this URI, and the provider behind its authority is checked
	 * to serve the downloaded APK and to refuse other names and write access.
	 */
	private static final Uri UPDATE = Uri.parse("content://club.tormera.forge.update/update.apk");
	/**
	 * Replaced by serve(...) when a test needs other server options, and stopped after every test.
	 */
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		// Security.addProvider returns -1 and adds nothing when a provider of that name is already
		// installed, so later tests keep the first instance; its key map is static either way.
		Security.addProvider(new AndroidKeyStore());
		// Port "0" lets the system pick a free port.
		serve("0", "--account", "mei:secret", "--invite", "A1");
	}

	@After
	public void stop() {
		// stop(0) closes the listener at once, without waiting for exchanges in progress.
		server.stop(0);
	}

	@Test
	public void startsOnTheBundledPageBehindTheBridge() throws Exception {
		Studio studio = start();
		WebView web = web(studio);
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
		try (InputStream page = studio.getAssets().open("index.html")) {
			// The bundled page must poll the bridge with takeResult, the same call the tests use
			// to read answers.
			assertTrue(new String(page.readAllBytes(), UTF_8).contains("Mobile.takeResult"));
		}
		assertNotNull(shadowOf(web).getJavascriptInterface("Mobile"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning true means the WebView does not navigate to the remote site itself.
		assertTrue(client.shouldOverrideUrlLoading(web, request("https://studio.example/")));
		// A remote resource gets an intercepted response whose body is empty (the first read gives
		// -1), while the asset page gets null and loads normally.
		assertEquals(-1, client.shouldInterceptRequest(web, request("https://studio.example/a.js")).getData().read());
		assertNull(client.shouldInterceptRequest(web, request("file:///android_asset/index.html")));
	}

	@Test
	public void signsInWithPassword() throws Exception {
		Studio.Mobile mobile = mobile(start());
		mobile.login(1, "mei", "secret");
		assertEquals("200\n{\"account\":\"mei\"}", answer(mobile, 1));
		mobile.login(2, "mei", "wrong");
		// A refused sign-in answers 401 with an empty body.
		assertEquals("401\n", answer(mobile, 2));
	}

	@Test
	public void registersThisDeviceByInviteAndSignsInWithIt() throws Exception {
		Studio.Mobile mobile = mobile(start());
		mobile.device(1, "");
		// StudioServer never sends this message, so the bridge answers it without registering when
		// there is no device key and no invite.
		assertEquals("424\n{\"error\":\"请先输入邀请码\"}", answer(mobile, 1));
		mobile.device(2, "A1");
		// The account is named after the invite that this device now holds on the server.
		assertEquals("200\n{\"account\":\"A1\"}", answer(mobile, 2));
		assertTrue(mobile.hasDevice());
		// A new activity still finds the device key, so an empty invite signs in again instead of
		// failing.
		Studio.Mobile again = mobile(start());
		again.device(3, "");
		assertEquals("200\n{\"account\":\"A1\"}", answer(again, 3));
		again.device(4, "B2");
		// B2 is not an invite on the server, so /api/register answers 424 and that message is
		// passed through.
		assertEquals("424\n{\"error\":\"邀请码无效或已被使用\"}", answer(again, 4));
	}

	@Test
	public void signsOut() throws Exception {
		Studio.Mobile mobile = mobile(start());
		mobile.login(1, "mei", "secret");
		answer(mobile, 1);
		// After logout the same jobs request must fail with 401, so the stored credentials are no
		// longer sent.
		mobile.logout();
		mobile.request(2, "/api/jobs", "");
		assertEquals("401\n", answer(mobile, 2));
	}

	@Test
	public void forwardsListedApiRequestsOnly() throws Exception {
		Studio.Mobile mobile = mobile(start());
		// job() uses ids 1 and 2, so this test continues at 3.
		String job = job(mobile);
		mobile.request(3, "/api/jobs", "");
		assertTrue(answer(mobile, 3).contains(job));
		mobile.request(4, "/api/other", "");
		// StudioServer would answer 404 for this signed-in path, so the 400 shows that the bridge
		// refuses it without forwarding it.
		assertEquals("400\n地址无效", answer(mobile, 4));
	}

	@Test
	public void savesTheLoadedImageToTheGallery() throws Exception {
		Studio studio = start();
		Studio.Mobile mobile = mobile(studio);
		String job = job(mobile);
		mobile.request(3, "/api/jobs/" + job + "/image/1", "");
		// substring(4) drops "200\n"; image bodies come Base64-encoded, and byte 1 of a PNG
		// signature is 'P'.
		byte[] png = Base64.decode(answer(mobile, 3).substring(4), Base64.DEFAULT);
		assertEquals('P', png[1]);
		mobile.save(4, job + "/image/1");
		assertEquals("200\n已保存到相册 Pictures/Forge", answer(mobile, 4));
		ContentResolver resolver = studio.getContentResolver();
		// The file name is built from the saved path with "/" turned into "-", e.g. "<id>/image/1"
		// gives "Forge-<id>-image-1.png".
		try (Cursor row = resolver.query(Media.EXTERNAL_CONTENT_URI,
				new String[] {Media._ID, Media.RELATIVE_PATH, Media.IS_PENDING},
				Media.DISPLAY_NAME + "=?", new String[] {"Forge-" + job + "-image-1.png"}, null)) {
			assertTrue(row.moveToFirst());
			assertTrue(row.getString(1).startsWith("Pictures/Forge"));
			// IS_PENDING 0 shows the row was published after its bytes were written.
			assertEquals(0, row.getInt(2));
			try (InputStream saved = resolver.openInputStream(
					ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, row.getLong(0)))) {
				assertArrayEquals(png, saved.readAllBytes());
			}
		}
		// The id has the 32-hex form, but the server holds no such job and answers 404, which the
		// bridge reports as a 500 save failure.
		mobile.save(5, "0123456789abcdef0123456789abcdef/image/1");
		assertEquals("500\n保存失败，请检查手机剩余空间", answer(mobile, 5));
	}

	@Test
	public void picksAPictureAndShrinksIt() throws Exception {
		Studio studio = start();
		Studio.Mobile mobile = mobile(studio);
		ContentResolver resolver = studio.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Media.DISPLAY_NAME, "wide.png");
		values.put(Media.MIME_TYPE, "image/png");
		Uri picture = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = resolver.openOutputStream(picture)) {
			// A 2000x1000 picture is wider than the 1280 limit the answer is checked against.
			Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		IntentForResult started = pick(studio, mobile, 1);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
		assertEquals("image/*", started.intent.getType());
		shadowOf(studio).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picture));
		byte[] jpeg = Base64.decode(answer(mobile, 1).substring(4), Base64.DEFAULT);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
		assertEquals("image/jpeg", size.outMimeType);
		// The long side shrinks to 1280 and the 2:1 ratio is kept, so 1000 becomes 640.
		assertEquals(1280, size.outWidth);
		assertEquals(640, size.outHeight);

		// A cancelled picker answers 200 with an empty body.
		shadowOf(studio).receiveResult(pick(studio, mobile, 2).intent, Activity.RESULT_CANCELED, null);
		assertEquals("200\n", answer(mobile, 2));
		// A file: URI is refused with 400 rather than read.
		shadowOf(studio).receiveResult(pick(studio, mobile, 3).intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("file:///sdcard/a.png")));
		assertEquals("400\n图片地址无效", answer(mobile, 3));
	}

	@Test
	public void downloadsTheUpdateAndHandsItToTheInstaller() throws Exception {
		// The server is restarted with only the APK, version 2 and notes; no account is needed to
		// fetch the version or the APK.
		serve("0", "--apk", "target/update.apk", "2", "修复了保存");
		ActivityController<Studio> controller = Robolectric.buildActivity(Studio.class).setup();
		Studio studio = controller.get();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版画室已下载", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("修复了保存\n"));
		// Without permission to install unknown apps, accepting opens this package's settings page
		// instead of the installer.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(studio).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:club.tormera.forge", settings.getDataString());

		// Once the permission is granted, resuming the activity starts the install.
		shadowOf(studio.getPackageManager()).setCanRequestPackageInstalls(true);
		controller.pause().resume();
		Intent install = shadowOf(studio).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(UPDATE, install.getData());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		byte[] apk = Files.readAllBytes(Path.of("target/update.apk"));
		ContentResolver resolver = studio.getContentResolver();
		try (InputStream served = resolver.openInputStream(UPDATE)) {
			assertArrayEquals(apk, served.readAllBytes());
		}
		try (Cursor row = resolver.query(UPDATE, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			// With a null projection, column 0 holds the display name and column 1 the size.
			assertEquals("Forge-Studio.apk", row.getString(0));
			assertEquals(apk.length, row.getLong(1));
		}
	}

	@Test
	public void refusesAMismatchedUpdateAndForeignReads() throws Exception {
		// The same APK is offered as version 3 with empty notes, and the download must be refused:
		// no dialog and no update.apk.
		serve("0", "--apk", "target/update.apk", "3", "");
		Studio studio = start();
		File checked = new File(studio.getCacheDir(), "update-check.apk");
		File update = new File(studio.getCacheDir(), "update.apk");
		long size = new File("target/update.apk").length();
		// The side file is written whole before it is parsed; the refusal follows at once.
		await(() -> checked.length() == size);
		// The sleep and idle give a dialog that would follow the check time to be posted and shown
		// before its absence is asserted.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(update.exists());

		// Even with a file present under that name, write mode and any other name must give
		// FileNotFoundException.
		Files.write(update.toPath(), new byte[] {1});
		ContentResolver resolver = studio.getContentResolver();
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(UPDATE, "w"));
		assertThrows(FileNotFoundException.class,
				() -> resolver.openInputStream(Uri.parse("content://club.tormera.forge.update/other.apk")));
	}

	private void serve(String... args) throws Exception {
		// The previous server is stopped before another takes its place.
		if (server != null) server.stop(0);
		server = StudioServer.start(args);
		// StudioNetwork.open reads this property at every call, so requests after a restart reach
		// the new port.
		System.setProperty("studio.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	private static Studio start() {
		// setup() runs create, start and resume, so the WebView and its bridge exist on return.
		return Robolectric.buildActivity(Studio.class).setup().get();
	}

	private static WebView web(Studio studio) {
		// The WebView is taken as the first child of the content view.
		return (WebView) ((ViewGroup) studio.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static Studio.Mobile mobile(Studio studio) {
		return (Studio.Mobile) shadowOf(web(studio)).getJavascriptInterface("Mobile");
	}

	private static WebResourceRequest request(String url) {
		// Every method of the proxy returns the parsed Uri, so only getUrl, whose type is Uri,
		// gives a usable value; any other call would fail with a ClassCastException.
		return (WebResourceRequest) Proxy.newProxyInstance(StudioTest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
	}

	// Signs in and posts a job; answers its id.
	private static String job(Studio.Mobile mobile) throws Exception {
		mobile.login(1, "mei", "secret");
		answer(mobile, 1);
		mobile.request(2, "/api/jobs", "{\"prompt\":\"山\"}");
		String posted = answer(mobile, 2);
		assertTrue(posted.startsWith("200\n"));
		// substring(4) drops "200\n" before the JSON with the new job id is parsed.
		return new JSONObject(posted.substring(4)).getString("id");
	}

	private static IntentForResult pick(Studio studio, Studio.Mobile mobile, int id) {
		mobile.pick(id);
		// Idling runs the main-looper work queued by pick, so the picker intent has been started
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(studio).getNextStartedActivityForResult();
	}

	private static String answer(Studio.Mobile mobile, int id) throws Exception {
		// A one-element array lets the lambda store the last answer it polled.
		String[] value = {""};
		// An empty string means no answer has arrived yet for that id.
		await(() -> !(value[0] = mobile.takeResult(id)).isEmpty());
		return value[0];
	}

	// The bridge answers on worker threads and posts back to the main looper: idle it between tries.
	private static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; !done.getAsBoolean(); i++) {
			// 3000 tries of about 10 ms each give the 30 s limit.
			if (i == 3000) throw new AssertionError("no answer within 30 s");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
