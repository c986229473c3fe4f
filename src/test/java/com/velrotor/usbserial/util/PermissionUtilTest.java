/*
 * Checks PermissionUtil under Robolectric. requestPermissions asks for what the app lacks with
 * request code 32 and answers the listener only once results arrive. requestFilePermission sends
 * the user to the all-files-access settings screen and answers from onActivityResult. The listener
 * records each answer as state:message, so both order and text can be compared.
 */
package com.velrotor.usbserial.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private final List<String> answers = new ArrayList<>();
    private final PermissionUtil.OnPermissionListener listener = (state, msg) -> answers.add(state + ":" + msg);
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void requestPermissionsAsksWhatIsMissing() {
        PermissionUtil permissions = PermissionUtil.getInstance();
        permissions.requestPermissions(activity, listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(32, request.requestCode);
        // A fresh app lacks two permissions, and no answer is given while the request is open.
        assertEquals(2, request.requestedPermissions.length);
        assertTrue(answers.isEmpty());

        int[] results = new int[2];
        results[1] = PackageManager.PERMISSION_DENIED;
        // PERMISSION_GRANTED is 0, so the first result grants the first permission and denies the
        // second, giving false with the denial message. The all-granted result that follows gives
        // true with an empty message.
        permissions.onRequestPermissionsResult(32, request.requestedPermissions, results);
        permissions.onRequestPermissionsResult(32, request.requestedPermissions, new int[2]);
        assertEquals(Arrays.asList("false:存储卡写权限被禁止啦！", "true:"), answers);

        // Granting the two storage permissions is all an ordinary install can get, and enough.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.requestPermissions(activity, listener);
        // With nothing missing, the listener answers true at once, without a new request.
        assertEquals("true:", answers.get(2));
    }

    @Test
    public void requestFilePermissionOpensAllFilesAccessSettings() {
        ShadowEnvironment.addExternalDir("sdcard");
        // External storage exists but the all-files-access app-op is ignored, so the settings
        // screen opens for this package.
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        PermissionUtil permissions = PermissionUtil.getInstance();
        permissions.requestFilePermission(activity, listener);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        assertEquals(32, started.requestCode);

        permissions.onActivityResult(32, Activity.RESULT_CANCELED, null);
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        permissions.onActivityResult(32, Activity.RESULT_OK, null);
        // The first result gives the failure message; once the app-op is allowed, the second gives
        // true.
        assertEquals(Arrays.asList("false:存储权限获取失败", "true:"), answers);
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package, the state the
     * settings screen would change.
     */
    private void allFilesAccess(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }
}
