package com.mivorio.dev137436.app238949;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type. Answers with a local broadcast,
 * RINGTONE_SET or ERROR, that carries the request's extras (and for ERROR the message).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app238949.SetRingtoneService.";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app238949.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");
        try {
            setRingtone(item, folder, type);
        } catch (IOException | RuntimeException e) {
            reply.setAction(PREFIX + "ERROR");
            reply.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The copy keeps the name of the track's file (the last segment of its uri), for example the
     * asset "bell.mp3" of folder "audio" becomes Ringtones/bell.mp3, replacing an earlier copy of
     * that name and its media store entry.
     */
    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        String flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        String name = item == null || item.uri == null ? null : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("The track has no file name.");
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        String path = new File(dir, name).getAbsolutePath();
        InputStream in = openTrack(item, folder);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        copy(in, path);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(flagColumn, true);
        Uri ringtoneUri = getContentResolver().insert(contentUri, values);
        if (ringtoneUri == null) {
            throw new IOException("The media store did not take " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
    }

    /**
     * Opens an asset under the playlist folder, the downloaded copy of a web file, or a local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isWebLink()) {
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
            if (map == null || !map.isCached(item.uri)) {
                throw new IOException("The track has not been downloaded.");
            }
            return new FileInputStream(map.getFilePath(item.uri));
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, String path) throws IOException {
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
