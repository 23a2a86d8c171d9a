/*
 * Drives the AndroidSettings bridge through Page and checks what each call returns, starts or
 * logs, and which scripts reach the WebView. The areas covered are permission results, build
 * identity checks, audio routing, diagnostic log filtering, device id persistence, brand
 * detection, opening cached files, handling shared files, back and pause. A fresh MainActivity is
 * set up for each test.
 */
package com.zalnoro.lawyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Base64;
import androidx.core.content.FileProvider;
import com.zalnoro.lawyer.host.Page;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
  /**
   * JUnit makes one instance per test, so each test gets its own freshly set up MainActivity.
   */
  private final Page page = Page.open();

  @Before
  public void freshFileProviderRoots() {
    // FileProvider caches its roots statically, across Robolectric's per-test data dirs.
    ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
  }

  @Test
  public void permissionsAnswerThePage() throws Exception {
    // The mic result is answered with request code 100 and the camera result with 102; the page
    // hears each result as a script with granted true or false.
    page.call("requestMicPermission");
    assertEquals(Manifest.permission.RECORD_AUDIO,
        shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
    page.activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_GRANTED});
    String mic = page.events().get(0);
    // A grant sets window._micGranted and dispatches micPermission in the same script.
    assertTrue(mic.contains("window._micGranted=true") && mic.contains("'micPermission',{detail:{granted:true}}"));
    page.call("requestCameraPermission");
    page.activity.onRequestPermissionsResult(102, new String[] {Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(page.events().get(0).contains("'cameraPermission',{detail:{granted:false}}"));
    // hasCameraPermission and hasMicPermission read the current grant state, not the last
    // request's answer, so granting RECORD_AUDIO on the application turns hasMicPermission true.
    assertEquals(false, page.call("hasCameraPermission"));
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals(true, page.call("hasMicPermission"));
  }

  @Test
  public void versionIdentityAndSettings() throws Exception {
    // The version and package id are those of the huaweiuat build.
    assertEquals("1.1.51-huaweiuat", page.call("getAppVersion"));
    assertTrue(((String) page.call("getBuildIdentity")).contains("\"packageId\":\"com.zalnoro.lawyer.huaweiuat\""));
    page.call("openAppSettings");
    Intent settings = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // openAppSettings opens the details screen for this package.
    assertEquals("package:com.zalnoro.lawyer.huaweiuat", settings.getData().toString());
  }

  @Test
  public void identityIsCheckedFieldByField() {
    String[] good = {"nonprod", "android", "com.zalnoro.lawyer.huaweiuat", "app-nonprod-api.service.example", "2.14.23"};
    String[] fields = {"environment", "platform", "packageId", "apiHost", "sdkVersion"};
    // An identity whose five fields all match is accepted; a null identity fails as a whole with
    // the suffix identity.
    assertTrue(MainActivity.validateHuaweiUatIdentity(identity(good)).accepted);
    assertEquals("ANDROID_NONPROD_IDENTITY_MISMATCH:identity",
        MainActivity.validateHuaweiUatIdentity(null).typedError());
    for (int i = 0; i < fields.length; i++) {
      // Each field is tried with a suffix added, a leading space and an empty value. Every variant
      // fails naming just that field, so the comparison neither trims nor tolerates extra
      // characters.
      for (String bad : new String[] {good[i] + "x", " " + good[i], ""}) {
        String[] values = good.clone();
        values[i] = bad;
        assertEquals("ANDROID_NONPROD_IDENTITY_MISMATCH:" + fields[i],
            MainActivity.validateHuaweiUatIdentity(identity(values)).typedError());
      }
    }
  }

  private static MainActivity.AndroidBuildIdentity identity(String[] v) {
    return new MainActivity.AndroidBuildIdentity(v[0], v[1], v[2], v[3], v[4]);
  }

  @Test
  public void meetingAudioOutput() throws Exception {
    AudioManager audio = page.activity.getSystemService(AudioManager.class);
    for (int type : new int[] {AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE}) {
      // Both devices are registered as available communication devices so setAudioOutput has one
      // of each to choose from.
      shadowOf(audio).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);
    }
    page.call("setAudioOutput", "earpiece");
    // Routing to the earpiece also switches the mode to in-communication.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
    page.call("setAudioOutput", "speaker");
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    page.call("resetMeetingAudioOutput");
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    // The reset returns to normal mode and clears the chosen device.
    assertNull(audio.getCommunicationDevice());
  }

  @Test
  public void diagnosticsAreSanitized() throws Exception {
    ShadowLog.clear();
    // Four calls log only two lines. The first keeps its stage and kind but logs http 0 and code
    // UNKNOWN in place of 700 and secret-token; a stage of PHONE=138 or a kind of LEAK drops the
    // line entirely.
    page.call("logOneClickDiagnostic", "SDK_RESULT", "SDK_ERROR", 700, "secret-token");
    page.call("logOneClickDiagnostic", "SDK_RESULT", "HTTP_ERROR", 503, "600011");
    page.call("logOneClickDiagnostic", "PHONE=138", "SUCCESS", 200, "600000");
    page.call("logOneClickDiagnostic", "SDK_RESULT", "LEAK", 200, "600000");
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ZALNORO_AUTH_DIAG");
    assertEquals(2, logs.size());
    assertEquals("stage=SDK_RESULT kind=SDK_ERROR http=0 code=UNKNOWN", logs.get(0).msg);
    assertEquals("stage=SDK_RESULT kind=HTTP_ERROR http=503 code=600011", logs.get(1).msg);
  }

  @Test
  public void deviceIdIsKeptAcrossRestarts() throws Exception {
    String id = (String) page.call("getDeviceId");
    assertEquals(id, page.call("getDeviceId"));
    page.controller.pause().stop().destroy();
    // The id survives destroying the activity and opening a new one, and is 36 characters long.
    assertEquals(id, Page.open().call("getDeviceId"));
    assertEquals(36, id.length());
  }

  @Test
  public void huaweiFamilyDevices() throws Exception {
    assertEquals(false, page.call("isHuaweiDevice"));
    // Brand HONOR counts, and so does manufacturer HUAWEI under another brand.
    ShadowBuild.setBrand("HONOR");
    assertEquals(true, page.call("isHuaweiDevice"));
    ShadowBuild.setBrand("google");
    ShadowBuild.setManufacturer("HUAWEI");
    assertEquals(true, page.call("isHuaweiDevice"));
  }

  @Test
  public void openLocalFile() throws Exception {
    File cached = new File(page.activity.getCacheDir(), "doc.pdf");
    Files.write(cached.toPath(), new byte[] {1});
    assertEquals(true, page.call("openLocalFile", Uri.fromFile(cached).toString(), " "));
    Intent chooser = shadowOf(page.activity).getNextStartedActivity();
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("content://com.zalnoro.lawyer.huaweiuat.fileprovider/cache/doc.pdf", view.getData().toString());
    assertEquals("*/*", view.getType());
    File outside = new File(page.activity.getFilesDir(), "doc.pdf");
    Files.write(outside.toPath(), new byte[] {1});
    // A file outside the cache directory, a missing cache file and an empty uri all return false.
    assertEquals(false, page.call("openLocalFile", Uri.fromFile(outside).toString(), "application/pdf"));
    assertEquals(false, page.call("openLocalFile", Uri.fromFile(new File(cached + "2")).toString(), ""));
    assertEquals(false, page.call("openLocalFile", "", "application/pdf"));
    // Drains the earlier scripts so the next events call holds only the error.
    page.events();
    // With activity checking on, starting an activity that nothing handles throws, and the app
    // reports that to the page as zalnoro-file-open-error.
    shadowOf(page.activity.getApplication()).checkActivities(true);
    page.call("openLocalFile", Uri.fromFile(cached).toString(), "application/pdf");
    assertTrue(page.events().get(0).contains("'zalnoro-file-open-error'"));
  }

  @Test
  public void sharedFilesReachThePage() throws Exception {
    Intent launch = shared(Intent.ACTION_VIEW, "contract.txt", "合同");
    Page launched = Page.open(launch);
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    String event = launched.events().get(0);
    // The two characters take 6 bytes in UTF-8, which is the fileSize reported, and the content
    // arrives as unwrapped Base64.
    assertTrue(event.contains("'wechatFile'") && event.contains("fileName:'contract.txt'")
        && event.contains("mimeType:'text/plain'") && event.contains("fileSize:6")
        && event.contains("base64:'" + Base64.encodeToString("合同".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "'"));
    launched.controller.newIntent(shared(Intent.ACTION_SEND, "a'b.txt", "x"));
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // A quote in the file name is escaped with a backslash inside the script.
    assertTrue(launched.events().get(0).contains("fileName:'a\\'b.txt'"));
    launched.controller.newIntent(shared(Intent.ACTION_SEND, "empty.txt", ""));
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // An empty shared file produces no event.
    assertTrue(launched.events().isEmpty());
  }

  /**
   * Writes the text to a cache file and wraps its FileProvider uri: SEND carries it in
   * EXTRA_STREAM with a type, and other actions carry it as data and type.
   */
  private Intent shared(String action, String name, String text) throws Exception {
    File file = new File(page.activity.getCacheDir(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    Uri uri = FileProvider.getUriForFile(page.activity, "com.zalnoro.lawyer.huaweiuat.fileprovider", file);
    Intent intent = new Intent(action);
    if (Intent.ACTION_SEND.equals(action)) intent.putExtra(Intent.EXTRA_STREAM, uri).setType("text/plain");
    else intent.setDataAndType(uri, "text/plain");
    return intent;
  }

  @Test
  public void backAndPauseReachThePage() {
    page.events();
    page.activity.onBackPressed();
    // Back reaches the page as a plain script and does not finish the activity, while pause
    // arrives with a javascript: prefix.
    assertEquals("window.dispatchEvent(new Event('zalnoro-native-back'))", page.events().get(0));
    page.controller.pause();
    assertEquals("javascript:window.dispatchEvent(new Event('zalnoro-native-pause'))", page.events().get(0));
    assertFalse(page.activity.isFinishing());
  }
}
