/*
 * Tests the alarm-sound path of the Radio87616 screen: allowAlarm gives the screen a granted
 * storage permission for a chosen row, and the test then reads the service's local broadcasts, the
 * latest toast, RingtoneManager's alarm default and the copied file. LegacyMediaStore is
 * registered under MediaStore.AUTHORITY, so the service's media store calls reach its rows map.
 * The test finds the copy by looking up the id at the end of the alarm uri in that map.
 */
package com.mivorio.dev137436.app238949;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as the alarm sound from a radio screen, through SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Joined with RINGTONE_SET and ERROR to give the two actions the filter accepts.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app238949.SetRingtoneService.";

    @Test
    public void alarmSoundBecomesACopyOfTheTrackAndALiveStreamIsRefused() throws IOException {
        // Marks external storage as mounted before the screen opens, so any check of its state
        // finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LegacyMediaStore mediaStore = new LegacyMediaStore();
        // Registered before the screen opens, so resolver calls to the media store authority reach
        // this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        RadioScreen screen = new RadioScreen("Radio87616");
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only action names are kept; their order tells which answer came first.
        LocalBroadcastManager.getInstance(screen.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        allowAlarm(screen, "Tone Live Two");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // A live stream gets a toast and starts no service, so no started service is waiting.
        assertNull(shadowOf(screen.host.app).peekNextStartedService());

        allowAlarm(screen, "Tone Asset");
        // Waits for any answer, then requires the first one to be RINGTONE_SET rather than ERROR.
        screen.host.waitFor("the service's answer", 10000, () -> !answers.isEmpty());
        assertEquals(PREFIX + "RINGTONE_SET", answers.get(0));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_ALARM);
        // The alarm uri ends in the id insert returned; that id leads back to the row's DATA path,
        // which is the copied file.
        File copy = new File(mediaStore.rows.get(ContentUris.parseId(alarm)).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.wav"), copy);
        try (InputStream asset = screen.activity.getAssets().open("Radio87616/tone.wav")) {
            // The copy must match the asset Radio87616/tone.wav byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    /**
     * Answers the screen's storage permission request for the alarm sound (code 3) of the row;
     * the screen's flags keep its menu from offering that item.
     */
    private static void allowAlarm(RadioScreen screen, String title) {
        // Puts the row's list position into the activity's private field by reflection.
        ReflectionHelpers.setField(screen.activity, "permissionRingtoneType", screen.index(title));
        // Gives the result a granted WRITE_EXTERNAL_STORAGE, as when the user allows the request.
        screen.activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /**
     * The device's media store as an app with targetSdk 28 finds it: files are registered by their
     * path (_data). Robolectric's own stand-in is the store of newer apps, which refuses paths.
     */
    static class LegacyMediaStore extends ContentProvider {
        /**
         * Keyed by the ids insert hands out; delete, getType and openFile read it without the
         * lock, and a ConcurrentHashMap allows that.
         */
        final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
        /**
         * Pre-incremented on insert, so the first row gets id 1.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Keeps the values as given and returns the uri with the new id appended, so the fifth
            // insert ends in /5.
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] path) {
            int before = rows.size();
            // Takes the first selection argument as a path and removes every row whose DATA equals
            // it, ignoring selection itself; returns how many rows went.
            rows.values().removeIf(row -> path[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type is the one stored with the row at insert.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the row's DATA file read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(rows.get(ContentUris.parseId(uri))
                    .getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // No rows are ever found: query returns null, and update below changes none.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
