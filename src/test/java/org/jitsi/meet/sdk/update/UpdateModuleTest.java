/*
 * Exercises UpdateModule along the path a React Native host uses: UpdatePackage creates it for a
 * ReactApplicationContext resumed on a Robolectric activity, each call settles a RecordingPromise,
 * and the shadow activity reports which intent the call started. The static host and addInstaller
 * helpers are shared with UpdateModuleExample. Install tests call addInstaller first, because
 * without a matching activity installApk rejects. Permission tests set the shadow package manager
 * or app-op state before calling the module.
 */
package org.jitsi.meet.sdk.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UpdateModuleTest {
    /**
     * MIME type that the installer filter matches and that the install intent must carry.
     */
    static final String APK_TYPE = "application/vnd.android.package-archive";

    private Activity activity;
    private UpdateModule module;

    /** The host's part: the activity resumes and the package's module is looked up by name. */
    static UpdateModule host(Activity activity) {
        // Registers an external storage directory in the shadow environment before the module is
        // created.
        ShadowEnvironment.addExternalDir("sdcard");
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Passing null leaves the context without a current activity, the case
        // methodsThatNeedAnActivityRejectWithoutOne checks.
        if (activity != null) {
            context.onHostResume(activity);
        }
        for (NativeModule module : new UpdatePackage().createNativeModules(context)) {
            if (UpdateModule.NAME.equals(module.getName())) {
                return (UpdateModule) module;
            }
        }
        throw new AssertionError("no module named " + UpdateModule.NAME);
    }

    /** The device's part: a system installer that opens APKs by content Uri. */
    static void addInstaller() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        // The filter accepts ACTION_VIEW in the default category for content: Uris of the APK
        // type, the shape of the intent installApk starts, so a resolver query for that intent
        // finds this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(APK_TYPE);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(installer);
        packageManager.addIntentFilterForActivity(installer, filter);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = host(activity);
    }

    private RecordingPromise call(Consumer<RecordingPromise> method) {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        return promise;
    }

    /**
     * Writes the bytes as download.apk in the files dir, requires installApk to resolve true, and
     * returns the intent it started; each call consumes one started activity.
     */
    private Intent installFromFilesDir(byte[] bytes) throws Exception {
        File apk = new File(activity.getFilesDir(), "download.apk");
        Files.write(apk.toPath(), bytes);
        RecordingPromise promise = call(p -> module.installApk(apk.getPath(), p));
        assertEquals("resolved true", promise.toString());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void packageHandsTheHostTheModuleByName() {
        assertEquals("UpdateModule", module.getName());
        assertEquals(module.getName(), UpdateModule.class.getAnnotation(ReactModule.class).name());
        // With no setting changed, the shadow package manager does not allow package installs, so
        // the module resolves false.
        assertEquals("resolved false", call(module::checkInstallPermission).toString());
    }

    @Test
    public void calculateFileHashResolvesSha256InLowerCaseHex() throws Exception {
        File file = new File(activity.getFilesDir(), "abc");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        RecordingPromise promise = call(p -> module.calculateFileHash(file.getPath(), p));
        // The digest of the three ASCII bytes "abc" must come back as 64 lower-case hex digits,
        // with no prefix or separators.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", promise.value);

        // A path that does not exist rejects with code FILE_NOT_FOUND instead of resolving.
        promise = call(p -> module.calculateFileHash(file.getPath() + ".missing", p));
        assertEquals("FILE_NOT_FOUND", promise.code);
    }

    @Test
    public void checkInstallPermissionFollowsThePackageManager() {
        assertEquals(false, call(module::checkInstallPermission).value);
        // The same module instance returns the new value, so the result follows
        // canRequestPackageInstalls at each call rather than a value read at creation.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call(module::checkInstallPermission).value);
    }

    @Test
    public void requestInstallPermissionOpensUnknownAppSourcesForThisApp() {
        RecordingPromise promise = call(module::requestInstallPermission);
        assertTrue(promise.resolved);
        // The request only opens the settings page; it resolves with null before the user has made
        // any choice.
        assertNull(promise.value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        // The data Uri names this app's own package, org.jitsi.meet.sdk under Robolectric, so the
        // settings page opens for this app.
        assertEquals(Uri.parse("package:org.jitsi.meet.sdk"), started.getData());
    }

    private void setAllFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // The mode is set for the application's own uid and package, matching the module's check
        // of its own app.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void allFilesAccessGrantedStartsNothing() {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals(true, call(module::checkManageExternalStoragePermission).value);
        // The request resolves true even when access is already granted, and in that case it
        // starts no activity.
        assertEquals(true, call(module::requestManageExternalStorage).value);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void allFilesAccessDeniedOpensItsSettingsPage() {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        assertEquals(false, call(module::checkManageExternalStoragePermission).value);
        // When access is denied, the request also resolves true, right after opening the settings
        // page, so true does not mean access was granted.
        assertEquals(true, call(module::requestManageExternalStorage).value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.getAction());
        assertEquals(Uri.fromParts("package", "org.jitsi.meet.sdk", null), started.getData());
    }

    @Test
    public void methodsThatNeedAnActivityRejectWithoutOne() {
        UpdateModule noActivity = host(null);
        // installApk gets the files dir itself as its path; all four calls must still fail because
        // the activity is missing.
        List<RecordingPromise> promises = List.of(
                call(p -> noActivity.installApk(activity.getFilesDir().getPath(), p)),
                call(noActivity::requestInstallPermission),
                call(noActivity::checkInstallPermission),
                call(noActivity::requestManageExternalStorage));
        for (RecordingPromise promise : promises) {
            assertFalse(promise.resolved);
            assertTrue(promise.message, promise.message.endsWith("Activity is null"));
        }
    }

    @Test
    public void installApkHandsTheInstallerACopyInTheCache() throws Exception {
        addInstaller();
        byte[] bytes = "PK apk bytes".getBytes(StandardCharsets.US_ASCII);
        Intent started = installFromFilesDir(bytes);

        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(APK_TYPE, started.getType());
        // Only these two bits are compared, so extra flags such as the vendor ones do not break
        // the check.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        assertEquals(flags, started.getFlags() & flags);
        // The installer receives a copy named update.apk rather than download.apk, and reading it
        // through the content resolver must return the original bytes.
        assertEquals("update.apk", started.getData().getLastPathSegment());
        try (InputStream in = activity.getContentResolver().openInputStream(started.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void installApkAddsTheVendorsFlags() throws Exception {
        addInstaller();
        // Xiaomi adds FLAG_ACTIVITY_CLEAR_TASK and HUAWEI adds FLAG_ACTIVITY_CLEAR_TOP; the
        // manufacturer changes between installs, and each install's intent is checked on its own.
        ShadowBuild.setManufacturer("Xiaomi");
        assertTrue((installFromFilesDir(new byte[1]).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue((installFromFilesDir(new byte[1]).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void installApkRejectsWithoutInstallerOrFile() throws Exception {
        File apk = new File(activity.getFilesDir(), "download.apk");
        Files.write(apk.toPath(), new byte[1]);
        // With the file present but no installer registered, installApk rejects with
        // INSTALL_ERROR.
        assertEquals("INSTALL_ERROR", call(p -> module.installApk(apk.getPath(), p)).code);

        addInstaller();
        // Once an installer exists, a missing source file rejects with the same code.
        assertEquals("INSTALL_ERROR", call(p -> module.installApk(apk.getPath() + ".missing", p)).code);
    }
}
