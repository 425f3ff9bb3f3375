/*
 * Hosts a WebView that shows the bundled index page and gives it a "Mobile" JavaScript bridge for
 * picking images, device or password login, allow-listed server requests and saving a loaded job
 * image to the gallery. Bridge calls start work on main, `io` or `loginIo` and return at once.
 * Each result is later stored by request id through `complete`, and the page fetches it with
 * `takeResult`. While the activity is in the foreground, an hourly check downloads a newer APK,
 * verifies its SHA-256 digest and package identity, and keeps it in the cache. The nested
 * `UpdateFile` provider then serves that APK read-only to the system installer through
 * `updateUri`.
 */
package club.tormera.forge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.net.ssl.SSLException;

import okhttp3.Response;

import org.json.JSONObject;

public class Studio extends Activity {
	/**
	 * Single worker for picker decoding, API requests, saving and logout, so reads and writes of
	 * `preview` and `previewId` happen in submission order.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	/**
	 * Separate pool for device login, password login and update checks, so they never wait behind
	 * queued `io` work.
	 */
	private final ExecutorService loginIo = Executors.newCachedThreadPool();
	/**
	 * Written by bridge threads and by `loginIo`, read by `request`; volatile so each thread sees
	 * the latest token.
	 */
	private volatile String authorization = "";
	private WebView web;
	/**
	 * Maps a request id to "status\nbody"; an entry disappears when taken, or 60 seconds after
	 * `complete` stores it.
	 */
	private final ConcurrentHashMap<Integer, String> results = new ConcurrentHashMap<>();
	/**
	 * Bytes of the last image fetched through an /image path; `save` writes them only when
	 * `previewId` equals the requested job id.
	 */
	private byte[] preview;
	private String previewId;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Only the latest `pick` id is kept, and `onActivityResult` reports to that id.
	 */
	private int pickerId;
	/**
	 * Points at `UpdateFile`, whose `openFile` accepts only the path /update.apk.
	 */
	private final Uri updateUri = Uri.parse("content://club.tormera.forge.update/update.apk");
	private File readyUpdate;
	private String updateNotes = "";
	/**
	 * `waitingPermission` marks a trip to the unknown-sources setting; `checking` and `nextCheck`
	 * are touched only on the main thread and keep update checks single and at most hourly.
	 */
	private boolean waitingPermission, foreground, checking;
	private long nextCheck;
	/**
	 * Reposts itself every hour while in the foreground; `onPause` removes it.
	 */
	private final Runnable periodicUpdate = new Runnable() {
		@Override
		public void run() {
			if (foreground) {
				checkUpdate();
				main.postDelayed(this, 60L * 60L * 1000L);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		foreground = true;
		// Back from the install-permission screen, the install is retried only if the permission
		// was granted.
		if (waitingPermission) {
			waitingPermission = false;
			if (getPackageManager().canRequestPackageInstalls()) installUpdate();
		}
		// Each resume restarts the chain, and `nextCheck` keeps repeated resumes from checking
		// more than once an hour.
		main.post(periodicUpdate);
	}

	@Override
	protected void onPause() {
		foreground = false;
		main.removeCallbacks(periodicUpdate);
		super.onPause();
	}

	/**
	 * Any non-2xx reply becomes an IOException, and `read` rejects bodies larger than `limit`
	 * bytes.
	 */
	private byte[] download(String path, int limit) throws IOException {
		try (Response response = StudioNetwork.open(path, null, null, 30)) {
			if (!response.isSuccessful()) throw new IOException("Update unavailable");
			return read(response.body().byteStream(), limit);
		}
	}

	private void checkUpdate() {
		// Runs on the main thread; a check already running or one within the hour returns at once.
		if (checking || System.currentTimeMillis() < nextCheck) return;
		checking = true;
		// Set before the work starts; a failure resets it to 0, so the next resume or hourly tick
		// retries instead of waiting an hour.
		nextCheck = System.currentTimeMillis() + 60L * 60L * 1000L;
		loginIo.execute(() -> {
			try {
				JSONObject version = new JSONObject(new String(download("/api/version", 4096), StandardCharsets.UTF_8));
				long remote = version.getLong("versionCode");
				// No newer version: the finally block still clears `checking`, and `nextCheck`
				// stays an hour ahead.
				if (remote <= getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode()) {
					return;
				}
				byte[] apk = download("/app.apk", 16 * 1024 * 1024);
				String digest = hex(MessageDigest.getInstance("SHA-256").digest(apk));
				// `hex` produces lowercase digits, so the comparison ignores case in the announced
				// digest.
				if (!digest.equalsIgnoreCase(version.getString("sha256"))) throw new IOException();
				// The APK is written to a separate file and parsed first, so update.apk is
				// replaced only by an archive that passed every check.
				File temporary = new File(getCacheDir(), "update-check.apk");
				File target = new File(getCacheDir(), "update.apk");
				try (FileOutputStream out = new FileOutputStream(temporary)) {
					out.write(apk);
				}
				PackageInfo parsed = getPackageManager().getPackageArchiveInfo(temporary.getPath(), 0);
				// The archive must parse, carry this app's package name and have exactly the
				// announced versionCode.
				if (parsed == null || !getPackageName().equals(parsed.packageName) ||
						parsed.getLongVersionCode() != remote) throw new IOException();
				Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				String notes = version.optString("notes", "");
				main.post(() -> {
					readyUpdate = target;
					updateNotes = notes;
					// In the background the file is still kept in `readyUpdate`, but no prompt is
					// shown.
					if (foreground && !isFinishing()) promptUpdate();
				});
			} catch (Exception ignored) {
				main.post(() -> nextCheck = 0);
			} finally {
				// Posted like the other state changes, so `checking` is cleared on the main thread
				// after any posted result.
				main.post(() -> checking = false);
			}
		});
	}

	private void promptUpdate() {
		new AlertDialog.Builder(this)
				.setTitle("新版画室已下载")
				.setMessage(updateNotes.isEmpty() ? "覆盖安装会保留本机邀请身份。" :
						updateNotes + "\n\n覆盖安装会保留本机邀请身份。")
				.setPositiveButton("安装更新", (di, i) -> installUpdate())
				.setNegativeButton("稍后", null)
				.show();
	}

	/**
	 * Without install permission, opens the per-app unknown-sources setting and lets `onResume`
	 * retry; otherwise hands the installer a content URI with a read grant.
	 */
	private void installUpdate() {
		if (readyUpdate == null) return;
		try {
			if (!getPackageManager().canRequestPackageInstalls()) {
				waitingPermission = true;
				startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + getPackageName())));
				return;
			}
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(updateUri, "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(install);
		} catch (ActivityNotFoundException failure) {
			Toast.makeText(this, "请从画室网站下载并覆盖安装", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int request, int resultCode, Intent result) {
		super.onActivityResult(request, resultCode, result);
		// 91 is the request code used by `pick`.
		if (request != 91) return;
		int id = pickerId;
		// Cancelling the picker reports 200 with an empty body rather than an error.
		if (resultCode != RESULT_OK || result == null || result.getData() == null) {
			complete(id, 200, "");
			return;
		}
		Uri source = result.getData();
		// Only content URIs are decoded; any other scheme gets 400.
		if (!"content".equals(source.getScheme())) {
			complete(id, 400, "图片地址无效");
			return;
		}
		io.execute(() -> {
			try {
				Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), source),
						(decoder, info, ignoredSource) -> {
							int width = info.getSize().getWidth(), height = info.getSize().getHeight();
							// Caps the longer side at 1280: 4000x3000 gives scale 0.32 and
							// 1280x960, while 800x600 keeps scale 1.0; the `Math.max(1, …)` keeps
							// each side at least 1.
							double scale = Math.min(1.0, 1280.0 / Math.max(width, height));
							decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
							decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
						});
				ByteArrayOutputStream encoded = new ByteArrayOutputStream();
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, encoded);
				} finally {
					bitmap.recycle();
				}
				// JPEGs over 1 MiB go to the catch and report 422.
				if (encoded.size() > 1024 * 1024) throw new IOException();
				complete(id, 200, Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP));
			} catch (Exception failure) {
				complete(id, 422, "无法读取此图片，请选择另一张");
			}
		});
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		getWindow().setStatusBarColor(0xff203830);
		getWindow().setNavigationBarColor(0xff203830);
		web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setAllowContentAccess(false);
		web.getSettings().setAllowFileAccessFromFileURLs(false);
		web.getSettings().setAllowUniversalAccessFromFileURLs(false);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// Only bundled assets are loaded; everything else gets an empty response.
				if ("file".equals(request.getUrl().getScheme()) &&
						request.getUrl().getPath().startsWith("/android_asset/")) return null;
				return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
			}
		});
		// Exposed to page scripts as the global object `Mobile`.
		web.addJavascriptInterface(new Mobile(), "Mobile");
		setContentView(web);
		web.loadUrl("file:///android_asset/index.html");
	}

	@Override
	protected void onDestroy() {
		// Stops both pools and pending posts, including the results expiry timers, before the
		// WebView is torn down.
		io.shutdownNow();
		loginIo.shutdownNow();
		main.removeCallbacksAndMessages(null);
		results.clear();
		web.removeJavascriptInterface("Mobile");
		web.destroy();
		super.onDestroy();
	}

	/**
	 * Its methods are called on a WebView thread, not the main thread, so UI work is posted to
	 * `main` and I/O goes to the executors.
	 */
	public final class Mobile {
		@JavascriptInterface
		public void pick(int id) {
			main.post(() -> {
				pickerId = id;
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				try {
					startActivityForResult(intent, 91);
				} catch (ActivityNotFoundException failure) {
					complete(id, 422, "系统图片选择器不可用");
				}
			});
		}

		@JavascriptInterface
		public boolean hasDevice() {
			// True once a registration has committed its invite slot.
			return getPreferences(MODE_PRIVATE).contains("inviteSlot");
		}

		@JavascriptInterface
		public void device(int id, String newInvite) {
			loginIo.execute(() -> {
				try {
					boolean register = !newInvite.isEmpty();
					String slot = register ? hex(MessageDigest.getInstance("SHA-256")
							.digest(newInvite.getBytes(StandardCharsets.UTF_8)))
							: getPreferences(MODE_PRIVATE).getString("inviteSlot", "");
					if (slot.isEmpty()) {
						complete(id, 424, "{\"error\":\"请先输入邀请码\"}");
						return;
					}
					KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
					ks.load(null);
					if (!ks.containsAlias("ForgeStudioDevice")) {
						KeyGenerator kg = KeyGenerator.getInstance(
								KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
						kg.init(new KeyGenParameterSpec.Builder("ForgeStudioDevice", KeyProperties.PURPOSE_SIGN).build());
						kg.generateKey();
					}
					Mac mac = Mac.getInstance("HmacSHA256");
					mac.init(ks.getKey("ForgeStudioDevice", null));
					String device = hex(mac.doFinal(slot.getBytes(StandardCharsets.UTF_8)));
					String bearer = "Bearer " + device;
					if (register) {
						String body = new JSONObject().put("invite", newInvite).put("device", device).toString();
						call(id, "/api/register", body, bearer, slot);
					} else {
						// Login adopts the token before the status call, while registration adopts
						// it in `call` only after success and a saved slot.
						authorization = bearer;
						call(id, "/api/status", "", bearer);
					}
				} catch (Exception failure) {
					complete(id, 0, "无法读取此设备的安全凭据，请重新尝试");
				}
			});
		}

		@JavascriptInterface
		public String takeResult(int id) {
			// Removal makes each result readable once; an empty string means not ready or expired.
			String value = results.remove(id);
			return value == null ? "" : value;
		}

		@JavascriptInterface
		public void login(int id, String user, String password) {
			String token = "Basic " + Base64.encodeToString((user + ":" + password)
					.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
			authorization = token;
			loginIo.execute(() -> call(id, "/api/status", "", token));
		}

		@JavascriptInterface
		public void logout() {
			// Clearing the preview on `io` orders it after requests already queued there.
			authorization = "";
			io.execute(() -> {
				preview = null;
				previewId = null;
			});
		}

		@JavascriptInterface
		public void request(int id, String path, String body) {
			// Accepts the exact paths, or ids of 32 lowercase hex digits; for example
			// /api/jobs/<id>/image/2 passes, and /api/jobs/<id>/image/3 gets 400.
			if (!(path.equals("/api/prompt-library") || path.equals("/api/queue-name") ||
					path.equals("/api/gallery") || path.equals("/api/reference") ||
					path.equals("/api/register") || path.equals("/api/jobs") ||
					path.matches("/api/harness(/[0-9a-f]{32})?") ||
					path.matches("/api/jobs/[0-9a-f]{32}(/image(/[12])?)?"))) {
				complete(id, 400, "地址无效");
				return;
			}
			// Captured now, so a later login or logout does not change an already queued request.
			String token = authorization;
			io.execute(() -> call(id, path, body, token));
		}

		@JavascriptInterface
		public void save(int id, String jobId) {
			io.execute(() -> {
				Uri target = null;
				try {
					// `previewId` holds the path after /api/jobs/, so it must match `jobId` in
					// full; "<id>/image/1" is saved as Forge-<id>-image-1.png.
					if (preview == null || !jobId.equals(previewId)) throw new IOException("请先加载图片");
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DISPLAY_NAME,
							"Forge-" + jobId.replace('/', '-') + ".png");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
					values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Forge");
					// The entry stays pending while bytes are written and is published by the
					// update to 0 below.
					values.put(MediaStore.Images.Media.IS_PENDING, 1);
					target = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					if (target == null) throw new IOException();
					try (OutputStream out = getContentResolver().openOutputStream(target)) {
						out.write(preview);
					}
					values.clear();
					values.put(MediaStore.Images.Media.IS_PENDING, 0);
					getContentResolver().update(target, values, null, null);
					complete(id, 200, "已保存到相册 Pictures/Forge");
				} catch (Exception failure) {
					// Removes the half-written entry so no empty image is left behind.
					if (target != null) getContentResolver().delete(target, null, null);
					complete(id, 500, "保存失败，请检查手机剩余空间");
				}
			});
		}
	}

	/**
	 * Stores "status\nbody", for example "200\n…", and schedules removal after 60 000 ms in case
	 * the page never takes it.
	 */
	private void complete(int id, int status, String body) {
		results.put(id, status + "\n" + body);
		main.postDelayed(() -> results.remove(id), 60_000L);
	}

	/**
	 * Checks before each write: with limit 4096 and 4000 bytes held, a 200-byte chunk makes 4200
	 * and throws. The input stream is closed either way.
	 */
	private byte[] read(InputStream input, int limit) throws IOException {
		try (InputStream source = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[16 * 1024];
			int count;
			while ((count = source.read(buffer)) != -1) {
				if (out.size() + count > limit) throw new IOException("响应过大");
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}

	private void call(int id, String path, String body, String token) {
		call(id, path, body, token, null);
	}

	/**
	 * Two lowercase hex digits per byte, so 0x0a becomes "0a" and 32 bytes become 64 characters.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder(bytes.length * 2);
		for (byte item : bytes) out.append(Character.forDigit((item & 0xff) >>> 4, 16))
				.append(Character.forDigit(item & 0x0f, 16));
		return out.toString();
	}

	/**
	 * `slot` is non-null only for registration. Status calls get a timeout of 8 and all others 25;
	 * a non-2xx reply returns its status, with the body included only for 424, read up to 4096
	 * bytes.
	 */
	private void call(int id, String path, String body, String token, String slot) {
		int timeout = path.equals("/api/status") ? 8 : 25;
		try (Response response = StudioNetwork.open(path, body, token, timeout)) {
			int status = response.code();
			if (!response.isSuccessful()) {
				complete(id, status, status == 424 ? new String(read(response.body().byteStream(), 4096),
						StandardCharsets.UTF_8) : "");
				return;
			}
			if (slot != null) {
				// The slot must be committed before the token is adopted; if the write fails,
				// status 0 lets the user resubmit the same invite.
				if (!getPreferences(MODE_PRIVATE).edit().putString("inviteSlot", slot).commit()) {
					complete(id, 0, "设备凭据保存失败，可重新提交同一邀请码");
					return;
				}
				authorization = token;
			}
			if (path.contains("/image")) {
				// Image bytes up to 8 MiB are kept for `save` and also returned to the page as
				// Base64.
				preview = read(response.body().byteStream(), 8 * 1024 * 1024);
				previewId = path.substring("/api/jobs/".length());
				complete(id, status, Base64.encodeToString(preview, Base64.NO_WRAP));
			} else {
				// Gallery and job-list bodies may reach 512 KiB, and other bodies 64 KiB.
				int limit = path.equals("/api/gallery") || path.equals("/api/jobs")
						? 524_288 : 65_536;
				complete(id, status, new String(read(response.body().byteStream(), limit),
						StandardCharsets.UTF_8));
			}
		} catch (UnknownHostException failure) {
			complete(id, 0, "手机无法解析服务器域名，请切换网络后重试");
		} catch (SSLException failure) {
			complete(id, 0, "HTTPS 证书验证失败，请检查手机日期和时间，或切换网络");
		} catch (SocketTimeoutException failure) {
			complete(id, 0, "服务器响应超时，请重试或切换网络");
		} catch (Exception failure) {
			complete(id, 0, "手机连接失败，请用浏览器检查 studio.example 是否可访问");
		}
	}

	/**
	 * Serves the cached update.apk to the installer; `query` fills only the name and size columns,
	 * and all write operations throw.
	 */
	public static class UpdateFile extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "application/vnd.android.package-archive";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Only /update.apk opened with mode "r" is served; anything else reports
			// file-not-found.
			if (!"/update.apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException();
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] values, String sortOrder) {
			// With no projection requested, it reports display name and size.
			if (columns == null) columns = new String[] {MediaStore.MediaColumns.DISPLAY_NAME,
					MediaStore.MediaColumns.SIZE};
			MatrixCursor cursor = new MatrixCursor(columns);
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				if (MediaStore.MediaColumns.DISPLAY_NAME.equals(columns[i]))
					row[i] = "Forge-Studio.apk";
				if (MediaStore.MediaColumns.SIZE.equals(columns[i]))
					row[i] = new File(getContext().getCacheDir(), "update.apk").length();
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String where, String[] values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			throw new UnsupportedOperationException();
		}
	}
}
