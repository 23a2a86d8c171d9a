/*
 * Hosts the bridge's WebView and exposes one JavaScript object, "AndroidSettings", whose methods
 * start native work. Results go back to the page later as window CustomEvents, sent through
 * evaluateJavascript on the WebView thread. One-click number login drives the auth SDK through
 * reflection. aliyunLoginOperations decides which operation is current and who may deliver its
 * single terminal result, while AliyunLifecycleState and delayed pause fences cancel a login once
 * neither this activity nor the SDK page is in the foreground. Cellular-only HTTP and a shared,
 * process-wide cellular route meet under cellularRouteLock, and gallery picks use a generation
 * counter to drop stale image reads. onCreate installs the bridge and lifecycle callbacks, and
 * onDestroy unregisters them, invalidates gallery work, releases the route and drops the WebView
 * reference.
 */
package com.zalnoro.lawyer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.mobile.auth.gatewayauth.AuthUIConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  /**
   * Monitor-guarded record of which login operation is handing off to the SDK auth page, which one
   * owns the page once it exists, and whether each activity is resumed. Every state change
   * increments generation. A pause fence built earlier therefore stops matching as soon as
   * anything happens after the pause. Main-thread lifecycle code and SDK callbacks share this
   * object only through its synchronized methods.
   */
  static final class AliyunLifecycleState {
    /**
     * Owner of the attached auth page activity. It is set only by attachAuthPage, which takes it
     * over from transitionOperation.
     */
    private AliyunLoginOperationRegistry.Operation authPageOperation;
    /**
     * Set from the moment a login token is requested until the SDK page's onActivityCreated
     * attaches it. While set, pauses of this activity are neither reported to the web page nor
     * treated as cancellation.
     */
    private AliyunLoginOperationRegistry.Operation transitionOperation;
    /**
     * Kept as a plain Object and compared only by reference, so events from any other activity
     * instance are rejected.
     */
    private Object authPageActivity;
    private boolean authPageResumed;
    private boolean mainActivityResumed;
    /**
     * Change counter captured by AliyunPauseFence. shouldCancel requires the captured value to
     * equal the live value, so any resume, attach or clear made after a pause voids that pause's
     * cancellation.
     */
    private int generation;

    /**
     * Starting a new handoff also detaches any earlier page, so that page's later resume or pause
     * events fail acceptsAliyunAuthPageEvent.
     */
    synchronized void markTransition(AliyunLoginOperationRegistry.Operation operation) {
      generation++;
      transitionOperation = operation;
      authPageOperation = null;
      authPageActivity = null;
      authPageResumed = false;
    }

    synchronized void clearExact(AliyunLoginOperationRegistry.Operation operation) {
      clearExact(operation, null);
    }

    /**
     * Ownership is worked out before operationCleanup runs and everything happens under the
     * monitor, so the cleanup cannot change what is cleared. When the operation owns neither slot,
     * generation is left alone and pending fences stay valid. A null operation never owns a slot
     * because ownsAliyunLifecycle requires a non-null owner.
     */
    synchronized void clearExact(AliyunLoginOperationRegistry.Operation operation, Runnable operationCleanup) {
      boolean ownsTransition = ownsAliyunLifecycle(transitionOperation, operation);
      boolean ownsAuthPage = ownsAliyunLifecycle(authPageOperation, operation);
      if (operationCleanup != null) operationCleanup.run();
      if (!ownsTransition && !ownsAuthPage) return;
      if (ownsTransition) transitionOperation = null;
      if (ownsAuthPage) {
        authPageOperation = null;
        authPageActivity = null;
        authPageResumed = false;
      }
      generation++;
    }

    /**
     * Moves ownership from the pending transition to the newly created page. It returns null when
     * no transition is pending, so an auth activity created outside a login flow attaches nothing.
     * The caller must still check that the returned operation is current.
     */
    synchronized AliyunLoginOperationRegistry.Operation attachAuthPage(Object activity) {
      AliyunLoginOperationRegistry.Operation operation = transitionOperation;
      if (operation == null || activity == null) return null;
      transitionOperation = null;
      authPageOperation = operation;
      authPageActivity = activity;
      authPageResumed = false;
      generation++;
      return operation;
    }

    /**
     * Accepted only for the exact attached activity while its operation is still the registry's
     * current one. A resumed page later makes shouldCancelAliyunLoginAfterPause return false for
     * its operation.
     */
    synchronized boolean resumeAuthPage(Object activity, AliyunLoginOperationRegistry.Operation current) {
      if (!acceptsAliyunAuthPageEvent(activity, authPageActivity, authPageOperation, current)) return false;
      authPageResumed = true;
      generation++;
      return true;
    }

    /**
     * The fence carries the generation after the increment. Example: generation 7 becomes 8 on
     * pause and the fence holds 8. If the main activity then resumes, the count goes to 9 and
     * shouldCancel sees 8 ≠ 9, so nothing is cancelled.
     */
    synchronized AliyunPauseFence pauseAuthPage(Object activity, AliyunLoginOperationRegistry.Operation current) {
      if (!acceptsAliyunAuthPageEvent(activity, authPageActivity, authPageOperation, current)) return null;
      authPageResumed = false;
      generation++;
      return new AliyunPauseFence(authPageOperation, generation);
    }

    /**
     * Only the destruction of the attached instance clears page ownership. Clearing goes through
     * clearExact, which also drops a matching transition and bumps generation.
     */
    synchronized void destroyAuthPage(Object activity) {
      if (activity != authPageActivity) return;
      clearExact(authPageOperation);
    }

    synchronized void resumeMainActivity() {
      mainActivityResumed = true;
      generation++;
    }

    /**
     * A fence is made even when no login is current. scheduleAliyunPauseCancellation returns at
     * once for a null operation, and shouldCancelAliyunLoginAfterPause rejects a null fence.
     */
    synchronized AliyunPauseFence pauseMainActivity(AliyunLoginOperationRegistry.Operation current) {
      mainActivityResumed = false;
      generation++;
      return new AliyunPauseFence(current, generation);
    }

    /**
     * Reads every field under the same lock and reduces the staleness check to one boolean for the
     * static rule below. A null fence always yields false.
     */
    synchronized boolean shouldCancel(
      AliyunPauseFence fence,
      AliyunLoginOperationRegistry.Operation current
    ) {
      return fence != null && shouldCancelAliyunLoginAfterPause(
        fence.operation,
        current,
        transitionOperation,
        authPageOperation,
        authPageResumed,
        mainActivityResumed,
        fence.generation == generation
      );
    }

    /**
     * Snapshot of both ownership slots taken under the monitor, so onPause decides against a
     * consistent pair.
     */
    synchronized boolean shouldDispatchNativePauseToWeb(
      AliyunLoginOperationRegistry.Operation current
    ) {
      return MainActivity.shouldDispatchNativePauseToWeb(current, transitionOperation, authPageOperation);
    }

    /**
     * Read-only accessors. They do not bump generation or change any slot.
     */
    synchronized AliyunLoginOperationRegistry.Operation transitionForTest() {
      return transitionOperation;
    }

    synchronized int generationForTest() {
      return generation;
    }
  }

  /**
   * Immutable snapshot of the current operation and generation at the moment of a pause. It is
   * later compared against live state after the grace delay.
   */
  static final class AliyunPauseFence {
    final AliyunLoginOperationRegistry.Operation operation;
    final int generation;

    AliyunPauseFence(AliyunLoginOperationRegistry.Operation operation, int generation) {
      this.operation = operation;
      this.generation = generation;
    }
  }

  private WebView mWebView;
  private static final int REQUEST_MICROPHONE = 100;
  private static final int REQUEST_GALLERY = 101;
  private static final int REQUEST_CAMERA = 102;
  private static final int REQUEST_GALLERY_PERMISSION = 103;
  private static final int REQUEST_COURT_LOGIN = 104;
  /**
   * 6 MiB ceiling on the decoded cellular request body, checked after base64 decoding.
   */
  private static final int MAX_CELLULAR_REQUEST_BYTES = 6 * 1024 * 1024;
  /**
   * Set just before the microphone prompt. A permission result with REQUEST_MICROPHONE is
   * forwarded to the page only while this is true, and then the flag is cleared.
   */
  private boolean micCallbackPending = false;
  /**
   * Filled only by onNewIntent when the WebView does not exist yet. onCreate consumes and clears
   * it.
   */
  private android.content.Intent pendingFileIntent = null;
  /**
   * One counter feeds cellular HTTP ids, route ids and verify ids. The string prefixes tell the
   * first two apart, and verify uses the raw number.
   */
  private AtomicInteger requestIdCounter = new AtomicInteger(0);
  private final AliyunLoginOperationRegistry aliyunLoginOperations = new AliyunLoginOperationRegistry();
  /**
   * Written only by startAliyunVerify. The login flow keeps its helper in aliyunLoginOperations
   * instead.
   */
  private volatile Object aliyunAuthHelper;
  private volatile int aliyunCarrierLogoResource;
  private volatile String aliyunCarrierLabel = "unknown";
  /**
   * Set by configureAliyunAuth and read on the UI thread in startAliyunLoginOnUi. An empty value
   * makes login fail with the "config" phase.
   */
  private String cachedApiKey;
  /**
   * Clamped to 1–9 by pickFromGallery and applied both to the picker extra and to how many
   * returned clip items are read.
   */
  private int gallerySelectionLimit = 9;
  private final ArrayList<String> galleryPreselectedUris = new ArrayList<>();
  /**
   * A single thread, so selected images are read and dispatched strictly in index order.
   */
  private final ExecutorService galleryExecutor = Executors.newSingleThreadExecutor();
  /**
   * Cached pool. Each cellular HTTP attempt blocks one thread for up to its timeout.
   */
  private final ExecutorService authNetworkExecutor = Executors.newCachedThreadPool();
  /**
   * Bumped on each picker launch and in onDestroy. Background readers compare against their
   * snapshot and stop dispatching once it moves.
   */
  private final AtomicInteger galleryResultGeneration = new AtomicInteger(0);

    /**
     * Expected values for the non-production build identity. ANDROID_NONPROD_IDENTITY_MISMATCH
     * prefixes the typed error sent back through the bridge.
     */
    private static final String ANDROID_NONPROD_IDENTITY_MISMATCH = "ANDROID_NONPROD_IDENTITY_MISMATCH";
    private static final String EXPECTED_HUAWEI_UAT_ENVIRONMENT = "nonprod";
    private static final String EXPECTED_HUAWEI_UAT_PLATFORM = "android";
    private static final String EXPECTED_HUAWEI_UAT_PACKAGE = "com.zalnoro.lawyer.huaweiuat";
    private static final String EXPECTED_HUAWEI_UAT_API_HOST = "app-nonprod-api.service.example";
    private static final String EXPECTED_HUAWEI_UAT_SDK_VERSION = "2.14.23";

    /**
     * Immutable identity tuple. getBuildIdentity sends it to the page as JSON, and
     * validateHuaweiUatIdentity checks it.
     */
    static final class AndroidBuildIdentity {
      final String environment;
      final String platform;
      final String packageId;
      final String apiHost;
      final String sdkVersion;

      AndroidBuildIdentity(
        String environment,
        String platform,
        String packageId,
        String apiHost,
        String sdkVersion
      ) {
        this.environment = environment;
        this.platform = platform;
        this.packageId = packageId;
        this.apiHost = apiHost;
        this.sdkVersion = sdkVersion;
      }

      /**
       * A JSON failure is rethrown as an unchecked IllegalStateException, so the bridge caller
       * gets an exception rather than partial JSON.
       */
      String toJson() {
        JSONObject json = new JSONObject();
        try {
          json.put("environment", environment);
          json.put("platform", platform);
          json.put("packageId", packageId);
          json.put("apiHost", apiHost);
          json.put("sdkVersion", sdkVersion);
        } catch (Exception error) {
          throw new IllegalStateException("android_build_identity_serialization_failed", error);
        }
        return json.toString();
      }
    }

    /**
     * Validation outcome. field names the first mismatching property and is empty when accepted.
     */
    static final class AndroidIdentityValidation {
      final boolean accepted;
      final String field;

      AndroidIdentityValidation(boolean accepted, String field) {
        this.accepted = accepted;
        this.field = field;
      }

      /**
       * Example: a package mismatch gives "ANDROID_NONPROD_IDENTITY_MISMATCH:packageId".
       */
      String typedError() {
        return ANDROID_NONPROD_IDENTITY_MISMATCH + ":" + field;
      }
    }

    /**
     * Checks run in a fixed order and the first failure wins. With a wrong packageId and a wrong
     * sdkVersion, the result names only "packageId". A null identity reports "identity".
     */
    static AndroidIdentityValidation validateHuaweiUatIdentity(AndroidBuildIdentity identity) {
      if (identity == null) return new AndroidIdentityValidation(false, "identity");
      if (!isExactNonBlank(identity.environment, EXPECTED_HUAWEI_UAT_ENVIRONMENT)) {
        return new AndroidIdentityValidation(false, "environment");
      }
      if (!isExactNonBlank(identity.platform, EXPECTED_HUAWEI_UAT_PLATFORM)) {
        return new AndroidIdentityValidation(false, "platform");
      }
      if (!isExactNonBlank(identity.packageId, EXPECTED_HUAWEI_UAT_PACKAGE)) {
        return new AndroidIdentityValidation(false, "packageId");
      }
      if (!isExactNonBlank(identity.apiHost, EXPECTED_HUAWEI_UAT_API_HOST)) {
        return new AndroidIdentityValidation(false, "apiHost");
      }
      if (!isExactNonBlank(identity.sdkVersion, EXPECTED_HUAWEI_UAT_SDK_VERSION)) {
        return new AndroidIdentityValidation(false, "sdkVersion");
      }
      return new AndroidIdentityValidation(true, "");
    }

    /**
     * Every field except packageId is a constant that already equals its expected value.
     * Validation of this identity can therefore only fail on the runtime package name.
     */
    private AndroidBuildIdentity currentAndroidBuildIdentity() {
      return new AndroidBuildIdentity(
        EXPECTED_HUAWEI_UAT_ENVIRONMENT,
        EXPECTED_HUAWEI_UAT_PLATFORM,
        getPackageName(),
        EXPECTED_HUAWEI_UAT_API_HOST,
        EXPECTED_HUAWEI_UAT_SDK_VERSION
      );
    }

    /**
     * Rejects null, blank and padded values even when trimming would match. Example: " nonprod"
     * fails because it differs from its trimmed form.
     */
    private static boolean isExactNonBlank(String value, String expected) {
      return value != null
        && !value.trim().isEmpty()
        && value.equals(value.trim())
        && expected.equals(value);
    }

    /**
     * Whenever a WebView exists, back is handed to the page as a 'zalnoro-native-back' event and
     * the default back handling is skipped. Only without a WebView, or when evaluateJavascript
     * throws, does the activity act on back itself.
     */
    @Override
    public void onBackPressed() {
      if (mWebView != null) {
        try {
          mWebView.evaluateJavascript("window.dispatchEvent(new Event('zalnoro-native-back'))", null);
          return;
        } catch (Exception ignored) {}
      }
      super.onBackPressed();
    }

  /**
   * Result of preparing the custom SDK auth page. startAliyunLoginOnUi proceeds to the provider
   * only when mayRequestProviderToken holds.
   */
  static final class AliyunAuthUiDecision {
    final boolean huaweiSafeSubset;
    final boolean privacyChecked;
    final boolean customUiApplied;
    final boolean smsFallbackRequired;
    final int externalNavigationAttempts;

    AliyunAuthUiDecision(
      boolean huaweiSafeSubset,
      boolean privacyChecked,
      boolean customUiApplied,
      boolean smsFallbackRequired,
      int externalNavigationAttempts
    ) {
      this.huaweiSafeSubset = huaweiSafeSubset;
      this.privacyChecked = privacyChecked;
      this.customUiApplied = customUiApplied;
      this.smsFallbackRequired = smsFallbackRequired;
      this.externalNavigationAttempts = externalNavigationAttempts;
    }

    /**
     * All four conditions must hold: custom UI applied, consent not pre-checked, no SMS fallback
     * and zero external navigation attempts. From executeAliyunAuthUiDecision, only the branch
     * where the applier completed without throwing satisfies them.
     */
    boolean mayRequestProviderToken() {
      return customUiApplied && !privacyChecked && !smsFallbackRequired && externalNavigationAttempts == 0;
    }
  }

  /**
   * Seam between the decision logic and the real SDK UI, so executeAliyunAuthUiDecision can be
   * exercised with any implementation.
   */
  interface AliyunAuthUiPort {
    void applyCustomNativeUi(boolean huaweiSafeSubset, boolean privacyChecked) throws Exception;
    void rejectExternalNavigation(String url);
  }

  interface AliyunAuthUiConfigApplier {
    void apply(boolean huaweiSafeSubset, boolean privacyChecked) throws Exception;
  }

  /**
   * Adapts a lambda into the port. A missing applier throws, and executeAliyunAuthUiDecision turns
   * that into the SMS fallback decision.
   */
  static final class ProductionAliyunAuthUiPort implements AliyunAuthUiPort {
    private final AliyunAuthUiConfigApplier applier;

    ProductionAliyunAuthUiPort(AliyunAuthUiConfigApplier applier) {
      this.applier = applier;
    }

    @Override
    public void applyCustomNativeUi(boolean huaweiSafeSubset, boolean privacyChecked) throws Exception {
      if (applier == null) throw new IllegalStateException("auth_ui_applier_missing");
      applier.apply(huaweiSafeSubset, privacyChecked);
    }

    /**
     * Throws unconditionally, so no URL passed here is ever opened.
     */
    @Override
    public void rejectExternalNavigation(String url) {
      throw new SecurityException("external auth fallback blocked");
    }
  }

  /**
   * Feeds setPrivacyState so the consent box starts unchecked. If this returned true,
   * executeAliyunAuthUiDecision would skip the UI and demand the SMS fallback.
   */
  static boolean carrierConsentDefaultChecked() {
    return false;
  }

  /**
   * Identity is checked only for the safe subset, and otherwise it is accepted. Both bridge call
   * sites pass true, so they always run the full check.
   */
  static AndroidIdentityValidation validateAliyunProviderIdentity(
    boolean huaweiSafeSubset,
    AndroidBuildIdentity identity
  ) {
    return huaweiSafeSubset ? validateHuaweiUatIdentity(identity) : new AndroidIdentityValidation(true, "");
  }

  /**
   * Three outcomes: pre-checked consent or a null port means no custom UI and SMS fallback; an
   * applier that throws means the same; success means custom UI with no fallback.
   * externalNavigationAttempts is always 0 here.
   */
  static AliyunAuthUiDecision executeAliyunAuthUiDecision(
    boolean huaweiSafeSubset,
    AliyunAuthUiPort port
  ) {
    boolean privacyChecked = carrierConsentDefaultChecked();
    if (privacyChecked || port == null) {
      return new AliyunAuthUiDecision(huaweiSafeSubset, privacyChecked, false, true, 0);
    }
    try {
      port.applyCustomNativeUi(huaweiSafeSubset, privacyChecked);
      return new AliyunAuthUiDecision(huaweiSafeSubset, privacyChecked, true, false, 0);
    } catch (Exception unsafe) {
      return new AliyunAuthUiDecision(huaweiSafeSubset, privacyChecked, false, true, 0);
    }
  }

  /**
   * A stale operation cannot take the transition slot, so a late token request from a superseded
   * login does not suppress pause handling for the current one.
   */
  private void markAliyunTransition(AliyunLoginOperationRegistry.Operation operation) {
    if (!aliyunLoginOperations.isCurrent(operation)) return;
    aliyunLifecycleState.markTransition(operation);
  }

  private void clearAliyunLifecycle(AliyunLoginOperationRegistry.Operation operation) {
    aliyunLifecycleState.clearExact(operation);
  }

    /**
     * Pure rule used by resume and pause. The event must come from the attached instance, the
     * attached operation must exist, and it must be the same object as the current operation.
     */
    static boolean acceptsAliyunAuthPageEvent(
      Object activity,
      Object authPageActivity,
      AliyunLoginOperationRegistry.Operation authPageOperation,
      AliyunLoginOperationRegistry.Operation currentOperation
    ) {
      return activity != null
        && activity == authPageActivity
        && authPageOperation != null
        && authPageOperation == currentOperation;
    }

    /**
     * Reference equality with a non-null owner. Passing null as the candidate never matches.
     */
    static boolean ownsAliyunLifecycle(
      AliyunLoginOperationRegistry.Operation owner,
      AliyunLoginOperationRegistry.Operation candidate
    ) {
      return owner != null && owner == candidate;
    }

    /**
     * Delay before a pause is re-checked. A resume of either activity within 350 ms bumps
     * generation and voids the pending cancellation.
     */
    static final long ALIYUN_PAUSE_GRACE_MS = 350L;

    /**
     * The page hears about a native pause unless the current login is mid-handoff or owns the auth
     * page. Example: current A with transition A gives false, so leaving for the SDK page is not
     * reported as an app pause.
     */
    static boolean shouldDispatchNativePauseToWeb(
      AliyunLoginOperationRegistry.Operation current,
      AliyunLoginOperationRegistry.Operation transition,
      AliyunLoginOperationRegistry.Operation authPage
    ) {
      return current == null || (transition != current && authPage != current);
    }

    /**
     * Cancels only when the fenced operation is still current, nothing has changed since the
     * pause, the main activity is not resumed, no transition is pending for it, and it either does
     * not own the page or the page is paused. Example: page paused with fence A at 8, generation
     * still 8 after 350 ms, main paused, page owned by A and not resumed — the result is true.
     */
    static boolean shouldCancelAliyunLoginAfterPause(
      AliyunLoginOperationRegistry.Operation fence,
      AliyunLoginOperationRegistry.Operation current,
      AliyunLoginOperationRegistry.Operation transition,
      AliyunLoginOperationRegistry.Operation authPage,
      boolean authPageResumed,
      boolean mainActivityResumed,
      boolean generationMatches
    ) {
      // Any resume or attach after the pause shows up as a generation mismatch and ends the check
      // here.
      if (fence == null || fence != current || !generationMatches || mainActivityResumed) return false;
      if (transition == fence) return false;
      // A paused page owned by the fenced operation cancels, as does one owned by nothing or by
      // another operation.
      return authPage != fence || !authPageResumed;
    }

    /**
     * Main-looper handler, so the delayed checks run on the same thread as lifecycle callbacks.
     */
    private final Handler aliyunLifecycleHandler = new Handler(Looper.getMainLooper());
    private final AliyunLifecycleState aliyunLifecycleState = new AliyunLifecycleState();
    /**
     * Registered at most once per activity and unregistered in onDestroy.
     */
    private Application.ActivityLifecycleCallbacks aliyunAuthPageCallbacks;

    /**
     * Recognises SDK auth activities by package prefix and class-name suffix, and never counts
     * this activity.
     */
    private boolean isAliyunSdkAuthActivity(Activity activity) {
      if (activity == null || activity == this) return false;
      String className = activity.getClass().getName();
      return className.startsWith("com.mobile.auth.gatewayauth.")
        && className.endsWith("LoginAuthActivity");
    }

    /**
     * Application-wide callbacks, because the SDK page is a separate activity that this activity
     * does not create itself.
     */
    private void registerAliyunAuthPageLifecycle() {
      if (aliyunAuthPageCallbacks != null) return;
      aliyunAuthPageCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
          // Attaching consumes the pending transition. If the returned owner is no longer current,
          // the attach is undone straight away. A null owner clears nothing.
          if (!isAliyunSdkAuthActivity(activity)) return;
          AliyunLoginOperationRegistry.Operation owner = aliyunLifecycleState.attachAuthPage(activity);
          if (!aliyunLoginOperations.isCurrent(owner)) {
            aliyunLifecycleState.clearExact(owner);
          }
        }

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {
          // The result is ignored. An accepted resume only flips authPageResumed and bumps
          // generation.
          if (!isAliyunSdkAuthActivity(activity)) return;
          aliyunLifecycleState.resumeAuthPage(activity, aliyunLoginOperations.getCurrent());
        }

        @Override
        public void onActivityPaused(Activity activity) {
          if (!isAliyunSdkAuthActivity(activity)) return;
          // A fence exists only when the pause was accepted for the current operation, so pauses
          // of unrelated or stale pages schedule nothing.
          AliyunPauseFence fence = aliyunLifecycleState.pauseAuthPage(
            activity,
            aliyunLoginOperations.getCurrent()
          );
          if (fence != null) scheduleAliyunPauseCancellation(fence.operation, fence);
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        // Identity-checked inside destroyAuthPage, so only the attached instance releases
        // ownership.
        @Override
        public void onActivityDestroyed(Activity activity) {
          if (!isAliyunSdkAuthActivity(activity)) return;
          aliyunLifecycleState.destroyAuthPage(activity);
        }
      };
      getApplication().registerActivityLifecycleCallbacks(aliyunAuthPageCallbacks);
    }

    /**
     * After the grace delay, the login is cancelled only if the fence still holds. claimTerminal
     * gives at most one terminal outcome, and a null ticket means another path already ended the
     * operation. The lifecycle is cleared before the page is closed, so the close itself cannot
     * queue another cancellation.
     */
    private void scheduleAliyunPauseCancellation(
      AliyunLoginOperationRegistry.Operation pauseOperation,
      AliyunPauseFence pauseFence
    ) {
      if (pauseOperation == null) return;
      aliyunLifecycleHandler.postDelayed(() -> {
        AliyunLoginOperationRegistry.Operation current = aliyunLoginOperations.getCurrent();
        if (!aliyunLifecycleState.shouldCancel(pauseFence, current)) return;
        // Claiming here races with SDK success or failure callbacks. Whichever claims first
        // delivers, and the other gets null.
        AliyunLoginOperationRegistry.TerminalTicket ticket =
          aliyunLoginOperations.claimTerminal(pauseOperation);
        if (ticket == null) return;
        clearAliyunLifecycle(pauseOperation);
        closeAliyunLoginPageInternal(ticket);
        sendAliyunLoginResult(
          ticket,
          false,
          "cancelled",
          "号码认证已取消，请使用短信验证码登录"
        );
      }, ALIYUN_PAUSE_GRACE_MS);
    }

    /**
     * Serialises the terminal result and evaluates it on the WebView thread under the "web:result"
     * effect key. Only when the registry runs that effect does finishAliyunTerminalDelivery
     * follow. JSONObject.toString output is a valid object literal, so it is inlined into the
     * script directly.
     */
    private void sendAliyunLoginResult(
      AliyunLoginOperationRegistry.TerminalTicket ticket,
      boolean ok,
      String tokenOrCode,
      String errorMessage
    ) {
      if (ticket == null || mWebView == null) return;
      try {
        JSONObject detail = new JSONObject();
        detail.put("requestId", ticket.getRequestId());
        detail.put("ok", ok);
        if (ok) {
          detail.put("token", tokenOrCode);
        } else {
          detail.put("errorCode", tokenOrCode);
          detail.put("message", errorMessage);
        }
        String detailJson = detail.toString();
        String js = "window.dispatchEvent(new CustomEvent('aliyunLoginResult',{detail:"
          + detailJson + "}))";
        // Both the effect and the delivery completion run on the WebView thread, after the
        // encoding above.
        mWebView.post(() -> {
          if (!aliyunLoginOperations.runClaimedEffect(ticket, "web:result",
              () -> {
            try {
              mWebView.evaluateJavascript("javascript:" + js, null);
            } catch (Exception ignoredWebError) {
              logAliyun(null, "web_result", "webview");
            }
          })) return;
          // Reports that "web:result" is done. Delivery completes only once "ui:page_close" is
          // done too.
          finishAliyunTerminalDelivery(ticket);
        });
      } catch (Exception ignored) {
        logAliyun(null, "result_encode", "webview");
      }
    }

    /**
     * Marks the main activity resumed after the bridge's own resume. Any fence taken at the last
     * pause becomes stale.
     */
    @Override
    public void onResume() {
      super.onResume();
      aliyunLifecycleState.resumeMainActivity();
    }

    /**
     * The page event is sent before super.onPause. The fence is taken even with no login running.
     * With a null current operation, scheduleAliyunPauseCancellation returns immediately.
     */
    @Override
    public void onPause() {
      AliyunLoginOperationRegistry.Operation current = aliyunLoginOperations.getCurrent();
      // Skipped while the login is handing off to or showing the SDK page, so the page does not
      // treat opening that page as the app being paused.
      if (mWebView != null && aliyunLifecycleState.shouldDispatchNativePauseToWeb(current)) {
        try {
          mWebView.evaluateJavascript(
            "javascript:window.dispatchEvent(new Event('zalnoro-native-pause'))",
            null
          );
        } catch (Exception ignored) {}
      }
      // Even when the page was notified, the pause is fenced. A login that does not own the
      // transition or page is cancelled 350 ms later if nothing resumes.
      AliyunPauseFence fence = aliyunLifecycleState.pauseMainActivity(current);
      scheduleAliyunPauseCancellation(current, fence);
      super.onPause();
    }

  /**
   * The lifecycle callbacks are registered before the WebView is configured, so an auth page
   * created early is still tracked.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Guarded internally, so a repeated onCreate on the same instance does not register twice.
    registerAliyunAuthPageLifecycle();
    mWebView = getBridge().getWebView();

    mWebView.setBackgroundColor(Color.rgb(0x1E, 0x6F, 0xFF));
    android.content.pm.ApplicationInfo appInfo = getApplicationInfo();
    // Remote WebView debugging is turned on only for debuggable builds.
    if ((appInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    mWebView.setWebViewClient(new MyWebViewClient(getBridge()));
    mWebView.setWebChromeClient(new MyWebChromeClient(getBridge()));
    android.webkit.WebSettings settings = mWebView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    // HTTP subresources on HTTPS pages are always blocked.
    settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);

    // Bridge methods are invoked on a WebView background thread, so anything touching views,
    // activities or the SDK UI is moved with runOnUiThread or a post.
    mWebView.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void requestMicPermission() {
        // The flag is set before the prompt. The answer arrives in onRequestPermissionsResult,
        // which pushes it to the page.
        micCallbackPending = true;
        ActivityCompat.requestPermissions(
          MainActivity.this,
          new String[]{ Manifest.permission.RECORD_AUDIO },
          REQUEST_MICROPHONE
        );
      }

      @JavascriptInterface
      public boolean hasMicPermission() {
        return ContextCompat.checkSelfPermission(
          MainActivity.this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;
      }

      @JavascriptInterface
      public String getAppVersion() {
        try {
          return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
          // Fallback version string returned when the package lookup fails.
          return "1.1.3";
        }
      }

      @JavascriptInterface
      public void setAudioOutput(String output) {
        // AudioManager routing is changed on the UI thread, never on the bridge thread.
        runOnUiThread(() -> applyMeetingAudioOutput(output));
      }

      @JavascriptInterface
      public void resetMeetingAudioOutput() {
        runOnUiThread(() -> resetMeetingAudioOutputInternal());
      }

      @JavascriptInterface
      public void openAppSettings() {
        // Opens this app's system settings page in a new task so the user can grant permissions
        // denied before.
        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(android.net.Uri.parse("package:" + getPackageName()));
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }

      @JavascriptInterface
      public void requestCameraPermission() {
        ActivityCompat.requestPermissions(
          MainActivity.this,
          new String[]{ Manifest.permission.CAMERA },
          REQUEST_CAMERA
        );
      }

      @JavascriptInterface
      public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(
          MainActivity.this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;
      }

      // Clamps the count to 1–9: 0 becomes 1 and 20 becomes 9. The preselection list is cleared
      // first, so invalid JSON leaves it empty. When the permission is missing, the picker is
      // launched later from onRequestPermissionsResult.
      @JavascriptInterface
      public void pickFromGallery(int maxCount, String preselectedUrisJson) {
        gallerySelectionLimit = Math.max(1, Math.min(9, maxCount));
        galleryPreselectedUris.clear();
        try {
          // A null argument is treated as an empty array. Empty or non-string entries that
          // optString turns into "" are skipped.
          JSONArray uris = new JSONArray(preselectedUrisJson == null ? "[]" : preselectedUrisJson);
          for (int index = 0; index < uris.length(); index += 1) {
            String uri = uris.optString(index, "");
            if (!uri.isEmpty()) galleryPreselectedUris.add(uri);
          }
        } catch (Exception ignored) {}
        // The media-images permission applies from TIRAMISU on, and the storage permission before
        // that.
        String perm = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
          ? "android.permission.READ_MEDIA_IMAGES"
          : "android.permission.READ_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(MainActivity.this, perm) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(MainActivity.this, new String[]{perm}, REQUEST_GALLERY_PERMISSION);
          return;
        }
        launchImagePicker();
      }

      @JavascriptInterface
      public String getBuildIdentity() {
        return currentAndroidBuildIdentity().toJson();
      }

      // Writes one allowlisted diagnostic line. An unknown stage or outcome drops the call
      // entirely. A status outside 100–599 becomes 0, and a code that is neither six digits nor
      // listed is logged as UNKNOWN. Example: (SDK_RESULT, SDK_ERROR, 42, "abc") logs http=0
      // code=UNKNOWN.
      @JavascriptInterface
      public void logOneClickDiagnostic(String stage, String outcome, int httpStatus, String code) {
        if (stage == null || !Arrays.asList(
          "CONFIG_START",
          "CONFIG_RESPONSE",
          "NATIVE_CONFIGURE",
          "AUTH_PAGE_OPENED",
          "SDK_RESULT",
          "EXCHANGE_START",
          "EXCHANGE_RESPONSE",
          "EXCHANGE_COMPLETE",
          "SESSION_APPLY",
          "SESSION_READY",
          "SESSION_APPLY_FAILED",
          "LOGIN_FLOW_FAILED",
          "NAVIGATION_FAILED",
          "NAVIGATION_REDIRECTED",
          "SESSION_CHANGED",
          "SESSION_REJECTED",
          "STALE_SESSION_REJECTION_IGNORED"
        ).contains(stage)) return;
        if (outcome == null || !Arrays.asList(
          "PENDING",
          "SUCCESS",
          "HTTP_RECEIVED",
          "HTTP_ERROR",
          "TRANSPORT_ERROR",
          "SERVICE_ERROR",
          "SDK_ERROR",
          "CLIENT_ERROR",
          "TARGET_ERROR"
        ).contains(outcome)) return;
        // Out-of-range values, including negatives, are logged as 0 rather than as the raw number.
        int status = httpStatus >= 100 && httpStatus <= 599 ? httpStatus : 0;
        // Six-digit codes pass through because they are SDK result codes. Any other free text is
        // replaced, so arbitrary strings never reach the log.
        boolean knownCode = code != null && (
          code.matches("[0-9]{6}")
          || Arrays.asList(
            "AUTH_CHANNEL_ATTESTATION_REQUIRED",
            "AUTH_CHANNEL_TICKET_INVALID",
            "AUTH_CHANNEL_TICKET_REPLAYED",
            "AUTH_CHANNEL_TICKET_EXPIRED",
            "AUTH_CHANNEL_PROVIDER_OUTCOME_UNKNOWN",
            "AUTH_CHANNEL_SESSION_ISSUE_FAILED",
            "ALIYUN_PROVIDER_RESPONSE_INVALID",
            "NONPROD_AUTH_NOT_FOUND",
            "ANDROID_AUTH_RESPONSE_TARGET_MISMATCH"
          ).contains(code)
        );
        String safeCode = knownCode ? code : "UNKNOWN";
        Log.i("ZALNORO_AUTH_DIAG", "stage=" + stage + " kind=" + outcome + " http=" + status + " code=" + safeCode);
      }

      @JavascriptInterface
      public void configureAliyunAuth(String apiKey) {
        AndroidIdentityValidation validation = validateAliyunProviderIdentity(
          true,
          currentAndroidBuildIdentity()
        );
        // Throwing here leaves cachedApiKey unchanged.
        if (!validation.accepted) throw new SecurityException(validation.typedError());
        cachedApiKey = apiKey == null ? "" : apiKey.trim();
      }

      // A random UUID is made on first use and stored in private preferences. apply writes
      // asynchronously, but later reads in this process see the in-memory value.
      @JavascriptInterface
      public String getDeviceId() {
        SharedPreferences preferences = getSharedPreferences("zalnoro_install", MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", "");
        if (deviceId.isEmpty()) {
          deviceId = UUID.randomUUID().toString();
          preferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
      }

      // Returns the id at once. The outcome arrives later as a zalnoroCellularHttpResult event
      // carrying the same id.
      @JavascriptInterface
      public String requestCellularHttp(String payload) {
        int requestId = requestIdCounter.incrementAndGet();
        String id = "cell-" + requestId;
        requestCellularHttpInternal(id, payload);
        return id;
      }

      @JavascriptInterface
      public boolean isHuaweiDevice() {
        return isHuaweiFamilyDevice();
      }

      @JavascriptInterface
      public String requestCellularRoute(int timeoutMs) {
        int requestId = requestIdCounter.incrementAndGet();
        String id = "route-" + requestId;
        requestCellularRouteInternal(id, timeoutMs);
        return id;
      }

      @JavascriptInterface
      public void releaseCellularRoute() {
        releaseCellularRouteInternal();
      }

      // After trimming, the ticket must be 20–512 characters and the device id 1–128. Otherwise an
      // app_auth_missing failure event is sent at once and no activity starts. The real result
      // comes back in onActivityResult with REQUEST_COURT_LOGIN.
      @JavascriptInterface
      public void openCourtLogin(String handoffTicket, String deviceId) {
        String ticket = handoffTicket == null ? "" : handoffTicket.trim();
        String safeDeviceId = deviceId == null ? "" : deviceId.trim();
        if (
          ticket.length() < 20
          || ticket.length() > 512
          || safeDeviceId.isEmpty()
          || safeDeviceId.length() > 128
        ) {
          dispatchCourtLoginResult(
            false,
            false,
            "app_auth_missing",
            "应用登录状态无效，请重新登录后再试",
            0,
            0,
            false,
            false
          );
          return;
        }
        // The activity is started from the UI thread, since this method runs on the bridge thread.
        runOnUiThread(() -> {
          android.content.Intent intent = new android.content.Intent(MainActivity.this, CourtLoginActivity.class);
          intent.putExtra("zalnoro_court_handoff_ticket", ticket);
          intent.putExtra("zalnoro_device_id", safeDeviceId);
          startActivityForResult(intent, REQUEST_COURT_LOGIN);
        });
      }

      // Starting twice while an operation is ACTIVE returns the existing id instead of beginning a
      // new one. The check and begin share one lock on the registry. The 15 s watchdog is handed
      // to installTimeout as a cancel runnable and a schedule runnable, and the code that opens
      // the page cancels it.
      @JavascriptInterface
      public String startAliyunLogin() {
        AliyunLoginOperationRegistry.Operation operation;
        // Locking the registry object makes the ACTIVE check and begin atomic against concurrent
        // bridge calls.
        synchronized (aliyunLoginOperations) {
          AliyunLoginOperationRegistry.Operation existing = aliyunLoginOperations.getCurrent();
          if (existing != null && existing.getState() == AliyunLoginOperationRegistry.State.ACTIVE) {
            return existing.getRequestId();
          }
          operation = aliyunLoginOperations.begin();
        }
        // A separate main-looper handler per login, so removeCallbacks affects only this
        // operation's timeout.
        Handler watchdog = new Handler(Looper.getMainLooper());
        Runnable timeout = () -> finishAliyunFailure(
          operation,
          "600015",
          "号码认证准备超时，请使用短信验证码登录",
          "timeout"
        );
        // The watchdog fails the login with "600015" if the page has not opened within 15000 ms.
        aliyunLoginOperations.installTimeout(
          operation,
          () -> watchdog.removeCallbacks(timeout),
          () -> watchdog.postDelayed(timeout, 15000)
        );

        // runActiveEffect under key "ui:start" is given the start on the UI thread.
        runOnUiThread(() -> aliyunLoginOperations.runActiveEffect(
          operation,
          "ui:start",
          () -> startAliyunLoginOnUi(operation)
        ));
        return operation.getRequestId();
      }

      // Runs the full start sequence on the UI thread: identity, key, token listener, helper
      // instance, registry attach, key, logo, UI config, click listener, environment check, then
      // accelerateLoginPage. The prelogin listener requests the token whether prelogin succeeds or
      // fails. Any reflection exception ends in an sdk_error failure.
      private void startAliyunLoginOnUi(AliyunLoginOperationRegistry.Operation operation) {
        try {
          AndroidIdentityValidation identity = validateAliyunProviderIdentity(
            true,
            currentAndroidBuildIdentity()
          );
          if (!identity.accepted) {
            finishAliyunFailure(
              operation,
              ANDROID_NONPROD_IDENTITY_MISMATCH,
              "非生产一键登录安装包身份不匹配",
              "identity:" + identity.field
            );
            return;
          }
          String key = cachedApiKey == null ? "" : cachedApiKey;
          // An empty key stops the flow with phase "config" before the SDK is touched.
          if (key.isEmpty()) {
            finishAliyunFailure(operation, "sdk_error", "号码认证配置尚未加载", "config");
            return;
          }
          Class<?> helperClass = Class.forName("com.mobile.auth.gatewayauth.PhoneNumberAuthHelper");
          Class<?> tokenListenerClass = Class.forName("com.mobile.auth.gatewayauth.TokenResultListener");
          Object tokenListener = java.lang.reflect.Proxy.newProxyInstance(
            helperClass.getClassLoader(),
            new Class[]{ tokenListenerClass },
            (proxy, method, args) -> {
              // Listener calls without a first argument are ignored, so only result payloads are
              // parsed.
              if (args == null || args.length == 0 || args[0] == null) return null;
              try {
                JSONObject result = new JSONObject(String.valueOf(args[0]));
                String code = result.optString("code", "");
                String token = result.optString("token", "");
                logAliyun(operation, code, "token_callback");
                // "600001" is treated as the page having opened: the watchdog is cancelled and an
                // auth_page/opened status is sent.
                if ("600001".equals(code)) {
                  aliyunLoginOperations.cancelTimeout(operation);
                  sendStatus(operation, "auth_page", "opened");
                } else if ("600000".equals(code) && !token.isEmpty()) {
                  finishAliyunSuccess(operation, token);
                } else if (
                  code.startsWith("700")
                  && !"700000".equals(code)
                  && !"700001".equals(code)
                ) {
                  // Codes starting with "700" are forwarded as ui_event statuses, except the two
                  // the click listener treats as cancellation. Those two fall through to the
                  // failure branch below.
                  sendStatus(operation, "ui_event", code);
                } else if (!"600001".equals(code) && !"600000".equals(code)) {
                  // Everything else fails the login. An empty code becomes "600002" and an empty
                  // message gets a default. Only the first terminal claim actually delivers.
                  String message = result.optString("msg", "");
                  finishAliyunFailure(
                    operation,
                    code.isEmpty() ? "600002" : code,
                    message.isEmpty() ? "号码认证失败" : message,
                    "token_failure"
                  );
                }
              } catch (Exception ignored) {
                finishAliyunFailure(operation, "parse_error", "号码认证返回数据解析错误", "parse");
              }
              return null;
            }
          );
          Object helper = helperClass
            .getMethod("getInstance", android.content.Context.class, tokenListenerClass)
            .invoke(null, MainActivity.this, tokenListener);
          // If the registry refuses the helper, the flow stops here without SDK configuration or a
          // failure event.
          if (!aliyunLoginOperations.attachHelper(operation, helper)) return;
          if (!key.isEmpty()) {
            helperClass.getMethod("setAuthSDKInfo", String.class).invoke(helper, key);
          }
          prepareAliyunCarrierLogo(helper);
          boolean huaweiSafeSubset = isHuaweiFamilyDevice();
          // The consent state is fixed false. An exception in applyAliyunAuthUiConfig turns into
          // an SMS fallback decision rather than propagating.
          AliyunAuthUiDecision uiDecision = executeAliyunAuthUiDecision(
            huaweiSafeSubset,
            new ProductionAliyunAuthUiPort(
              (safeSubset, privacyChecked) -> applyAliyunAuthUiConfig(helper, safeSubset, privacyChecked)
            )
          );
          // No token is requested when the custom UI could not be applied. The login fails with
          // "auth_ui_unavailable".
          if (!uiDecision.mayRequestProviderToken()) {
            finishAliyunFailure(
              operation,
              "auth_ui_unavailable",
              "一键登录页面暂不可用，请使用短信验证码登录",
              "ui_config"
            );
            return;
          }
          // Installed before the environment check. If installation fails the flow continues, but
          // click-based cancellation is not reported.
          installAliyunUiClickListener(operation, helperClass, helper);

          // Only an exact Boolean.TRUE passes. null or any other value fails with "600025".
          Object available = helperClass.getMethod("checkEnvAvailable").invoke(helper);
          if (!Boolean.TRUE.equals(available)) {
            finishAliyunFailure(
              operation,
              "600025",
              "当前网络不支持一键登录，请使用短信验证码登录",
              "environment"
            );
            return;
          }

          Class<?> preLoginListenerClass = Class.forName("com.mobile.auth.gatewayauth.PreLoginResultListener");
          Object preLoginListener = java.lang.reflect.Proxy.newProxyInstance(
            helperClass.getClassLoader(),
            new Class[]{ preLoginListenerClass },
            (proxy, method, args) -> {
              // Either prelogin outcome proceeds to getLoginToken. A failure only adds a log line
              // and a "fallback" status.
              if ("onTokenSuccess".equals(method.getName())) {
                sendStatus(operation, "prelogin", "ready");
                requestAliyunLoginToken(operation, helperClass, helper);
              } else if ("onTokenFailed".equals(method.getName())) {
                logAliyun(operation, "prelogin_fallback", "prelogin");
                sendStatus(operation, "prelogin", "fallback");
                requestAliyunLoginToken(operation, helperClass, helper);
              }
              return null;
            }
          );
          // The SDK receives 5000 as accelerateLoginPage's int argument, with the prelogin
          // listener as the second.
          helperClass
            .getMethod("accelerateLoginPage", int.class, preLoginListenerClass)
            .invoke(helper, 5000, preLoginListener);
        } catch (Exception ignored) {
          finishAliyunFailure(operation, "sdk_error", "号码认证 SDK 调用异常", "start_exception");
        }
      }

      // Every click is forwarded as a ui_click status. Codes "700000" and "700001" end the login
      // as failures with phase "ui_cancel". Installation errors are only logged.
      private void installAliyunUiClickListener(
        AliyunLoginOperationRegistry.Operation operation,
        Class<?> helperClass,
        Object helper
      ) {
        try {
          Class<?> clickListenerClass = Class.forName(
            "com.mobile.auth.gatewayauth.AuthUIControlClickListener"
          );
          Object listener = java.lang.reflect.Proxy.newProxyInstance(
            helperClass.getClassLoader(),
            new Class[]{ clickListenerClass },
            (proxy, method, args) -> {
              String code = args != null && args.length > 0 && args[0] != null
                ? String.valueOf(args[0])
                : "";
              sendStatus(operation, "ui_click", code);
              // The two codes end the flow here. The token listener also treats them as failures,
              // but claimTerminal lets only one delivery happen.
              if ("700000".equals(code) || "700001".equals(code)) {
                finishAliyunFailure(
                  operation,
                  code,
                  "700001".equals(code)
                    ? "用户切换其他登录方式"
                    : "用户取消一键登录",
                  "ui_cancel"
                );
              }
              return null;
            }
          );
          helperClass
            .getMethod("setUIClickListener", clickListenerClass)
            .invoke(helper, listener);
        } catch (Exception ignoredUiFallback) {
          logAliyun(operation, "ui_listener", "ui_config");
        }
      }

      // May be called on an SDK thread, so the launch goes to the UI thread under effect key
      // "sdk:get_login_token".
      private void requestAliyunLoginToken(
        AliyunLoginOperationRegistry.Operation operation,
        Class<?> helperClass,
        Object helper
      ) {
        runOnUiThread(() -> aliyunLoginOperations.runActiveEffect(
          operation,
          "sdk:get_login_token",
          () -> {
            try {
              // The transition must be recorded before getLoginToken. The SDK page's
              // onActivityCreated can only attach to an existing transition, and onPause must see
              // it to stay quiet.
              markAliyunTransition(operation);
              helperClass
                .getMethod("getLoginToken", android.content.Context.class, int.class)
                .invoke(helper, MainActivity.this, 10000);
            } catch (Exception ignoredLaunchFailure) {
              // Clearing comes first so the failed handoff does not leave a transition that would
              // block pause handling.
              clearAliyunLifecycle(operation);
              finishAliyunFailure(
                operation,
                "sdk_error",
                "无法打开号码认证页",
                "get_login_token"
              );
            }
          }
        ));
      }

      // The lifecycle is cleared before publishing, so a pause while the page closes cannot cancel
      // a successful login. publishSuccess returns null when the operation can no longer publish,
      // and nothing is closed or sent then.
      private void finishAliyunSuccess(
        AliyunLoginOperationRegistry.Operation operation,
        String token
      ) {
        // Order matters: clear lifecycle, publish, close page, send result.
        // finishAliyunTerminalDelivery waits for the last two.
        clearAliyunLifecycle(operation);
        AliyunLoginOperationRegistry.TerminalTicket ticket = aliyunLoginOperations.publishSuccess(
          operation,
          token,
          System.currentTimeMillis()
        );
        if (ticket == null) return;
        closeAliyunLoginPageInternal(ticket);
        sendResult(ticket, true, token, "ok");
      }

      // The lifecycle is cleared unconditionally, even when another path already claimed the
      // terminal. The code is logged, the page closed and the result sent only by the claimant.
      private void finishAliyunFailure(
        AliyunLoginOperationRegistry.Operation operation,
        String errorCode,
        String errorMessage,
        String phase
      ) {
        // Clearing before the claim means a stale watchdog or callback still releases lifecycle
        // slots the operation owns.
        clearAliyunLifecycle(operation);
        AliyunLoginOperationRegistry.TerminalTicket ticket =
          aliyunLoginOperations.claimTerminal(operation);
        if (ticket == null) return;
        // Logged only once per operation, by the path that won the claim.
        logAliyun(operation, errorCode, phase);
        closeAliyunLoginPageInternal(ticket);
        sendResult(ticket, false, errorCode, errorMessage);
      }

      // Independent of the login registry. The AtomicBoolean settled lets exactly one of timeout,
      // success, failure, parse error or SDK exception send a result. The key is read from
      // manifest meta-data rather than from configureAliyunAuth.
      @JavascriptInterface
      public void startAliyunVerify() {
        int requestId = requestIdCounter.incrementAndGet();
        Handler timeout = new Handler(Looper.getMainLooper());
        // Each winner also removes the 15 s timeout, so the timeout runnable's own compareAndSet
        // is only reached when nothing else settled first.
        AtomicBoolean settled = new AtomicBoolean(false);
        Runnable timeoutFailure = () -> {
          if (!settled.compareAndSet(false, true)) return;
          sendVerifyResult(requestId, false, "600015", "本机号码校验超时");
        };
        // Posted before the SDK is touched, so a hang anywhere below still produces a "600015"
        // result.
        timeout.postDelayed(timeoutFailure, 15000);
        runOnUiThread(() -> {
          String key = "";
          try {
            android.content.pm.ApplicationInfo appInfo = getPackageManager()
              .getApplicationInfo(getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            // A missing meta-data bundle or key leaves key empty, and setAuthSDKInfo is then
            // skipped.
            if (meta != null) key = meta.getString("com.aliyun.auth.meta.AppKey", "");
          } catch (Exception ignored) {}
          try {
            Class<?> helperClass = Class.forName("com.mobile.auth.gatewayauth.PhoneNumberAuthHelper");
            Class<?> listenerClass = Class.forName("com.mobile.auth.gatewayauth.TokenResultListener");
            Object listener = java.lang.reflect.Proxy.newProxyInstance(
              helperClass.getClassLoader(),
              new Class[]{ listenerClass },
              (proxy, method, args) -> {
                if (args == null || args.length == 0 || args[0] == null) return null;
                try {
                  JSONObject result = new JSONObject(String.valueOf(args[0]));
                  String code = result.optString("code", "");
                  String token = result.optString("token", "");
                  // Success needs "600000" plus a non-empty token. "600001" is ignored, and every
                  // other code, including "600000" without a token, settles as a failure.
                  if ("600000".equals(code) && !token.isEmpty()) {
                    if (!settled.compareAndSet(false, true)) return null;
                    timeout.removeCallbacks(timeoutFailure);
                    sendVerifyResult(requestId, true, token, "ok");
                  } else if (!"600001".equals(code)) {
                    if (!settled.compareAndSet(false, true)) return null;
                    timeout.removeCallbacks(timeoutFailure);
                    // An empty code becomes "600011". A missing msg falls back to the default
                    // message.
                    String message = result.optString("msg", "本机号码校验失败");
                    sendVerifyResult(requestId, false, code.isEmpty() ? "600011" : code, message);
                  }
                } catch (Exception ignored) {
                  if (settled.compareAndSet(false, true)) {
                    timeout.removeCallbacks(timeoutFailure);
                    sendVerifyResult(requestId, false, "parse_error", "号码校验结果解析失败");
                  }
                }
                return null;
              }
            );
            Object helper = helperClass
              .getMethod("getInstance", android.content.Context.class, listenerClass)
              .invoke(null, MainActivity.this, listener);
            // Stored only here, after getInstance returned.
            aliyunAuthHelper = helper;
            if (key != null && !key.isEmpty()) {
              helperClass.getMethod("setAuthSDKInfo", String.class).invoke(helper, key);
            }
            helperClass.getMethod("setAuthListener", listenerClass).invoke(helper, listener);
            // 10000 is passed as getVerifyToken's int argument. The result comes through the
            // listener set on the line above.
            helperClass.getMethod("getVerifyToken", int.class).invoke(helper, 10000);
          } catch (Exception ignored) {
            logAliyun(null, "verify_error", "verify");
            if (settled.compareAndSet(false, true)) {
              timeout.removeCallbacks(timeoutFailure);
              sendVerifyResult(requestId, false, "sdk_error", "本机号码校验 SDK 调用异常");
            }
          }
        });
      }

      // With a current operation, the terminal is claimed first so later SDK callbacks cannot
      // deliver another result. Otherwise the existing terminal ticket, if any, is reused. A null
      // ticket makes the close a no-op.
      @JavascriptInterface
      public void closeAliyunLoginPage() {
        AliyunLoginOperationRegistry.Operation current = aliyunLoginOperations.getCurrent();
        AliyunLoginOperationRegistry.TerminalTicket ticket = current == null
          ? aliyunLoginOperations.currentTerminalTicket()
          : aliyunLoginOperations.claimTerminal(current);
        closeAliyunLoginPageInternal(ticket);
      }

      // file: URIs are accepted only when their canonical path lies in an app cache directory and
      // names a regular file. They are then turned into FileProvider content URIs. Other schemes
      // pass through unchanged. true means the chooser was scheduled, and a failure to open it is
      // reported by the 'zalnoro-file-open-error' event instead.
      @JavascriptInterface
      public boolean openLocalFile(String source, String rawMimeType) {
        try {
          if (source == null || source.trim().isEmpty()) return false;
          android.net.Uri original = android.net.Uri.parse(source);
          android.net.Uri viewUri = original;
          // getCanonicalFile resolves "..", so a path written under the cache but pointing outside
          // it fails isInsideCacheDir.
          if ("file".equalsIgnoreCase(original.getScheme())) {
            File cached = new File(original.getPath()).getCanonicalFile();
            if (!isInsideCacheDir(cached)) return false;
            if (!cached.exists() || !cached.isFile()) return false;
            // The authority is the package name plus ".fileprovider". getUriForFile throws if the
            // provider does not cover the path, and that returns false below.
            viewUri = FileProvider.getUriForFile(
              MainActivity.this,
              getPackageName() + ".fileprovider",
              cached
            );
          }
          final String mimeType = rawMimeType == null || rawMimeType.trim().isEmpty()
            ? "*/*"
            : rawMimeType.trim();
          final android.net.Uri safeUri = viewUri;
          runOnUiThread(() -> {
            try {
              android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
              intent.setDataAndType(safeUri, mimeType);
              intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
              startActivity(android.content.Intent.createChooser(intent, "打开文件"));
            } catch (Exception e) {
              Log.e("ZALNORO_FILE", "open cached file failed", e);
              try {
                JSONObject error = new JSONObject();
                error.put("message", "手机中没有可打开该文件的应用");
                String js = "window.dispatchEvent(new CustomEvent('zalnoro-file-open-error',{detail:"
                  + error.toString() + "}))";
                mWebView.evaluateJavascript("javascript:" + js, null);
              } catch (Exception ignored) {}
            }
          });
          // Returned before the chooser runs, because it is posted to the UI thread.
          return true;
        } catch (Exception e) {
          Log.e("ZALNORO_FILE", "prepare cached file failed", e);
          return false;
        }
      }

      // Delegates to the registry with the current wall-clock time.
      @JavascriptInterface
      public String consumeAliyunPendingResult(String requestId) {
        return aliyunLoginOperations.consumePendingResult(
          requestId,
          System.currentTimeMillis()
        );
      }

      // Encodes a progress event and runs it through runActiveEffect under a key built from phase
      // and status. Example: "web:status:auth_page:opened". An encoding failure is only logged.
      private void sendStatus(
        AliyunLoginOperationRegistry.Operation operation,
        String phase,
        String status
      ) {
        try {
          JSONObject detail = new JSONObject();
          detail.put("requestId", operation.getRequestId());
          detail.put("phase", phase);
          detail.put("status", status);
          String detailJson = detail.toString();
          String js = "window.dispatchEvent(new CustomEvent('aliyunLoginStatus',{detail:"
              + detailJson + "}))";
          // Each distinct phase/status pair gets its own effect key.
          String key = "web:status:" + phase + ":" + status;
          mWebView.post(() -> aliyunLoginOperations.runActiveEffect(operation, key, () -> {
            try {
              mWebView.evaluateJavascript("javascript:" + js, null);
            } catch (Exception ignoredWebError) {
              logAliyun(operation, "web_status", "webview");
            }
          }));
        } catch (Exception ignoredEncodeError) {
          logAliyun(operation, "status_encode", "webview");
        }
      }

      // Thin forwarder so bridge methods reach the activity-level sender.
      private void sendResult(
        AliyunLoginOperationRegistry.TerminalTicket ticket,
        boolean ok,
        String tokenOrCode,
        String errorMessage
      ) {
        MainActivity.this.sendAliyunLoginResult(ticket, ok, tokenOrCode, errorMessage);
      }

      // Verify results carry the numeric request id and go straight to the WebView with no
      // registry gating. A null mWebView here would throw inside the try and be dropped.
      private void sendVerifyResult(int requestId, boolean ok, String tokenOrCode, String errorMessage) {
        try {
          JSONObject detail = new JSONObject();
          detail.put("requestId", requestId);
          detail.put("ok", ok);
          if (ok) {
            detail.put("token", tokenOrCode);
          } else {
            detail.put("errorCode", tokenOrCode);
            detail.put("message", errorMessage);
          }
          String detailJson = detail.toString();
          String js = "window.dispatchEvent(new CustomEvent('aliyunVerifyResult',{detail:"
            + detailJson + "}))";
          mWebView.post(() -> {
            try {
              mWebView.evaluateJavascript("javascript:" + js, null);
            } catch (Exception ignoredWebError) {}
          });
        } catch (Exception ignoredEncodeError) {}
      }
    }, "AndroidSettings");

    // A file intent queued before the WebView existed wins over the launch intent, and the return
    // prevents handling both.
    if (pendingFileIntent != null) {
      android.content.Intent pending = pendingFileIntent;
      pendingFileIntent = null;
      mWebView.postDelayed(() -> handleExternalFile(pending), 2500);
      return;
    }
    // The 2500 ms delay means the page receives the file event only if its listener exists by
    // then.
    if (isExternalFileIntent(getIntent())) {
      android.content.Intent launchIntent = getIntent();
      mWebView.postDelayed(() -> handleExternalFile(launchIntent), 2500);
    }
  }

  /**
   * Compares canonical paths against the internal and external cache roots, with a trailing
   * separator. Example: root ".../cache" accepts ".../cache/a.pdf" but rejects ".../cache2/a.pdf".
   * A null external cache directory is skipped.
   */
  private boolean isInsideCacheDir(File file) throws IOException {
    String path = file.getCanonicalPath();
    for (File base : new File[]{ getCacheDir(), getExternalCacheDir() }) {
      if (base == null) continue;
      String root = base.getCanonicalPath();
      // A root that already ends in the separator is not given a second one.
      if (path.startsWith(root.endsWith(File.separator) ? root : root + File.separator)) return true;
    }
    return false;
  }

  /**
   * The process-wide cellular route: manager, bound network and the callback that owns it. All
   * three change only under this lock, here and in CellularHttpRequest.
   */
  private final Object cellularRouteLock = new Object();
  private ConnectivityManager cellularRouteManager;
  private Network cellularRouteNetwork;
  private ConnectivityManager.NetworkCallback cellularRouteCallback;

  /**
   * Keeps one cellular network bound to the whole process. A bound network is reused; otherwise
   * the old callback is dropped and a new request is made. Each callback acts only while it is
   * still cellularRouteCallback. Results go to the page as zalnoroCellularRouteResult events.
   */
  private void requestCellularRouteInternal(String requestId, int timeoutMs) {
    // Example: 0 becomes the 8000 default, 1000 rises to 3000 and 60000 falls to 15000.
    int routeTimeoutMs = timeoutMs <= 0 ? 8000 : timeoutMs;
    routeTimeoutMs = Math.max(3000, Math.min(routeTimeoutMs, 15000));
    ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (connectivity == null) {
      dispatchCellularRouteResult(requestId, false, "无法取得蜂窝网络服务");
      return;
    }

    synchronized (cellularRouteLock) {
      // Reuse re-binds the process and reports at once, without a new system request.
      if (cellularRouteNetwork != null) {
        boolean bound = connectivity.bindProcessToNetwork(cellularRouteNetwork);
        Log.i("ZalnoroCellularRoute", "reused cellular route " + requestId + ", bound=" + bound);
        dispatchCellularRouteResult(requestId, bound, bound ? "" : "蜂窝网络路由绑定失败");
        return;
      }

      // Only one route callback stays registered, so an earlier request's onAvailable can no
      // longer bind the process.
      ConnectivityManager.NetworkCallback previous = cellularRouteCallback;
      if (previous != null) {
        try { connectivity.unregisterNetworkCallback(previous); } catch (Exception ignored) {}
        cellularRouteCallback = null;
      }
      cellularRouteManager = connectivity;
      NetworkRequest request = new NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build();
      ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          boolean bound;
          synchronized (cellularRouteLock) {
            // A callback that has been replaced or cleared does nothing, so superseded requests
            // neither bind nor report.
            if (cellularRouteCallback != this) return;
            bound = connectivity.bindProcessToNetwork(network);
            if (bound) cellularRouteNetwork = network;
          }
          Log.i("ZalnoroCellularRoute", "available " + requestId + ", bound=" + bound);
          dispatchCellularRouteResult(requestId, bound, bound ? "" : "蜂窝网络路由绑定失败");
        }

        @Override
        public void onUnavailable() {
          synchronized (cellularRouteLock) {
            // Timeout or refusal clears the slot and reports failure.
            if (cellularRouteCallback != this) return;
            cellularRouteCallback = null;
            cellularRouteNetwork = null;
          }
          Log.w("ZalnoroCellularRoute", "unavailable " + requestId);
          dispatchCellularRouteResult(requestId, false, "蜂窝网络路由不可用");
        }

        @Override
        public void onLost(Network network) {
          synchronized (cellularRouteLock) {
            // Only loss of the bound network unbinds the process. The callback stays registered,
            // and the page is not notified.
            if (cellularRouteNetwork == null || !cellularRouteNetwork.equals(network)) return;
            connectivity.bindProcessToNetwork(null);
            cellularRouteNetwork = null;
          }
          Log.w("ZalnoroCellularRoute", "cellular route lost");
        }
      };
      cellularRouteCallback = callback;
      Log.i("ZalnoroCellularRoute", "requesting cellular route " + requestId);
      try {
        // With a timeout, the platform calls onUnavailable if no network appears in time. That
        // reaches the failure branch above.
        connectivity.requestNetwork(request, callback, routeTimeoutMs);
      } catch (Exception e) {
        // A request that could not be placed leaves no callback recorded.
        cellularRouteCallback = null;
        Log.w("ZalnoroCellularRoute", "route request failed " + requestId, e);
        dispatchCellularRouteResult(requestId, false, "蜂窝网络路由启动失败");
      }
    }
  }

  /**
   * Unbinds the process, unregisters the owning callback and clears all three fields. Calling it
   * with nothing held only clears nulls and logs.
   */
  private void releaseCellularRouteInternal() {
    synchronized (cellularRouteLock) {
      if (cellularRouteManager != null) {
        try { cellularRouteManager.bindProcessToNetwork(null); } catch (Exception ignored) {}
        if (cellularRouteCallback != null) {
          try { cellularRouteManager.unregisterNetworkCallback(cellularRouteCallback); }
          catch (Exception ignored) {}
        }
      }
      cellularRouteCallback = null;
      cellularRouteNetwork = null;
      cellularRouteManager = null;
    }
    Log.i("ZalnoroCellularRoute", "released cellular route");
  }

  /**
   * message is added only on failure, with a default when none is given.
   */
  private void dispatchCellularRouteResult(String requestId, boolean ok, String errorMessage) {
    try {
      JSONObject detail = new JSONObject();
      detail.put("requestId", requestId);
      detail.put("ok", ok);
      if (!ok) detail.put("message", errorMessage == null ? "蜂窝网络路由不可用" : errorMessage);
      String js = "window.dispatchEvent(new CustomEvent('zalnoroCellularRouteResult',{detail:"
        + detail.toString() + "}))";
      if (mWebView != null) {
        mWebView.post(() -> {
          try { mWebView.evaluateJavascript("javascript:" + js, null); }
          catch (Exception ignored) {}
        });
      }
    } catch (Exception ignored) {}
  }

  /**
   * Parses the page's JSON request. Only GET or POST to the one allowed HTTPS host, on the default
   * port, under /api/v1/, passes. bodyBase64 takes precedence over body, and the timeout is
   * clamped to 3–30 s with a 12 s default. Bad JSON, a malformed URL or invalid base64 all end in
   * the generic "invalid parameters" event.
   */
  private void requestCellularHttpInternal(String requestId, String payload) {
    try {
      JSONObject request = new JSONObject(payload == null ? "{}" : payload);
      URL url = new URL(request.optString("url", ""));
      String method = request.optString("method", "GET").trim().toUpperCase(Locale.US);
      // The method is trimmed and upper-cased first, so " post " is accepted as POST.
      if (!isAllowedCellularAuthUrl(url) || (!"GET".equals(method) && !"POST".equals(method))) {
        dispatchCellularHttpResult(
          requestId, false, 0, "", "蜂窝网络回退仅允许访问生产接口");
        return;
      }
      JSONObject headers = request.optJSONObject("headers");
      String body = request.optString("body", "");
      String bodyBase64 = request.optString("bodyBase64", "");
      boolean responseBase64 = request.optBoolean("responseBase64", false);
      byte[] bodyBytes = null;
      // When bodyBase64 is present it replaces body entirely. An empty bodyBase64 leaves bodyBytes
      // null and body is sent for POST.
      if (!bodyBase64.isEmpty()) {
        // The encoded length is capped at 9437184 characters (9 MiB) before decoding. Decoded
        // bytes are then checked against the 6 MiB limit.
        if (bodyBase64.length() > 9437184) {
          dispatchCellularHttpResult(requestId, false, 0, "", "蜂窝网络请求体过大");
          return;
        }
        bodyBytes = Base64.decode(bodyBase64, Base64.DEFAULT);
        if (bodyBytes.length > MAX_CELLULAR_REQUEST_BYTES) {
          dispatchCellularHttpResult(requestId, false, 0, "", "蜂窝网络请求体过大");
          return;
        }
      }
      // Example: 1000 rises to 3000, 45000 falls to 30000, and an absent value gives 12000.
      int timeoutMs = Math.max(3000, Math.min(request.optInt("timeoutMs", 12000), 30000));

      ConnectivityManager connectivity =
        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      if (connectivity == null) {
        dispatchCellularHttpResult(
          requestId, false, 0, "", "无法取得蜂窝网络服务");
        return;
      }

      CellularHttpRequest pending = new CellularHttpRequest(
        requestId,
        connectivity,
        url,
        method,
        headers == null ? new JSONObject() : headers,
        body,
        bodyBytes,
        responseBase64,
        timeoutMs
      );
      Network preferredNetwork;
      // Snapshot under the lock. A route lost afterwards shows up as a failing execute and the
      // single retry.
      synchronized (cellularRouteLock) {
        preferredNetwork = cellularRouteNetwork;
      }
      pending.start(preferredNetwork);
    } catch (Exception e) {
      // Any exception above, including a missing "url", reports the same failure.
      Log.w("ZalnoroCellularHttp", "invalid request " + requestId, e);
      dispatchCellularHttpResult(requestId, false, 0, "", "蜂窝网络请求参数无效");
    }
  }

  private boolean isAllowedCellularAuthUrl(URL url) {
    String path = url.getPath() == null ? "" : url.getPath();
    return "https".equalsIgnoreCase(url.getProtocol())
      && "api.service.example".equalsIgnoreCase(url.getHost())
      && url.getPort() == -1
      && path.startsWith("/api/v1/");
  }

  /**
   * ok means the exchange finished, not that the HTTP status was a success. A 404 arrives with ok
   * true and status 404.
   */
  private void dispatchCellularHttpResult(
    String requestId,
    boolean ok,
    int status,
    String body,
    String errorMessage
  ) {
    try {
      JSONObject detail = new JSONObject();
      detail.put("requestId", requestId);
      detail.put("ok", ok);
      // status is 0 whenever the request never got a response.
      detail.put("status", status);
      detail.put("body", body == null ? "" : body);
      if (!ok) detail.put("message", errorMessage == null ? "蜂窝网络连接异常" : errorMessage);

      String js = "window.dispatchEvent(new CustomEvent('zalnoroCellularHttpResult',{detail:"
        + detail.toString() + "}))";
      if (mWebView != null) {
        mWebView.post(() -> {
          try {
            mWebView.evaluateJavascript("javascript:" + js, null);
          } catch (Exception ignored) {}
        });
      }
    } catch (Exception ignored) {}
  }

  /**
   * One cellular HTTP request with at most one retry. started allows one execution per attempt,
   * finished allows one dispatch, and the network callback is unregistered on finish unless it was
   * promoted to the shared route.
   */
  private final class CellularHttpRequest {
    /**
     * 2 MiB ceiling on the response body, enforced while reading.
     */
    private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
    private ConnectivityManager.NetworkCallback networkCallback;
    private Network preferredNetwork;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Set on the first preferred-route failure, so a second failure on the same route goes
     * straight to finish.
     */
    private boolean retryingAfterPreferredFailure = false;
    /**
     * Set when this request's callback became the shared route. finish then leaves it registered,
     * and onLost maintains the route instead of failing.
     */
    private boolean preserveNetworkCallback = false;
    private final String requestId;
    private final ConnectivityManager connectivityManager;
    private final URL url;
    private final String method;
    private final JSONObject headers;
    private final String body;
    private final byte[] bodyBytes;
    private final boolean responseBase64;
    private final int timeoutMs;

    CellularHttpRequest(
      String requestId,
      ConnectivityManager connectivityManager,
      URL url,
      String method,
      JSONObject headers,
      String body,
      byte[] bodyBytes,
      boolean responseBase64,
      int timeoutMs
    ) {
      this.requestId = requestId;
      this.connectivityManager = connectivityManager;
      this.url = url;
      this.method = method;
      this.headers = headers;
      this.body = body == null ? "" : body;
      this.bodyBytes = bodyBytes;
      this.responseBase64 = responseBase64;
      this.timeoutMs = timeoutMs;
    }

    /**
     * A cached route runs immediately on the executor. Without one, a fresh cellular network is
     * requested.
     */
    void start(Network preferredNetwork) {
      this.preferredNetwork = preferredNetwork;
      if (preferredNetwork != null && started.compareAndSet(false, true)) {
        Log.i("ZalnoroCellularHttp", "reusing active cellular route for " + requestId);
        authNetworkExecutor.execute(() -> execute(preferredNetwork));
        return;
      }
      requestFreshNetwork(false);
    }

    /**
     * Asks for a cellular network with internet and runs the request on the first one offered.
     * When promoteToPersistentRoute is true, that network is bound to the process and this
     * callback becomes the shared route owner. It does nothing once the request has finished.
     */
    private void requestFreshNetwork(boolean promoteToPersistentRoute) {
      if (finished.get()) return;
      NetworkRequest request = new NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build();
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          // onAvailable can fire again for the same request. Only the first call starts execution.
          if (!started.compareAndSet(false, true)) return;
          // Promotion replaces any other registered route callback and records this one only if
          // binding succeeded.
          if (promoteToPersistentRoute) {
            boolean bound;
            synchronized (cellularRouteLock) {
              try {
                if (cellularRouteCallback != null && cellularRouteCallback != this) {
                  connectivityManager.unregisterNetworkCallback(cellularRouteCallback);
                }
              } catch (Exception ignored) {}
              bound = connectivityManager.bindProcessToNetwork(network);
              if (bound) {
                cellularRouteManager = connectivityManager;
                cellularRouteNetwork = network;
                cellularRouteCallback = this;
                preserveNetworkCallback = true;
              }
            }
            Log.i("ZalnoroCellularHttp",
              "refreshed persistent cellular route for " + requestId + ", bound=" + bound);
          }
          authNetworkExecutor.execute(() -> execute(network));
        }

        @Override
        public void onUnavailable() {
          // Covers both refusal and the requestNetwork timeout.
          finish(false, 0, "", "蜂窝网络不可用或请求超时");
        }

        @Override
        public void onLost(Network network) {
          // A promoted callback outlives the request, so losing the network only unbinds the
          // shared route.
          if (preserveNetworkCallback) {
            synchronized (cellularRouteLock) {
              if (cellularRouteNetwork != null && cellularRouteNetwork.equals(network)) {
                connectivityManager.bindProcessToNetwork(null);
                cellularRouteNetwork = null;
                cellularRouteCallback = null;
              }
            }
            Log.w("ZalnoroCellularHttp", "refreshed cellular route lost " + requestId);
            return;
          }
          // After finish this is a no-op, because finished is already set.
          finish(false, 0, "", "蜂窝网络连接已断开");
        }
      };
      try {
        Log.i("ZalnoroCellularHttp", "requesting fresh cellular network for " + requestId);
        connectivityManager.requestNetwork(request, networkCallback, timeoutMs);
      } catch (Exception e) {
        Log.w("ZalnoroCellularHttp", "requestNetwork failed " + requestId, e);
        finish(false, 0, "", "无法切换到蜂窝网络");
      }
    }

    /**
     * Tears down the shared route only if it is still the failing network, so a route replaced
     * meanwhile is left alone.
     */
    private void invalidatePreferredRoute(Network network) {
      synchronized (cellularRouteLock) {
        if (cellularRouteNetwork == null || !cellularRouteNetwork.equals(network)) return;
        try { connectivityManager.bindProcessToNetwork(null); } catch (Exception ignored) {}
        try {
          if (cellularRouteCallback != null) {
            connectivityManager.unregisterNetworkCallback(cellularRouteCallback);
          }
        } catch (Exception ignored) {}
        cellularRouteNetwork = null;
        cellularRouteCallback = null;
        cellularRouteManager = null;
      }
    }

    /**
     * Runs on the executor. Success calls finish, and an exception may trigger the single
     * fresh-network retry.
     */
    private void execute(Network network) {
      HttpsURLConnection connection = null;
      try {
        // Opening through the Network object ties the socket to that network whatever the process
        // binding is. The cast holds because only https URLs get here.
        connection = (HttpsURLConnection) network.openConnection(url);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        // Redirects are returned to the page as-is rather than followed, so a redirect cannot lead
        // off the allowed host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Identity encoding makes the byte cap apply to the raw body the server sends.
        connection.setRequestProperty("Accept-Encoding", "identity");
        Iterator<String> names = headers.keys();
        while (names.hasNext()) {
          String name = names.next();
          String value = headers.optString(name, "");
          // Empty names or values are skipped, along with Host, Content-Length and Connection,
          // which the connection sets itself.
          if (
            !name.isEmpty()
            && !value.isEmpty()
            && !"Host".equalsIgnoreCase(name)
            && !"Content-Length".equalsIgnoreCase(name)
            && !"Connection".equalsIgnoreCase(name)
          ) {
            connection.setRequestProperty(name, value);
          }
        }
        if ("POST".equals(method)) {
          connection.setDoOutput(true);
          // Defaults to JSON only when the page supplied no Content-Type.
          if (connection.getRequestProperty("Content-Type") == null) {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          }
          byte[] payload = bodyBytes != null ? bodyBytes : body.getBytes(StandardCharsets.UTF_8);
          // Fixed-length streaming sends the exact byte count and avoids buffering the body again.
          connection.setFixedLengthStreamingMode(payload.length);
          try (OutputStream output = connection.getOutputStream()) {
            output.write(payload);
          }
        }
        int responseCode = connection.getResponseCode();
        // Error statuses read the error stream, which may be null. readLimitedBytes turns that
        // into an empty body.
        byte[] response = readLimitedBytes(
          responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream(),
          MAX_RESPONSE_BYTES
        );
        String responseBody = responseBase64
          ? Base64.encodeToString(response, Base64.NO_WRAP)
          : new String(response, StandardCharsets.UTF_8);
        Log.i("ZalnoroCellularHttp", "completed " + requestId + " HTTP " + responseCode
          + (responseBase64 ? " binary=" + response.length : ""));
        finish(true, responseCode, responseBody, "");
      } catch (Exception e) {
        // A failing cached route is dropped and the request retried once on a fresh network.
        Network preferred = preferredNetwork;
        // The retry needs all of: request unfinished, a preferred route, the failure on that
        // route, and no earlier retry. An oversized response on the cached route also counts as a
        // failure there.
        if (
          !finished.get()
          && preferred != null
          && preferred.equals(network)
          && !retryingAfterPreferredFailure
        ) {
          retryingAfterPreferredFailure = true;
          Log.w("ZalnoroCellularHttp", "cached route failed; refreshing once " + requestId, e);
          invalidatePreferredRoute(network);
          // started is reset so the fresh callback's onAvailable passes its compareAndSet.
          started.set(false);
          requestFreshNetwork(false);
        } else {
          Log.w("ZalnoroCellularHttp", "request failed " + requestId, e);
          finish(false, 0, "", "蜂窝网络连接异常");
        }
      } finally {
        if (connection != null) connection.disconnect();
      }
    }

    /**
     * A null stream gives an empty array. Passing the limit throws IOException, which execute
     * reports as a failure or retry. Example: a third 1 MiB chunk against the 2 MiB limit throws.
     */
    private byte[] readLimitedBytes(InputStream stream, int limit) throws IOException {
      if (stream == null) return new byte[0];
      try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int totalRead = 0;
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
          totalRead += bytesRead;
          // The check runs before writing, so no more than limit bytes are ever buffered.
          if (totalRead > limit) throw new IOException("response too large");
          output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
      }
    }

    /**
     * Dispatches at most once. Later calls from callbacks, a retry or execute return immediately.
     */
    private void finish(boolean ok, int status, String responseBody, String errorMessage) {
      if (!finished.compareAndSet(false, true)) return;
      try {
        ConnectivityManager.NetworkCallback callback = networkCallback;
        // A promoted callback stays registered because it now owns the shared route.
        if (callback != null && !preserveNetworkCallback) {
          connectivityManager.unregisterNetworkCallback(callback);
        }
      } catch (Exception ignored) {}
      dispatchCellularHttpResult(requestId, ok, status, responseBody, errorMessage);
    }
  }

  /**
   * Switches to communication mode and routes to the earpiece only for "earpiece", ignoring case.
   * Any other value, including null, selects the speaker.
   */
  private void applyMeetingAudioOutput(String output) {
    AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (audio == null) return;
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    // Before S the choice maps onto speakerphone.
    boolean earpiece = "earpiece".equalsIgnoreCase(output);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      int targetType = earpiece
        ? AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
      // The first available device of the target type is selected.
      for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
        if (device.getType() == targetType) {
          audio.setCommunicationDevice(device);
          return;
        }
      }
      // When no device of the target type is offered, only the mode has changed.
      return;
    }
    audio.setSpeakerphoneOn(!earpiece);
  }

  /**
   * Undoes applyMeetingAudioOutput by clearing the route first, then restoring normal mode.
   */
  private void resetMeetingAudioOutputInternal() {
    AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (audio == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audio.clearCommunicationDevice();
    } else {
      audio.setSpeakerphoneOn(false);
    }
    audio.setMode(AudioManager.MODE_NORMAL);
  }

  /**
   * Concatenates manufacturer and brand, lower-cased with the root locale, and checks for either
   * of two vendor substrings. Null build fields count as empty.
   */
  private boolean isHuaweiFamilyDevice() {
    String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    String brand = Build.BRAND == null ? "" : Build.BRAND;
    String device = (manufacturer + " " + brand).toLowerCase(Locale.ROOT);
    return device.contains("huawei") || device.contains("honor");
  }

  /**
   * Reads the SDK's carrier name reflectively, leaving "" on failure, then stores the logo
   * resource and a normalised label. resolveCarrierLogoResource runs twice, once directly and once
   * through normalizedCarrierLabel.
   */
  private void prepareAliyunCarrierLogo(Object helper) {
    String carrierName = "";
    try {
      Object value = helper
        .getClass()
        .getMethod("getCurrentCarrierName")
        .invoke(helper);
      if (value != null) carrierName = String.valueOf(value);
    } catch (Exception ignored) {}
    // Volatile fields, read later on the UI thread by applyAliyunAuthUiConfig.
    aliyunCarrierLogoResource = resolveCarrierLogoResource(carrierName);
    aliyunCarrierLabel = normalizedCarrierLabel(carrierName);
    logAliyun(null, "carrier_logo", "ui_config");
  }

  /**
   * Builds the auth page configuration and applies it to the helper reflectively. Any exception
   * propagates to ProductionAliyunAuthUiPort, and executeAliyunAuthUiDecision turns it into the
   * SMS fallback.
   */
  private void applyAliyunAuthUiConfig(
    Object helper,
    boolean huaweiSafeSubset,
    boolean privacyChecked
  ) throws Exception {
    int logoResource = aliyunCarrierLogoResource;
    // Resource 0 means no logo: the logo is hidden and setLogoImgDrawable is skipped.
    Drawable logo = logoResource == 0 ? null : ContextCompat.getDrawable(this, logoResource);
    int brand = Color.rgb(0x16, 0x77, 0xFF);
    int brandPressed = Color.rgb(0x10, 0x5E, 0xD6);
    int brandDisabled = Color.rgb(0xB2, 0xCC, 0xF3);
    int titleColor = Color.rgb(0x17, 0x1C, 0x26);
    int sloganColor = Color.rgb(0x70, 0x78, 0x87);

    AuthUIConfig.Builder builder = new AuthUIConfig.Builder()
      .setPageBackgroundDrawable(new ColorDrawable(Color.WHITE))
      .setStatusBarColor(brand)
      .setNavColor(brand)
      .setBottomNavColor(Color.WHITE)
      .setLightColor(false)
      .setNavText("免密登录")
      .setNavTextColor(Color.WHITE)
      .setNavTextSizeDp(20)
      .setLogoHidden(logo == null)
      .setLogoWidth(176)
      .setLogoHeight(58)
      .setLogoScaleType(ImageView.ScaleType.FIT_CENTER)
      .setSloganTextColor(sloganColor)
      .setSloganTextSizeDp(16)
      .setNumberColor(titleColor)
      .setNumberSizeDp(30)
      .setLogBtnText("本机号码一键登录")
      .setLogBtnTextColor(Color.WHITE)
      .setLogBtnTextSizeDp(18)
      .setLogBtnHeight(56)
      .setLogBtnMarginLeftAndRight(24)
      .setLogBtnBgStateListDrawable(
        buildRoundedButtonStates(brand, brandPressed, brandDisabled)
      )
      .setSwitchAccHidden(true)
      .setPrivacyTextSizeDp(12)
      .setAppPrivacyColor(sloganColor, brand)
      .setPrivacyState(privacyChecked);

    // Only a resolved logo is set, so the builder never receives a null drawable.
    if (logo != null) builder.setLogoImgDrawable(logo);

    helper.getClass().getMethod("setAuthPageUseDayLight", boolean.class).invoke(helper, false);
    helper.getClass().getMethod("setAuthUIConfig", AuthUIConfig.class).invoke(helper, builder.create());
    logAliyun(null, huaweiSafeSubset ? "huawei_safe_auth_ui" : "auth_ui", "ui_config");
  }

  /**
   * Name matching comes first, on the SDK carrier name plus the network or SIM operator name. It
   * falls back to the numeric operator code and returns 0 when nothing matches. Example: names
   * that match nothing and operator "46001" give mccMnc "01", so the unicom drawable.
   */
  private int resolveCarrierLogoResource(String carrierName) {
    String carrier = carrierName == null ? "" : carrierName.trim().toLowerCase(Locale.ROOT);
    String provider = "";
    String providerName = "";
    try {
      TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if (telephony != null) {
        provider = telephony.getNetworkOperator();
        if (provider == null || provider.isEmpty()) {
          provider = telephony.getSimOperator();
        }
        providerName = telephony.getNetworkOperatorName();
        if (providerName == null || providerName.isEmpty()) {
          providerName = telephony.getSimOperatorName();
        }
      }
    } catch (Exception ignored) {}
    // The network operator name is preferred, and the SIM name is used only when it is null or
    // empty.
    String identity =
      carrier + " " + (providerName == null ? "" : providerName);
    identity = identity.toLowerCase(Locale.ROOT);
    // The groups are tested in order, so a name matching several groups gets the first group's
    // logo.
    if (
      identity.contains("cmcc")
      || identity.contains("mobile")
      || identity.contains("移动")
    ) {
      return R.drawable.zalnoro_operator_mobile;
    }
    if (
      identity.contains("cucc")
      || identity.contains("unicom")
      || identity.contains("联通")
    ) {
      return R.drawable.zalnoro_operator_unicom;
    }
    if (
      identity.contains("ctcc")
      || identity.contains("telecom")
      || identity.contains("电信")
    ) {
      return R.drawable.zalnoro_operator_telecom;
    }
    // Only codes starting with "460" and at least five characters long are used. Everything after
    // the first three characters is compared, so "460001" gives "001" and matches no group.
    String mccMnc = provider != null
      && provider.startsWith("460")
      && provider.length() >= 5
      ? provider.substring(3)
      : "";
    if ("00".equals(mccMnc) || "02".equals(mccMnc)
      || "04".equals(mccMnc) || "07".equals(mccMnc) || "08".equals(mccMnc)) {
      return R.drawable.zalnoro_operator_mobile;
    }
    if ("01".equals(mccMnc) || "06".equals(mccMnc) || "09".equals(mccMnc)) {
      return R.drawable.zalnoro_operator_unicom;
    }
    if ("03".equals(mccMnc) || "05".equals(mccMnc)
      || "11".equals(mccMnc) || "12".equals(mccMnc)) {
      return R.drawable.zalnoro_operator_telecom;
    }
    return 0;
  }

  /**
   * Maps the resolved logo back to a fixed label. Resource 0 gives "unknown".
   */
  private String normalizedCarrierLabel(String carrierName) {
    int logo = resolveCarrierLogoResource(carrierName);
    if (logo == R.drawable.zalnoro_operator_mobile) return "mobile";
    if (logo == R.drawable.zalnoro_operator_unicom) return "unicom";
    if (logo == R.drawable.zalnoro_operator_telecom) return "telecom";
    return "unknown";
  }

  /**
   * StateListDrawable uses the first matching state set, so disabled is checked before pressed and
   * the empty set is the catch-all. Reordering would make the catch-all win.
   */
  private StateListDrawable buildRoundedButtonStates(
    int normalColor,
    int pressedColor,
    int disabledColor
  ) {
    StateListDrawable drawable = new StateListDrawable();
    // The negative attribute matches views that are not enabled.
    drawable.addState(
      new int[] { -android.R.attr.state_enabled },
      roundedColorDrawable(disabledColor)
    );
    drawable.addState(
      new int[] { android.R.attr.state_pressed },
      roundedColorDrawable(pressedColor)
    );
    drawable.addState(new int[] {}, roundedColorDrawable(normalColor));
    return drawable;
  }

  /**
   * 28 dp in pixels: at density 3.0 the radius is 84 px.
   */
  private GradientDrawable roundedColorDrawable(int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(28 * getResources().getDisplayMetrics().density);
    return drawable;
  }

  /**
   * Closes the SDK page on the UI thread under effect key "ui:page_close". Hiding the loading view
   * and quitting the page are tried separately, so a failed hide still attempts the quit. A
   * missing helper skips both but still completes the effect.
   */
  private void closeAliyunLoginPageInternal(
    AliyunLoginOperationRegistry.TerminalTicket ticket
  ) {
    if (ticket == null) return;
    runOnUiThread(() -> {
      if (!aliyunLoginOperations.runClaimedEffect(
        ticket,
        "ui:page_close",
        () -> {
          Object helper = aliyunLoginOperations.getExactHelper(ticket);
          if (helper != null) {
            try {
              helper.getClass().getMethod("hideLoginLoading").invoke(helper);
            } catch (Exception ignoredLoading) {}
            try {
              helper.getClass().getMethod("quitLoginPage").invoke(helper);
            } catch (Exception ignoredClose) {
              logAliyun(null, "page_close", "close");
            }
          }
        }
      )) return;
      // Reached only when the registry ran the close effect. The registry then checks whether the
      // web result is done too.
      finishAliyunTerminalDelivery(ticket);
    });
  }

  /**
   * Called after each of the two effects. The registry finishes delivery only once both named
   * effects are complete.
   */
  private void finishAliyunTerminalDelivery(
    AliyunLoginOperationRegistry.TerminalTicket ticket
  ) {
    aliyunLoginOperations.finishDeliveryWhenEffectsComplete(
      ticket,
      "ui:page_close",
      "web:result"
    );
  }

  /**
   * Logs with three safeguards: non-six-digit codes become UNKNOWN, phases outside the allowlist
   * become UNKNOWN, and the request id appears only as a SHA-256 hex digest. With no operation,
   * the digest field is empty.
   */
  private void logAliyun(AliyunLoginOperationRegistry.Operation operation, String code, String phase) {
    String requestId = operation == null ? "0" : operation.getRequestId();
    String sourceCode = code == null ? "" : code;
    // Example: "600015" is kept and "sdk_error" becomes UNKNOWN.
    String safeCode = sourceCode.matches("[0-9]{6}") ? sourceCode : "UNKNOWN";
    // Only the part before the first colon is checked. "identity:packageId" is logged as
    // "identity".
    String sourcePhase = phase == null ? "" : phase.split(":", 2)[0];
    String safePhase = Arrays.asList(
      "token_callback",
      "prelogin",
      "ui_config",
      "webview",
      "verify",
      "config",
      "identity",
      "token_failure",
      "parse",
      "timeout",
      "start",
      "close",
      "invoke",
      "prepare",
      "environment",
      "start_exception",
      "get_login_token",
      "ui_cancel"
    ).contains(sourcePhase) ? sourcePhase : "UNKNOWN";
    String requestIdHash = "";
    // The digest is 64 lowercase hex characters, two per byte.
    if (operation != null) {
      try {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(requestId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte value : hash) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        requestIdHash = hex.toString();
      } catch (Exception ignored) {}
    }
    Log.i("ALIINIT", "requestIdSha256=" + requestIdHash + " code=" + safeCode + " phase=" + safePhase);
  }

  /**
   * Runs on the UI thread and passes a copy of the preselection list with the limit.
   */
  private void launchImagePicker() {
    runOnUiThread(() -> {
      // Bumped before launch, so readers still working on an earlier pick stop dispatching.
      galleryResultGeneration.incrementAndGet();
      android.content.Intent intent = new android.content.Intent(this, ImagePickerActivity.class);
      intent.putExtra("zalnoro_max_image_count", gallerySelectionLimit);
      intent.putStringArrayListExtra(
        "zalnoro_preselected_image_uris",
        new ArrayList<>(galleryPreselectedUris)
      );
      startActivityForResult(intent, REQUEST_GALLERY);
    });
  }

  /**
   * Updates getIntent and, for file intents, delivers the file to the page.
   */
  @Override
  protected void onNewIntent(android.content.Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (!isExternalFileIntent(intent)) return;
    // Before onCreate has obtained the WebView, the intent is queued for onCreate.
    if (mWebView == null) {
      pendingFileIntent = intent;
      return;
    }

    // Delivered after 500 ms here, against 2500 ms after a cold start.
    mWebView.postDelayed(() -> handleExternalFile(intent), 500);
  }

  /**
   * Only VIEW or SEND intents that carry a readable URI count as external files.
   */
  private boolean isExternalFileIntent(android.content.Intent intent) {
    if (intent == null) return false;
    String action = intent.getAction();
    if (
      !android.content.Intent.ACTION_VIEW.equals(action)
      && !android.content.Intent.ACTION_SEND.equals(action)
    ) {
      return false;
    }
    return externalFileUri(intent) != null;
  }

  /**
   * Looks in the data URI first, then EXTRA_STREAM, then the first clip item. Lookup failures are
   * swallowed and fall through to the next source.
   */
  private android.net.Uri externalFileUri(android.content.Intent intent) {
    if (intent == null) return null;
    android.net.Uri direct = intent.getData();
    if (direct != null) return direct;
    try {
      Object stream = intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
      if (stream instanceof android.net.Uri) return (android.net.Uri) stream;
    } catch (Exception ignored) {}
    try {
      android.content.ClipData clip = intent.getClipData();
      if (clip != null && clip.getItemCount() > 0) {
        return clip.getItemAt(0).getUri();
      }
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * Reads the whole file, up to 10 MiB, gets a display name and MIME type, and sends it
   * base64-encoded in a 'wechatFile' event. Files that are empty, unreadable or too large send
   * nothing to the page. The name and MIME type are escaped with jsSafe. Base64 with NO_WRAP
   * contains no quotes, backslashes or newlines, so it is inlined as-is.
   */
  private void handleExternalFile(android.content.Intent intent) {
    if (intent == null || mWebView == null) return;
    android.net.Uri uri = externalFileUri(intent);
    if (uri == null) return;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try (java.io.InputStream is = getContentResolver().openInputStream(uri)) {
        if (is == null) return;
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) > 0) {
          bos.write(buffer, 0, bytesRead);
          // Checked after each chunk, so the read stops within one 8 KiB buffer past 10 MiB.
          if (bos.size() > 10 * 1024 * 1024) {
            Log.e("ZALNORO_FILE", "shared file over 10 MB dropped");
            return;
          }
        }
      }
      byte[] data = bos.toByteArray();
      // An empty file is dropped without an event.
      if (data.length == 0) return;

      String fileName = "文件";
      try {
        android.database.Cursor cursor = getContentResolver()
          .query(uri, null, null, null, null);
        try (android.database.Cursor ignored = cursor) {
          if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(
              android.provider.OpenableColumns.DISPLAY_NAME
            );
            if (index >= 0) {
              String name = cursor.getString(index);
              if (name != null && !name.isEmpty()) fileName = name;
            }
          }
        }
      } catch (Exception ignored) {}

      // Generic or missing intent types are replaced by the content resolver's type when it has
      // one. The final fallback is "".
      String mime = intent.getType();
      if (mime == null || mime.isEmpty() || "application/octet-stream".equals(mime)) {
        try {
          String resolved = getContentResolver().getType(uri);
          if (resolved != null && !resolved.isEmpty()) mime = resolved;
        } catch (Exception ignored) {}
      }
      if (mime == null) mime = "";

      // The base64 string grows the payload by about a third. A 3 MiB file becomes about 4 MiB of
      // script.
      String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
      String safeName = jsSafe(fileName);
      String safeMime = jsSafe(mime);
      final String js = "javascript:window.dispatchEvent(new CustomEvent('wechatFile',{detail:{"
        + "fileName:'" + safeName + "',"
        + "base64:'" + base64 + "',"
        + "mimeType:'" + safeMime + "',"
        + "fileSize:" + data.length
        + "}}))";
      // A direct call is tried first. If it throws, one retry is posted to the WebView thread.
      try {
        mWebView.evaluateJavascript(js, null);
      } catch (Exception ignored) {
        mWebView.post(() -> {
          try { mWebView.evaluateJavascript(js, null); } catch (Exception ignore) {}
        });
      }
    } catch (Exception e) {
      Log.e("ZALNORO_FILE", "read shared file failed", e);
    }
  }

  /**
   * Escapes for a single-quoted JavaScript string. Backslashes are doubled first, so the
   * backslashes added for quotes and newlines are not doubled again. Example: O'Neil\x becomes
   * O\'Neil\\x.
   */
  String jsSafe(String value) {
    if (value == null) return "";
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
  }

  /**
   * Turns court login results into a courtLoginResult event and gallery results into ordered
   * galleryPick events. Other request codes end after the super call.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQUEST_COURT_LOGIN) {
      // A canceled result, missing data or the court_cancelled extra each count as cancelled.
      // Cancelled forces ok false and zero timestamps. Example: RESULT_OK with court_ok true and
      // court_cancelled true is reported as cancelled.
      boolean cancelled = resultCode == Activity.RESULT_CANCELED || data == null || data.getBooleanExtra("court_cancelled", false);
      boolean ok = !cancelled && data.getBooleanExtra("court_ok", false);
      String status = cancelled ? "cancelled" : data.getStringExtra("court_status");
      String message = cancelled ? "" : data.getStringExtra("court_message");
      long verifiedAt = cancelled ? 0 : data.getLongExtra("court_verified_at", 0);
      long validUntil = cancelled ? 0 : data.getLongExtra("court_valid_until", 0);
      boolean sessionReady = !cancelled && data.getBooleanExtra("court_session_ready", false);
      boolean rootVerified = !cancelled && data.getBooleanExtra("court_root_session_verified", false);
      dispatchCourtLoginResult(
        ok,
        cancelled,
        status,
        message,
        verifiedAt,
        validUntil,
        sessionReady,
        rootVerified
      );
      return;
    }

    // Everything after this point handles the image picker only.
    if (requestCode != REQUEST_GALLERY) return;

    // Treated as a cancellation with complete true, so the page can end its pending pick.
    if (resultCode != android.app.Activity.RESULT_OK || data == null) {
      dispatchGalleryResult(true, "", "", "", 0, 0, true);
      return;
    }

    java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
    android.content.ClipData clipData = data.getClipData();
    if (clipData != null) {
      // Example: 12 returned items with a limit of 9 read only the first 9. Null URIs are skipped,
      // so total can be lower than count.
      int count = Math.min(clipData.getItemCount(), gallerySelectionLimit);
      for (int index = 0; index < count; index += 1) {
        android.net.Uri uri = clipData.getItemAt(index).getUri();
        if (uri != null) uris.add(uri);
      }
    } else if (data.getData() != null) {
      uris.add(data.getData());
    }

    if (uris.isEmpty()) {
      dispatchGalleryResult(true, "", "", "", 0, 0, true);
      return;
    }

    final int total = uris.size();
    // The generation is captured on the UI thread before any background work. A later launch or
    // onDestroy makes the loop stop.
    final int requestGeneration = galleryResultGeneration.get();
    // A reset event precedes the images, so the page drops earlier selections before indices start
    // again at 0.
    dispatchGallerySelectionReset();
    // Images are read one by one on the single gallery thread, in index order.
    galleryExecutor.execute(() -> {
      for (int index = 0; index < total; index += 1) {
        // Checked before each image. shutdownNow interrupts the thread, and the interrupt ends the
        // loop at the next check.
        if (
          requestGeneration != galleryResultGeneration.get()
          || Thread.currentThread().isInterrupted()
        ) {
          return;
        }
        readAndDispatchGalleryImage(
          uris.get(index),
          index,
          total,
          index == total - 1,
          requestGeneration
        );
      }
    });
  }

  /**
   * message is included only for failures that were not cancelled. verifiedAt and validUntil
   * appear only when positive. A null status is sent as "".
   */
  private void dispatchCourtLoginResult(
    boolean ok,
    boolean cancelled,
    String status,
    String message,
    long verifiedAt,
    long validUntil,
    boolean sessionReady,
    boolean rootSessionVerified
  ) {
    if (mWebView == null) return;
    try {
      JSONObject detail = new JSONObject();
      detail.put("ok", ok);
      detail.put("cancelled", cancelled);
      detail.put("status", status == null ? "" : status);
      // A cancellation never carries a message, even if one was provided.
      if (!ok && !cancelled && message != null && !message.isEmpty()) {
        detail.put("message", message);
      }
      if (verifiedAt > 0) detail.put("verifiedAt", verifiedAt);
      if (validUntil > 0) detail.put("validUntil", validUntil);
      detail.put("sessionReady", sessionReady);
      detail.put("rootSessionVerified", rootSessionVerified);
      String js = "window.dispatchEvent(new CustomEvent('courtLoginResult',{detail:"
        + detail.toString() + "}))";
      mWebView.post(() -> {
        try {
          mWebView.evaluateJavascript("javascript:" + js, null);
        } catch (Exception ignored) {}
      });
    } catch (Exception ignored) {}
  }

  /**
   * Reads one image of at most 5 MiB and sends it base64-encoded with its MIME type and content
   * URI. An oversized or unreadable image sends an error for its index instead. The generation is
   * checked before each dispatch, so results from a superseded pick are dropped.
   */
  private void readAndDispatchGalleryImage(
    android.net.Uri uri,
    int index,
    int total,
    boolean complete,
    int requestGeneration
  ) {
    final int maxPreviewBytes = 5 * 1024 * 1024;
    try (
      java.io.InputStream input = getContentResolver().openInputStream(uri);
      ByteArrayOutputStream output = new ByteArrayOutputStream()
    ) {
      if (input == null) {
        throw new java.io.IOException("无法读取所选图片");
      }
      byte[] buffer = new byte[8192];
      int totalRead = 0;
      int bytesRead;
      while ((bytesRead = input.read(buffer)) > 0) {
        totalRead += bytesRead;
        // An oversized image still takes its index and its complete flag, so the page can count
        // results to total.
        if (totalRead > maxPreviewBytes) {
          if (requestGeneration != galleryResultGeneration.get()) return;
          dispatchGalleryResult(false, "", "图片不能超过5MB", "", index, total, complete);
          return;
        }
        output.write(buffer, 0, bytesRead);
      }
      String base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
      String mimeType = getContentResolver().getType(uri);
      // Checked after the read, which can take long, and before dispatch.
      if (requestGeneration != galleryResultGeneration.get()) return;
      dispatchGalleryResult(false, base64, "", mimeType == null ? "" : mimeType, index, total, complete, uri.toString());
    } catch (Exception ignored) {
      if (requestGeneration != galleryResultGeneration.get()) return;
      dispatchGalleryResult(false, "", "无法读取所选图片", "", index, total, complete);
    }
  }

  /**
   * Convenience overload for results that have no content URI.
   */
  private void dispatchGalleryResult(
    boolean cancelled,
    String base64,
    String error,
    String mimeType,
    int index,
    int total,
    boolean complete
  ) {
    dispatchGalleryResult(cancelled, base64, error, mimeType, index, total, complete, "");
  }

  /**
   * Empty strings are left out of the detail, so the page sees a key only when it has a value.
   */
  private void dispatchGalleryResult(
    boolean cancelled,
    String base64,
    String error,
    String mimeType,
    int index,
    int total,
    boolean complete,
    String contentUri
  ) {
    if (mWebView == null) return;
    try {
      JSONObject detail = new JSONObject();
      detail.put("cancelled", cancelled);
      detail.put("index", index);
      detail.put("total", total);
      detail.put("complete", complete);
      if (base64 != null && !base64.isEmpty()) detail.put("base64", base64);
      if (error != null && !error.isEmpty()) detail.put("error", error);
      if (mimeType != null && !mimeType.isEmpty()) detail.put("mimeType", mimeType);
      if (contentUri != null && !contentUri.isEmpty()) detail.put("contentUri", contentUri);
      String js = "window.dispatchEvent(new CustomEvent('galleryPick',{detail:"
        + detail.toString() + "}))";
      mWebView.post(() -> {
        try {
          mWebView.evaluateJavascript("javascript:" + js, null);
        } catch (Exception ignored) {}
      });
    } catch (Exception ignored) {}
  }

  /**
   * Sends only {reset:true}, with no index or total.
   */
  private void dispatchGallerySelectionReset() {
    if (mWebView == null) return;
    mWebView.post(() -> {
      try {
        mWebView.evaluateJavascript(
          "javascript:window.dispatchEvent(new CustomEvent('galleryPick',{detail:{reset:true}}))",
          null
        );
      } catch (Exception ignored) {}
    });
  }

  /**
   * Teardown order: unregister lifecycle callbacks, clear the current login's lifecycle slots,
   * invalidate and stop gallery work, release the cellular route, then drop the WebView so later
   * dispatchers that check mWebView return early.
   */
  @Override
  public void onDestroy() {
    if (aliyunAuthPageCallbacks != null) {
      getApplication().unregisterActivityLifecycleCallbacks(aliyunAuthPageCallbacks);
      aliyunAuthPageCallbacks = null;
    }
    // Passing the current operation clears only slots it owns. With no login, nothing changes.
    clearAliyunLifecycle(aliyunLoginOperations.getCurrent());
    // Bumped before shutdownNow, so a reader that finishes its current image still does not
    // dispatch.
    galleryResultGeneration.incrementAndGet();
    galleryExecutor.shutdownNow();
    releaseCellularRouteInternal();
    // Cleared before super.onDestroy. Posted lambdas that run afterwards and read mWebView see
    // null.
    mWebView = null;
    super.onDestroy();
  }

  /**
   * Gallery results launch the picker or report a cancellation. Camera results are always
   * forwarded. Microphone results are forwarded only while micCallbackPending is set.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only the first permission is looked at, because each request here asks for exactly one. An
    // empty result array counts as denied.
    if (requestCode == REQUEST_GALLERY_PERMISSION) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        launchImagePicker();
      } else {
        dispatchGalleryResult(true, "", "需要相册访问权限", "", 0, 0, true);
      }
    }

    // Camera answers are sent as a cameraPermission event without any pending check.
    if (requestCode == REQUEST_CAMERA) {
      final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      mWebView.post(() -> mWebView.evaluateJavascript(
        "javascript:window.dispatchEvent(new CustomEvent('cameraPermission',{detail:{granted:" + granted + "}}))", null
      ));
    }
    // The flag is cleared before dispatching, so a repeated result for the same request is
    // ignored.
    if (requestCode != REQUEST_MICROPHONE || !micCallbackPending) return;
    micCallbackPending = false;
    final boolean granted = grantResults.length > 0
      && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    mWebView.post(() -> mWebView.evaluateJavascript(
      "javascript:window._micGranted=" + granted +
      ";window.dispatchEvent(new CustomEvent('micPermission',{detail:{granted:" + granted + "}}))",
      null
    ));
  }
}
