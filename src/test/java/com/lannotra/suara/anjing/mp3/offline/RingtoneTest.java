/*
 * Sets a track as ringtone, notification or alarm sound through the activity's row context menu
 * and checks the outcome. A FakeMediaStore answers under the media authority, and the
 * write-settings app op, the storage permission and the external storage state are set for each
 * case. SetRingtoneService reports through RINGTONE_SET and ERROR broadcasts carrying
 * RINGTONE_TYPE, and the stored default is read back through RingtoneManager. Refusals are checked
 * through dialogs, toasts, menu contents or the lack of any broadcast.
 */
package com.lannotra.suara.anjing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.lannotra.suara.anjing.mp3.offline.SetRingtoneService.";
    /**
     * Context menu group ids of the three actions, as passed to TrackInfoTest.choose and
     * ScreenTest.item.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    private final Host host = new Host();
    private FakeMediaStore media;
    private Audio496775 screen;

    @Before
    public void setUp() throws Exception {
        // Registered under the MediaStore authority, so the inserted rows land in media.rows.
        media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Storage starts mounted; one test unmounts it partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.listen(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    }

    /**
     * Permissions are set before launch so the activity sees them from the start.
     */
    private void start(boolean canWrite, boolean storage) throws Exception {
        allowWriteSettings(canWrite);
        if (storage) shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.<Audio496775>launch(null).get();
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is an app op, so MODE_ERRORED denies it and MODE_ALLOWED grants
        // it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Returns null when no default of that type has been set.
     */
    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() throws Exception {
        start(true, true);
        // Each pair maps a menu group to the RingtoneManager type that the broadcast and the
        // stored default must carry.
        int[][] cases = {{RINGTONE, RingtoneManager.TYPE_RINGTONE}, {NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION}, {ALARM, RingtoneManager.TYPE_ALARM}};
        for (int[] c : cases) {
            TrackInfoTest.choose(screen, c[0]);
            assertEquals(c[1], host.await(SERVICE + "RINGTONE_SET").getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
            Uri uri = defaultSound(c[1]);
            // The default URI ends with the fake store's row id, and that row's DATA column must
            // name the copied bark_1.wav.
            assertEquals("bark_1.wav", new File(media.rows.get(Long.parseLong(uri.getLastPathSegment()))
                    .getAsString(android.provider.MediaStore.MediaColumns.DATA)).getName());
        }
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "bark_1.wav").exists());
    }

    @Test
    public void asksForWriteSettingsThenStorage() throws Exception {
        start(false, false);
        TrackInfoTest.choose(screen, NOTIFICATION);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without write-settings access the first step is a rationale dialog whose message must be
        // this string.
        assertEquals(screen.getString(R.string.write_settings_permission_request), ((android.widget.TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Request code 50 is the one the settings screen result is expected to come back with.
        assertEquals(50, settings.requestCode);

        allowWriteSettings(true);
        // Once the op is granted, the result leads to a storage permission request; denying it
        // must set nothing and send no broadcast.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        host.drain();
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(host.received.isEmpty());
    }

    @Test
    public void refusesLiveStreamMissingStorageAndRingtoneWithoutPhone() throws Exception {
        start(true, true);
        // A live stream track is refused with a toast before any service work.
        TrackInfoTest.showPlaylistOf(host, screen, "http://127.0.0.1:9/live", AudioItem.Type.LIVE_STREAM);
        TrackInfoTest.choose(screen, ALARM);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // Unmounting storage makes the notification request fail with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.choose(screen, NOTIFICATION);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // With no phone radio, the ringtone entry is left out of the row's context menu entirely.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertNull(ScreenTest.item(ScreenTest.contextMenu(list.getChildAt(0)), RINGTONE));
        host.drain();
        assertTrue(host.received.isEmpty());
    }

    @Test
    public void unreadableTrackSetsNothing() throws Exception {
        start(true, true);
        // An asset that does not exist reaches the service, which answers ERROR with the requested
        // type and leaves the default unset.
        TrackInfoTest.showPlaylistOf(host, screen, "missing.wav", AudioItem.Type.ASSET);
        TrackInfoTest.choose(screen, RINGTONE);
        assertEquals(RingtoneManager.TYPE_RINGTONE, host.await(SERVICE + "ERROR").getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }
}
