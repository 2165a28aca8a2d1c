/*
 * Checks Platform's device queries on a Robolectric activity installed as Unity's current
 * activity, with each answer staged first through a shadow (GLES features, Wi-Fi info, phone
 * state, battery broadcast, memory info) or, for httpPost, a local server. setUp also clears the
 * serial Platform caches, and the serial test calls setUp again between steps so each fallback is
 * reached from scratch.
 */
package com.tordetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Mounted external storage is where the serial file is looked for, unless a test unmounts
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// getSerial keeps its first answer for the life of the process
		Field serial = Platform.class.getDeclaredField("mSerial");
		serial.setAccessible(true);
		// A static field, hence the null target.
		serial.set(null, null);
	}

	private void setWifi(String mac) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private void setImei(String imei) {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	@Test
	public void modelNamesTheHighestGlesVersion() {
		// The highest version is added neither first nor last; 0x30001 holds major 3 in the high
		// 16 bits and minor 1 in the low ones, giving "OpenGL3.1".
		for (int version : new int[] {0x20000, 0x30001, 0x30000}) {
			FeatureInfo gl = new FeatureInfo();
			gl.reqGlEsVersion = version;
			shadowOf(activity.getPackageManager()).addSystemAvailableFeature(gl);
		}
		assertEquals(Build.MODEL + "-" + Build.VERSION.RELEASE + " OpenGL3.1", Platform.getModel());
	}

	@Test
	public void serialIsTheReorderedMacFirst() {
		setWifi("00:1a:2b:3c:4d:5e");
		setImei("356938035643809");
		// The MAC's twelve hex digits, uppercased, taken at even positions then odd ones:
		// 001A2B3C4D5E gives 012345 then 0ABCDE.
		assertEquals("0123450ABCDE", Platform.getSerial());
	}

	@Test
	public void serialFallsBackToImeiThenFileThenNewTimestamp() throws Exception {
		setWifi("02:00:00:00:00:00"); // what Android 6 and later give every app
		setImei("356938035643809");
		// The fixed MAC is passed over, so the IMEI answers.
		assertEquals("356938035643809", Platform.getSerial());

		setUp();
		setWifi(null);
		// A five-digit IMEI isn't taken; the saved file's value is expected instead.
		setImei("12345");
		File saved = new File(Environment.getExternalStorageDirectory(), "ficon.pip");
		Files.write(saved.toPath(), "1500000000000".getBytes(StandardCharsets.UTF_8));
		assertEquals("1500000000000", Platform.getSerial());

		setUp();
		setWifi(null);
		// Without the permission there is no IMEI, and with the file deleted a new timestamp is
		// made and written back.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		assertTrue(saved.delete());
		long before = System.currentTimeMillis();
		String fresh = Platform.getSerial();
		assertTrue(Long.parseLong(fresh) >= before);
		assertEquals(fresh, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void serialFileIsKeptInFilesDirWithoutExternalStorage() {
		// Without external storage the file has to land in the app's files directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		setWifi(null);
		String fresh = Platform.getSerial();
		assertTrue(new File(activity.getFilesDir(), "ficon.pip").exists());
		assertEquals(fresh, Platform.loadSerialFromFile());
	}

	@Test
	public void batteryLevelComesFromTheLastBroadcast() {
		// 100 before any battery broadcast has been seen.
		assertEquals(100, Platform.getBatteryLevel());
		Platform.registerBatteryChange();
		// 45 of a scale of 50 is 45 × 100 / 50 = 90 percent.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		// Delivers the queued broadcast to the registered receiver.
		ShadowLooper.idleMainLooper();
		assertEquals(90, Platform.getBatteryLevel());
	}

	@Test
	public void wifiLevelIsScaledToCountOrMinusOneWithoutInfo() {
		setWifi("00:1a:2b:3c:4d:5e");
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		// Half signal on a scale of 5 levels gives 2.
		assertEquals(2, Platform.getWifiSignalStrength(5));
		UnityPlayer.currentActivity = Robolectric.buildActivity(NoWifiActivity.class).setup().get();
		// An activity with no Wi-Fi service yields -1.
		assertEquals(-1, Platform.getWifiSignalStrength(5));
	}

	public static class NoWifiActivity extends Activity {
		@Override
		public Object getSystemService(String name) {
			return Context.WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
		}
	}

	@Test
	public void memoryIsInMegabytes() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 1610612736 bytes is 1.5 × 1024 MB, i.e. 1536.
		mi.availMem = 1610612736L;
		// The extra 123 bytes fall away in the division down to megabytes.
		mi.totalMem = 4L * 1024 * 1024 * 1024 + 123;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		assertEquals(1536, Platform.getAvailMemory());
		assertEquals(4096, Platform.getTotalMemory());
	}

	@Test
	public void httpPostSendsTheBodyAndReturnsTheAnswer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// Echoing the method and the uppercased body shows both the POST and its body arrived.
			byte[] answer = (exchange.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8).toUpperCase())
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			byte[] answer = Platform.httpPost(url + "/echo", "login=7".getBytes(StandardCharsets.UTF_8));
			assertEquals("POST LOGIN=7", new String(answer, StandardCharsets.UTF_8));
			try {
				Platform.httpPost(url + "/missing", new byte[] {1});
				fail("a 404 gave a body");
			} catch (IOException expected) {
			}
		} finally {
			server.stop(0);
		}
		// The server is stopped, so nothing listens on that port any more.
		try {
			Platform.httpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/echo", new byte[] {1});
			fail("an unreachable server gave a body");
		} catch (IOException expected) {
		}
	}

	@Test
	public void pathsAreFilesDirAndExternalStorage() {
		assertEquals(activity.getFilesDir().getAbsolutePath(), Platform.getCachePath());
		// The method name is used as it stands.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), Platform.getStorgePath());
	}
}
