package com.mivorio.dev137436.app238949;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist through a MediaPlayer. The
 * screens hand it their playlist, send it the transport actions as intents and follow it through
 * local broadcasts (state, now-playing text, position, track change, error). While a track is
 * loaded it runs in the foreground with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.mivorio.dev137436.app238949.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String MANAGER_EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int MSG_POSITION = 1;

    /**
     * The list a playlist manager loaded last; a PLAY that waits for its list takes it from here.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * The screen kind that handed over the playlist, sent back with every state change.
     */
    public int playerType;

    private final PlayerListener listener = new PlayerListener();
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private Playlist playlist;
    /**
     * The item loaded into the player; null while stopped.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;
    /**
     * The posted AudioSourceLoader that loads the current track, so a newer track or a stop can
     * withdraw it.
     */
    private Runnable pendingLoad;
    private PlaylistRequest playlistRequest;
    private int lastStartId;

    /**
     * Called by a playlist manager's worker thread after it loaded a list from its file.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    /**
     * Called by a playlist manager's worker thread after an expansion, with the expanded list.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(listener);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (action != null && !ACTION_START.equals(action)) {
            cancelPlaylistRequest();
        }
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null && playlistId != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                requestPlaylist(intent, playlistId, index, loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.movePrevious();
            playCurrent();
        } else if (ACTION_NEXT.equals(action) && playlist != null
                && playlist.moveNext(Playlist.AdvanceMode.MANUAL)) {
            playCurrent();
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelPlaylistRequest();
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the loaded track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the loaded track is a live stream.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isLiveStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position in the loaded track in milliseconds, or -1 before it is prepared.
     */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The loaded track's title, or its uri when it has none; empty with no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Releases the player, leaves the foreground and goes to Stopped.
     */
    public void stopPlayback() {
        handler.removeCallbacks(pendingLoad);
        releasePlayer();
        currentItem = null;
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
        stopIfIdle();
    }

    /**
     * Opens the data source of the current track and prepares it; run from AudioSourceLoader. An
     * asset source is a path in the assets, anything else a file path or a URL.
     */
    void load(String source) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(source);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(source);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Plays the track at index, or at the list's current index (else the first) when index is
     * not valid. The track already loaded is only resumed if paused.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (!AudioItem.areSame(item, currentItem)) {
            playCurrent();
        } else if (state == PlaybackState.Paused) {
            if (prepared) {
                mediaPlayer.start();
            }
            setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Loads the playlist's current track: a cached copy of a web file when the audio cache holds
     * one, an asset of the playlist's folder, or the uri itself.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        handler.removeCallbacks(pendingLoad);
        releasePlayer();
        currentItem = item;
        String source = item.uri;
        if (item.isAsset()) {
            source = playlist.audioFolder + "/" + item.uri;
        } else if (item.isDownloadable()) {
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
            String path = map != null && map.isCached(item.uri) ? map.getFilePath(item.uri) : null;
            if (path != null && new File(path).exists()) {
                source = path;
            }
        }
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        startForeground(R.id.audio_playback_notification, buildNotification());
        pendingLoad = new AudioSourceLoader(this, source);
        handler.post(pendingLoad);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name));
        if (playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("AutoPlayTrack", -1)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    /**
     * Sets the state on the service and its playlist, announces it, and runs the position ticks
     * while playing.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        handler.removeMessages(MSG_POSITION);
        if (newState == PlaybackState.Playing) {
            handler.sendEmptyMessage(MSG_POSITION);
        }
    }

    /**
     * Stops playback and reports that the current track could not be played.
     */
    private void fail() {
        String message = getNowPlayingText() + ": " + getString(R.string.error_could_not_get_selected_item);
        stopPlayback();
        sendError(message);
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(newBroadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /**
     * Stops the started service once nothing plays and no PLAY waits for its list; a bound
     * service lives on until its clients unbind.
     */
    private void stopIfIdle() {
        if (state == PlaybackState.Stopped && playlistRequest == null) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Asks the playlist's manager to load it and plays index once the manager reports it loaded.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index, PendingIntent loadIntent) {
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        playlistRequest = new PlaylistRequest(prefix, playlistId, index, intent.getStringExtra(EXTRA_TITLE));
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistRequest, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPlaylistRequest();
        }
    }

    private void cancelPlaylistRequest() {
        if (playlistRequest != null) {
            broadcastManager.unregisterReceiver(playlistRequest);
            playlistRequest = null;
        }
    }

    /**
     * Waits for the manager's answer to a PLAY whose list the service did not hold.
     */
    class PlaylistRequest extends BroadcastReceiver {
        final String prefix;
        final String playlistId;
        final int index;
        final String title;

        PlaylistRequest(String prefix, String playlistId, int index, String title) {
            this.prefix = prefix;
            this.playlistId = playlistId;
            this.index = index;
            this.title = title;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(MANAGER_EXTRA_STATUS);
            boolean loaded = (prefix + "broadcast.PLAYLIST_LOADED").equals(action);
            boolean failed = (prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)
                    || PlaylistStatus.ERROR_LOADING.name().equals(status)
                    || PlaylistStatus.CANCELLED_LOADING.name().equals(status);
            if (loaded ? !playlistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID)) : !failed) {
                return;
            }
            cancelPlaylistRequest();
            Playlist list = loadedPlaylist;
            if (loaded && list != null && playlistId.equals(list.playlistId)) {
                playlist = list;
                play(index);
            } else {
                sendError((title != null ? title + ": " : "") + getString(R.string.error_could_not_get_selected_item));
            }
            stopIfIdle();
        }
    }

    /**
     * Follows the MediaPlayer and sends the position once a second while playing.
     */
    class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, Handler.Callback {

        @Override
        public void onPrepared(MediaPlayer player) {
            prepared = true;
            if (state == PlaybackState.Preparing) {
                player.start();
                setState(PlaybackState.Playing);
            }
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC)) {
                playCurrent();
            } else {
                stopPlayback();
            }
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            fail();
            return true;
        }

        @Override
        public boolean handleMessage(Message message) {
            if (state == PlaybackState.Playing && prepared) {
                broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED")
                        .putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                handler.sendEmptyMessageDelayed(MSG_POSITION, 1000L);
            }
            return true;
        }
    }

    static final class AudioSourceLoader implements Runnable {

        final AudioService service;
        final String source;

        AudioSourceLoader( AudioService service, String source ) {
            this.service = service;
            this.source = source;
        }

        @Override
        public final void run() {
            service.load( source );
        }
    }
}
