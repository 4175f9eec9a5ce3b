/*
 * Runs each UpdateModule method once under Robolectric and prints its outcome, any activity it
 * started, and, for an install, what the installer would read back. Setup goes in a fixed order:
 * activity, then the module looked up through UpdatePackage, then a registered installer. Each
 * call then settles a fresh RecordingPromise and has its started intent printed in turn.
 */
package org.jitsi.meet.sdk.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.Consumer;

/**
 * Plays the React Native host and the device around UpdateModule, and calls each of its methods on one file:
 * mvn -q test -Dtest=UpdateModuleExample -Dapk=<file> [-Dmanufacturer=<name>]
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateModuleExample {
    private Activity activity;

    @Test
    public void run() throws Exception {
        // Without -Dapk, the hash and install calls receive an empty path.
        String apk = System.getProperty("apk", "");
        String manufacturer = System.getProperty("manufacturer");
        if (manufacturer != null) {
            // Lets the vendor-specific flags that installApk adds show up in the printed intent.
            ShadowBuild.setManufacturer(manufacturer);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateModule module = UpdateModuleTest.host(activity);
        UpdateModuleTest.addInstaller();

        call("checkInstallPermission", module::checkInstallPermission);
        call("requestInstallPermission", module::requestInstallPermission);
        call("checkManageExternalStoragePermission", module::checkManageExternalStoragePermission);
        call("requestManageExternalStorage", module::requestManageExternalStorage);
        call("calculateFileHash", p -> module.calculateFileHash(apk, p));
        Intent install = call("installApk", p -> module.installApk(apk, p));
        // Reads the Uri back through the content resolver, as the installer would, and prints its
        // SHA-256 so it can be compared with the calculateFileHash line.
        if (install != null) {
            try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
                byte[] bytes = in.readAllBytes();
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
                System.out.printf("  installer read %d bytes, SHA-256 %064x%n", bytes.length, new BigInteger(1, hash));
            }
        }
    }

    private Intent call(String method, Consumer<RecordingPromise> call) {
        RecordingPromise promise = new RecordingPromise();
        call.accept(promise);
        System.out.println(method + ": " + promise);
        // Taking the next started activity also removes it, so each call prints only the intent it
        // started itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.printf("  started %s data=%s type=%s flags=0x%x%n",
                    started.getAction(), started.getData(), started.getType(), started.getFlags());
        }
        return started;
    }
}
