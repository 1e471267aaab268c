/*
 * Runs a radio-style playlist screen that shows a list of tracks and drives playback through a
 * bound AudioService, sending every transport command as an intent to that service. The playlist
 * comes either straight from resource arrays in onCreate or from Radio87614_PlaylistManager, which
 * loads, expands and saves it and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so service state is only trusted between those calls.
 * Playback broadcasts from the service update the controls, title and elapsed time, but only while
 * the service holds this screen's playlist. A per-item context menu encodes its action in the
 * group id and the playlist index in the item id, leading to track-info dialogs, ringtone setting
 * behind a permission chain, sharing and cache downloads.
 */
package com.mivorio.dev137436.app238949;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into onItemClick and onCreateItemContextMenu, and the play, pause and
 * stop buttons route through onClick, so all user input ends up in this class.
 */
public class Radio87614 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean retainInstance = true;

    // Navigation help:
    private static MivorioActivity.NavigationHelper parentHelper =
            new MivorioActivity.NavigationHelper();

    /**
     * The same file name goes into the load, expand and save requests, so the playlist manager
     * always reads and writes one persisted playlist for this screen.
     */
    private final static String PLAYLIST_FILENAME = "Radio87614_playlist.json";

    /**
     * Key of an int extra in the launching intent; onCreate copies it into autoPlayIndex, and a
     * missing extra gives -1, meaning no automatic playback.
     */
    private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Dialog ids used with showDialog and removeDialog. The loading dialog's onPrepareDialog
     * starts the metadata fetch, and the fetch result then opens the track info dialog.
     */
    final static int DIALOG_TRACK_INFO = 2;

    final static int DIALOG_ID_LOADING_TRACK_INFO = 3;

    private final static String FROM_NOTIFICATION = "fromNotification";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from 1, 2 and 3, which are the ringtone, notification and alarm permission request
     * codes.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Written into audioService.playerType and into play intents every time this screen hands its
     * playlist to the service, so the service always treats the list as this screen's kind.
     */
    private final static int PLAYER_TYPE = 3;

    /**
     * Keys in getPreferences(MODE_PRIVATE), written by savePlaybackState; setupPlaylistView reads back only
     * the list index, to restore the scroll position.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    // Save instance state values
    private static final String STATE_GETTING_TRACK_INFO =
            "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO =
            "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML =
            "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE =
            "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM =
            "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST =
            "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR =
            "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST =
            "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION =
            "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY =
            "TrackInfoScrollY";
    /**
     * Saves progressWhenReady, so a spinner request made before the options menu existed is still
     * honoured after recreation.
     */
    private static final String STATE_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH =
            "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT =
            "StatusText";

    /**
     * Background colour taken from the toolbar swatch and applied to the controls container.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the view was missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title should
     * be cleared.
     */
    private String statusText;

    // Service members:
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Every receiver in this class is registered here, so only broadcasts sent through the same
     * LocalBroadcastManager inside the app process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so no background cache check outlives the visible screen.
     */
    private CacheSyncTask cacheTask;

    // Track info members:
    private View trackInfoView;
    /**
     * Scroll offset of the description ScrollView in the track info dialog. onSaveInstanceState
     * captures it from the live view, and onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content. showTrackInfo or the media-info callback
     * fill them before calling showDialog, and they are saved and restored so a recreated dialog
     * shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. Non-null means a fetch is in progress; it is
     * saved as a parcelable, and onCreate treats a restored value as a fetch that was interrupted.
     */
    AudioItem trackInfoItem;

    /**
     * The running metadata task, kept so the loading dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoLoadTask infoTask;
    /**
     * A live stream whose uri equals this value is not fetched again; onPrepareDialog then shows
     * the dialog with empty stream info. Declared volatile so reads see the latest value written
     * on any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * gates saving in onStop and reloading in onRestart, and it survives recreation through the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayIndex is pending, the first point where both the service and the
     * playlist are available starts playback at track 0 and then clears the flag.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean changingConfiguration;

    // Playlist members:
    protected RecyclerView playlistView;
    /**
     * Also the source of the first fully visible position that savePlaybackState stores.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null before the options menu is created and when the item has
     * been removed, which is why updateRefreshItem can only defer its work.
     */
    private MenuItem refreshItem;
    /**
     * Records that updateRefreshItem ran before refreshItem existed; onCreateOptionsMenu calls it
     * again once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be on screen. The dialog's button and cancel
     * listeners reset it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. Manager broadcasts replace it wholesale, and isSamePlaylist against the
     * service's playlist decides whether service broadcasts and controls apply to this screen.
     */
    private Playlist playlist;
    private CacheBinding playlistLoader;

    // XML layout and View references
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not computed yet; onCreate resolves it once from AppColors, and share falls back to
     * describing it when no track text is available.
     */
    int accentColor = -1;

    // Pending permission request and the playlist item it applies to:
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerSource playerType = PlayerSource.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    // Style values
    private int themeColor = -536870913;
    private int tintedColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and unbinding. serviceBinding is set
     * before bindService so a second onStart does not bind twice while the first bind is still
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Set-ringtone settings
    private boolean ringtoneAllowed = false; // Only allowed on cellular devices.
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    private boolean textBlinkState = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks
     * change dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation.
    private int displayRotationValue = -1;

    /**
     * Set from the launching intent. Whichever of onServiceConnected or setupPlaylistView first
     * runs with both playlist and service available plays this index and resets it to -1, so the
     * request plays only once.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over a reference; if get() yields null, audioService stays null and
            // every later use below is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Does nothing unless the service is already playing this screen's playlist, so
            // binding while another list plays leaves the controls alone.
            refreshPlayerUi();
            boolean playlistActive = isPlaylistPlaying();
            if (audioService != null && playlistActive) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Blink if paused.
                    if (blinkController != null) {
                        blinkController.startBlinking();
                    }
                }
            }

            // Reconciles the two playlists. A service with no list, or an empty one, adopts this
            // screen's list. A service holding the same list keeps its own copy, which carries its
            // current index and state, and the adapter switches to that copy. A service with a
            // different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    // They're ready for a playlist, and we have one,
                    // so set it now:
                    audioService.setPlaylist(playlist);
                    // Assert the correct player type:
                    audioService.playerType = PLAYER_TYPE;
                    // Autoplay is turned off on every handover from this screen, so playback
                    // starts only when a play intent is sent.
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Keep the updated version:
                    playlist = servicePlaylist;
                    // Assert the correct player type:
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested index wins over refreshPending. Both are cleared after use so a
                // later reconnect does not restart playback.
                if (autoPlayIndex >= 0) {
                    // Start playing at the requested index:
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // Start the list from the beginning.
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // This is called only when the service unexpectedly disconnects.
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last reference, so code that
            // tests audioService for null still reaches the old instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestMerge("Radio87614_cache.dat");
            startCacheTask();
        }

        // This is called only when the service unexpectedly disconnects.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Blinks the current time while paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkState = !textBlinkState;
            }
        }
    });

    /**
     * Shows the service position once a second. It reposts itself only while the service reports
     * playing, so the loop stops on its own after a pause or stop and refreshPlayerUi has to start
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentTimeMillisecs = audioService.getPosition();
                    // The service reports -1 when it has no position, and the time then reads
                    // 0:00. For example, 75000 ms goes through TimeFormat.format instead.
                    if (currentTimeMillisecs != -1) {
                        progressBar.setProgress(currentTimeMillisecs);
                        setCurrentTime(TimeFormat.format(currentTimeMillisecs));
                    } else {
                        progressBar.setProgress(currentTimeMillisecs);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentTimeMillisecs =
                            audioService.getPosition();
                    if (currentTimeMillisecs != -1) {
                        setCurrentTime(TimeFormat.format(currentTimeMillisecs));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Records the request, then either asks for storage permission, first showing a rationale
     * dialog when the platform says to, or, when permission is already granted, acts at once. For
     * example, request code 2 with stored index 5 calls setAsRingtone(5, TYPE_NOTIFICATION). A
     * permission request is answered in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Request the necessary permissions:
        if (ContextCompat.checkSelfPermission(Radio87614.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio87614.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Should we show an explanation?
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog answers later, so the request code is read
                                        // back from the field that was stored before the dialog
                                        // opened.
                                        ActivityCompat.requestPermissions(Radio87614.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Negative, any other button, or a cancelled dialog counts as
                                    // refusal. Clearing the pending pair means a later
                                    // onActivityResult will not retry.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt is shown straight away, and its answer
                // reaches onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(Radio87614.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
            // any other code does nothing except clear the pending pair.
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package. The return arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which
     * continues with ensureStoragePermission using the stored pair if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app238949"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the persisted playlist, passing the largest age of
     * saved data to accept. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers a full expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.action.LOAD", null,
                Radio87614.this, Radio87614_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        Radio87614.this.startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Can be called from a task callback off the main thread. The fetch state is cleared at once
     * so a save during the handoff does not restore a finished fetch, and the dialog work is
     * posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastText = "";

                    removeDialog(DIALOG_ID_LOADING_TRACK_INFO);

                    // The check is by reference, so only null or the very object returned by
                    // ShoutcastInfo.empty() yields a dialog showing just the item title with no
                    // stream section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With a stream title the dialog title becomes the item title, a blank
                        // line, then the stream title; for example "Jazz" and "Song A" give
                        // "Jazz", an empty line, and "Song A".
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder scInfo = new StringBuilder();

                        // The stream section is built from resource strings, one per line: online
                        // or offline by whether status is non-zero, then current and unique
                        // listeners, peak, maximum and bitrate.
                        scInfo.append(getString(info.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        scInfo.append(lineSep);

                        scInfo.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        scInfo.append(lineSep);

                        scInfo.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        scInfo.append(lineSep);

                        scInfo.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        scInfo.append(lineSep);

                        scInfo.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        shoutcastText = scInfo.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year stay empty for stream items, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The mode goes onto both the local playlist and the service's playlist, which may be separate
     * objects, and is stored under PLAYLIST_MODE. A null or empty message sets the mode silently,
     * as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field, and the
     * value is stored under REPEAT_MODE. A null or empty message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A null uri is never new. Any other uri counts as new unless it equals lastBadHtml, and a
     * null lastBadHtml makes every non-null uri new.
     */
    private boolean differsFromLastBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Returns false without touching the file system when there is no cache service or the name is
     * null or empty; otherwise it checks that the file exists at the service's path for that name.
     */
    private boolean isCachedFileReady(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts the cache sync task once the cache service is connected and the list is known.
     */
    private void startCacheTask() {
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. Callers assign
     * the field first, so playlist and newPlaylist are the same object here. If the service's list
     * differs and is not the same list as the new one, the method returns and the service keeps
     * its unrelated playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new list:
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that failed (-1) or fell outside the new list leaves the new list's
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the adapter can mark the current row as
                // playing or paused.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    private void updateControls(boolean playing) {
        // Playing counts only when the service holds this screen's playlist, so playback started
        // from another screen still shows the play button here.
        playing = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and pause share one spot: exactly one of them is visible, chosen by the playing
        // flag.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio87614.this,
                        "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows the explanation with confirm and decline actions. Callers' listeners switch on which
     * button was pressed and treat anything other than positive, or cancellation, as refusal.
     */
    private void showConfirmDialog(String explanation,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(Radio87614.this);
        builder.setMessage(explanation)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dlg = builder.create();
        dlg.show();
    }

    private void applyThemeColor(int color) {
        // -1 means no colour supplied, so the text colour of the toolbar theme is used. If that
        // theme attribute resolves to 0, themeColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = color;
        }

        tintedColor = themeColor;
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(Radio87614.this,
                R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            tintedColor = ThemeUtils.getTintedColor(
                    ThemeUtils.getThemedContext(Radio87614.this, toolbarThemeRes), themeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colour, so every button
            // draws in themeColor.
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view is looked up only while the cached reference is null; if the layout lacks it, the
     * time is dropped silently.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the text is still saved and restored
        // when the view does not exist yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException. The shown callers pass only those three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and for the ringtone type the device has cellular service. Each
     * failure shows its own toast. On success SetRingtoneService gets the item, the playlist
     * folder and the type, and reports back through a broadcast.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularService() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app238949.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app238949.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev137436.app238949.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularService() {
        TelephonyManager telephoneManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having cellular service; only PHONE_TYPE_NONE gives
        // false.
        return (telephoneManager == null ||
                telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 there is no runtime check for writing system settings, so the method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row; when none is fully visible, NO_POSITION becomes
            // 0 so restoring scrolls to the top.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, i);

                    // Player state and current track are written only with a playlist present;
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setupPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once with this activity as both listeners; later calls only swap
        // its playlist, keeping the RecyclerView's adapter instance.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(Radio87614.this, this,
                            this, playlist, R.layout.audio_list_row_radio87614);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheTask();
        // Restores the scroll position from savePlaybackState; with nothing stored, row 0 is used.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        // Consumes a pending autoplay request or refreshPending, but starts playback only when the
        // service is stopped, or paused on a different list, so a track already playing is never
        // interrupted. The request is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistActive =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without refreshPending there is nothing to start, and the flag stays false.
                if (!refreshPending) {
                    return;
                }
                // Start the list from the beginning.
                boolean playlistActive =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * A named preferences file for the playlist and repeat modes, separate from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app238949.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;
        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Builds share text from the item. A title is followed by whichever of album, artist and year
     * exist in parentheses, separated by commas; a web link appends its uri. For example, "Song",
     * no album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a title the uri is
     * used. A non-empty result is wrapped by the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    itemTitle += " (";
                    if (haveAlbum) {
                        itemTitle += album;
                        if (haveArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        itemTitle += artist;
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.isWebLink()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                text = itemTitle;
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * Stores a configured playlist in the manager's static slot, then sends it the resource array
     * ids for files, titles, descriptions and types. The manager expands and saves the list and
     * broadcasts PLAYLIST_EXPANDED or ERROR. The spinner started here stops in either case.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio87614_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(Radio87614.this);
        builder.path = "Radio87614/radio_playlist_238949_137436_87614";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Playlist playlist = builder.build();
        // The static slot is filled before startService, so the manager finds this configuration
        // when it handles the intent.
        Radio87614_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87614_track_files);
        intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87614_track_titles);
        intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87614_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87614_track_types);
        intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Each menu entry carries its action in the group id and the playlist index in the item id;
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are ringtone, notification
     * and alarm, and 4 is share. An invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires cellular service, matching the check setAsRingtone
            // repeats when the entry is used.
            if (ringtoneAllowed && hasCellularService()) {
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared NavigationHelper whether the parent screen can be reached for the
        // "material" key.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed by class name in a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * After the write-settings screen returns, the stored request continues with
     * ensureStoragePermission only when both pending values are set and writing is now allowed;
     * otherwise the pair is cleared. The superclass always gets the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Retry possibly deferred permission request:
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    ensureStoragePermission(
                            pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's list to the service, replacing whatever it was playing, and starts
     * at the list's current index, or 0 with no playlist. Prev and next send service commands only
     * while the service holds this list; otherwise they just move the local selection and redraw
     * the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev137436.app238949.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, based on the mode getPlaylistMode
                // reports, with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist index and the group id the action. An index of -1 goes straight
     * to the superclass. Groups that fall through to the end still return true, so the event is
     * consumed even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    // Show track info
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            // Storing the item before showDialog matters: onPrepareDialog for the
                            // loading dialog reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_ID_LOADING_TRACK_INFO);
                        }
                    }
                    return true;
                case 1:
                    if (ringtoneAllowed) {
                        // Writing system settings is needed first; without it the settings screen
                        // is requested, and its return resumes at the storage permission step. The
                        // selected index travels in pendingTrackIndex.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(1, selectedIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(2, selectedIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(3, selectedIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem =
                                    playlist.getItem(selectedIndex);
                            if (shareItem != null) {
                                String msg = nowPlayingText(shareItem);
                                // Falls back to the accent-colour description only when the item
                                // text is empty.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppColors.getAppName(Radio87614.this, accentColor));
                                }
                                shareIntent =
                                        new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request id from IdGenerator, so
                            // separate download-then-play requests are not merged into one
                            // PendingIntent by the system.
                            int requestId =
                                    IdGenerator.next();
                            String title = audioItem.title;

                            // Create an action intent to queue up playback and load:
                            Intent playLaterIntent =
                                    new Intent("com.mivorio.dev137436.app238949.audio.action.PLAY", null,
                                            Radio87614.this,
                                            AudioService.class);
                            playLaterIntent.putExtra("com.mivorio.dev137436.app238949.extra.TRACK_INDEX", selectedIndex);
                            playLaterIntent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYER_TYPE", PLAYER_TYPE);
                            playLaterIntent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYLIST_ID", playlist.playlistId);
                            playLaterIntent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio87614_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playLaterIntent.putExtra("com.mivorio.dev137436.app238949.extra.TITLE", title);
                            }

                            // The playlist load intent goes along with the play intent.
                            Intent playLaterPlaylistIntent =
                                    Radio87614_PlaylistManager.createLoadIntent(Radio87614.this, PLAYLIST_FILENAME);
                            playLaterIntent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio87614.this,
                                            IdGenerator.next(), playLaterPlaylistIntent, 0));
                            PendingIntent playLaterPendingIntent =
                                    PendingIntent.getService(Radio87614.this,
                                            requestId, playLaterIntent, 0);
                            // Without a PendingIntent there is nothing to run after the download,
                            // so the request ends with an error toast.
                            if (playLaterPendingIntent == null) {
                                Toast.makeText(Radio87614.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With a bound cache service the download is started directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent to the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false, true, playLaterPendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev137436.app238949.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY_INTENT",
                                        playLaterPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        // Only remote, non-live items can be downloaded; a bound cache service is
                        // called directly, otherwise a DOWNLOAD intent with AUTOPLAY false is
                        // sent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent intent =
                                    new Intent("com.mivorio.dev137436.app238949.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(selectedIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only on the row the service is currently playing from
                    // this list; for any other row the event falls through and is consumed without
                    // effect.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        Intent intent =
                                new Intent(audioService.getPauseAction(), null,
                                        Radio87614.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(), null,
                                        Radio87614.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean found = false;
                        // If the selected row is the one playing, playback stops before its
                        // download record is reset; a non-playing row is reset only when a cache
                        // service is bound. Rows are redrawn only after a reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoStart(false);
                            // We go ahead and stop this one.
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(selectedIndex), 0);
                            }
                            found = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(selectedIndex), 0);
                            found = true;
                        }

                        if (found) {
                            RecyclerView.Adapter adapter =
                                    playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent for the item's uri goes to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent intent =
                                    new Intent("com.mivorio.dev137436.app238949.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and the list, restores saved state, reads the autoplay index, then gets
     * a playlist by one of three paths. If the manager is running, the list arrives later by
     * broadcast. If the list is expandable, a load is requested. Otherwise it is built from
     * resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87614_activity_title);

        // Set up playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated controls keep the ids from their own
            // layout, so the play, pause and stop lookups below find them.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio87614.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio87614.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio87614.this);
        }

        // Set up playlist
        boolean gettingTrackInfo = false;
        boolean showingTrackInfoState = false;
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates skip a relayout of
        // the list itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(Radio87614.this);
        }

        if (savedInstanceState != null) {
            showingTrackInfoState =
                    savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfoState;
            lastBadHtml =
                    savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A restored item means a fetch was running when the activity was destroyed; the load
            // below then accepts no stale playlist data.
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle =
                    savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText =
                    savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts back the title text that was showing before recreation, without waiting for a
            // service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_ACTION_READY);
            needRefresh =
                    savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable =
                    savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex =
                    intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        }

        // A new screen never restarts playback on its own; only an explicit autoplay index can
        // start it.
        refreshPending = false;

        // Set up the playlist manager:

        if (Radio87614_PlaylistManager.isLoading(this)) {
            // Our playlist manager is already working,
            // so we won't need to start an expand if
            // we were restored:
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.hasExpandableTracks(this,
                                R.array.Radio87614_track_types,
                                R.array.Radio87614_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress gets its spinner, deferred until the menu exists.
            if (Radio87614_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        } else {
            playlistExpandable =
                    Playlist.hasExpandableTracks(this,
                            R.array.Radio87614_track_types,
                            R.array.Radio87614_track_files);
            if (playlistExpandable) {
                // We need a playlist manager:
                needRefresh = true;

                long maxAgeMillis = 0;
                // Normally saved data up to 86400000 ms (24 hours) old is accepted. When a track
                // info dialog was being shown or fetched, the age limit is 0.
                if (!showingTrackInfoState && !gettingTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(Radio87614.this);
                builder.path = "Radio87614/radio_playlist_238949_137436_87614";
                // The resource arrays are read in parallel: files, titles, descriptions and track
                // types, presumably the same index in each describing one track.
                builder = builder.fromResources(Radio87614.this,
                        R.array.Radio87614_track_files,
                        R.array.Radio87614_track_titles,
                        R.array.Radio87614_track_descriptions,
                        R.array.Radio87614_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdHelper
        LinearLayout adContainer =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Radio87614.this, adContainer);

        // Get display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is recorded once; later rotations recreate the activity and
            // record again.
            displayRotationValue = display.getRotation();
        }

        // Get theme colors via the toolbar.
        // (Just forcing an update with default values)
        applyThemeColor(-1);
    }

    /**
     * Each id is created once and then reused until removeDialog. The track info view is kept in
     * trackInfoView so onPrepareDialog can fill it on every show. Both the dialog's button and
     * cancellation clear showingTrackInfo so it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String message;
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(Radio87614.this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(
                                Radio87614.this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_ID_LOADING_TRACK_INFO:
                ProgressDialog pdlg =
                        new ProgressDialog(Radio87614.this);
                message = getString(R.string.getting_track_info);
                pdlg.setMessage(message);
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog only cancels a task if one is running,
                        // then removes the dialog so a later request creates it fresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_LOADING_TRACK_INFO);
                        }
                    }
                });
                dialog = pdlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar, or removed when hidden. Refresh is kept only while
     * needRefresh is true, and a spinner request made before the menu existed is applied now that
     * the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87614_activity_title);
    }

    /**
     * Lowercases the type name and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() +
                "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Radio87614.this, adContainer);
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each handled item either sets refreshList, which returns true, or leaves it false so the
     * superclass also sees the item. Share text comes from the service when it has a track loaded,
     * otherwise from the playlist's current item, and falls back to the accent-colour description.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean refreshList = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio87614.this, audioService.getClass());
                    startService(intent);
                }
                refreshList = true;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppColors.getAppName(Radio87614.this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                refreshList = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                refreshList = true;
                break;
            // Shuffle cases fall through: the on case sets SHUFFLE first, and the off case sets
            // SEQUENTIAL only when no mode was chosen.
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                // fall through
            case R.id.shuffle_mode_off:
                if (mode == null) {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(mode, null);
                break;
            // Repeat cases fall through, and each null check sets the mode only once. For example,
            // repeat_mode_all enters the second case with null, takes ALL_TRACKS, and the third
            // check is skipped.
            case R.id.repeat_mode_single:
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                // fall through
            case R.id.repeat_mode_all:
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                // fall through
            case R.id.repeat_mode_off:
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    refreshList = true;
                }
                break;
            // Always answered with a "no current track" toast; the item is consumed.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                refreshList = true;
                break;
        }
        if (!refreshList) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the list position and play state current even if the process is ended
        // while in the background.
        savePlaybackState();

        changingConfiguration = false;
    }

    /**
     * Runs on every showDialog. For track info it fills each section from the trackInfo fields and
     * hides any section whose string is empty. For the loading dialog it starts the fetch that
     * matches trackInfoItem: stream metadata for live streams, asset or file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    textView = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        textView.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // content; scrolling earlier would be clamped to an unmeasured
                                // view.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_ID_LOADING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                // A live stream fetches stream metadata unless its uri equals lastBadHtml, in
                // which case the dialog opens at once with empty stream info.
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            // Try to extract info from the stream:
                            MetadataFetchTask.Listener streamCallback =
                                    new Radio87614StreamInfoListener(Radio87614.this, item);
                            MetadataFetchTask task =
                                    new MetadataFetchTask(streamCallback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item,
                                    ShoutcastInfo.empty());
                        }
                    } else {
                        // They're asking about a local file:
                        trackInfoItem = item;
                        TrackInfoCallback infoCallback =
                                new Radio87614FileInfoCallback(Radio87614.this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            infoTask = assetTask;

                            // Assets live under the playlist folder when one is set; for example
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            try {
                                // Get an asset fileDescriptor and send it to the task:
                                String assetFileName = item.uri;
                                String filePathName = (playlist != null) ? playlist.audioFolder : null;
                                if (filePathName != null && !"".equals(filePathName)) {
                                    assetFileName =
                                            filePathName + "/" + assetFileName;
                                }
                                AssetFileDescriptor assetFD =
                                        getAssets().openFd(assetFileName);
                                assetTask.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (IOException e) {
                                // Remove the status dialog
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_ID_LOADING_TRACK_INFO);
                                            showToast(item.title + ": " +
                                                    getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset local items are read by path from the item uri.
                            FileInfoTask fileTask = new FileInfoTask(infoCallback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Remove the status dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_ID_LOADING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only a first result of GRANTED for codes 1 to 3 continues to setAsRingtone with the stored
     * item index. The pending pair is cleared on every result, so a refused request is not
     * retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Moves the local selection, then starts the service on this list at that index. The item
     * comes from the adapter, and nothing is sent when that lookup yields null or there is no
     * service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Assert the correct player type:
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app238949.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view lets refreshPlayerUi set the title again, since it writes
            // the title only while this reference is null.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and the UI refresh happens
            // in onServiceConnected instead.
            if (!serviceBound) {
                // Set binding flag
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void refreshPlayerUi() {
        // Acts only while the service holds this screen's playlist. A loaded track shows its text
        // and position, and the once-per-second updater starts when the service is playing; with
        // no track loaded the time reads 0:00.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Post a new runnable for the timer
                    currentTimeView.postDelayed(
                            progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void stopBlink() {
        // Nothing happens until the time view exists; otherwise the blinking stops and the time is
        // left visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * With the refresh item present it goes to the support-library call and progressWhenReady is
     * cleared. Without it, progressWhenReady is set so onCreateOptionsMenu calls back here once
     * the item exists.
     */
    private void updateRefreshItem() {
        boolean pendingPreviousSpinner;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pendingPreviousSpinner = false;
        } else {
            // Show it once the menu item exists.
            pendingPreviousSpinner = true;
        }
        progressWhenReady = pendingPreviousSpinner;
    }

    /**
     * Also clears any deferred request, so a menu created later does not bring the spinner back.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The manager receives the list through its static slot, filled before the SAVE intent so the
     * service finds it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.action.SAVE", null,
                Radio87614.this, Radio87614_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio87614_PlaylistManager.setCurrentPlaylist(playlist);
        Radio87614.this.startService(intent);
    }

    @Override
    protected void onRestart() {
        // For an expandable list the manager's status decides the next step: an expanded but
        // unsaved list is expanded again, and a saved one is reloaded, accepting data up to 24
        // hours old.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio87614_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        changingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored value is saved. The remaining fields are written every time so onCreate can restore
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO,
                    trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_ACTION_READY,
                progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player source preference each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerSource(this);

        // Bind to the playback service:
        if (!serviceBound && !serviceBinding) {
            // Set binding flag
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app238949.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYER_TYPE", PLAYER_TYPE);

            // Bind to the service
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Bind to the cache service while the screen is started:
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null and is unregistered and nulled
        // in onStop, so registrations stay balanced across start and stop cycles.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.mivorio.dev137436.app238949.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev137436.app238949.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev137436.app238949.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev137436.app238949.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev137436.app238949.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.mivorio.dev137436.app238949.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev137436.app238949.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter plFilter =
                    new IntentFilter("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        plFilter);
            }
        }

        // Shows the current state if the service is already bound and holds this list.
        refreshPlayerUi();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Saves an expanded list the manager has not yet saved, cancels the cache task, unbinds,
     * unregisters all receivers, drops cached views and stops the spinner. After this, playback
     * broadcasts no longer reach this screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio87614_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbind from the service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int bodyText) {
        // A background of -1 leaves the controls' background unchanged; bodyText goes to
        // applyThemeColor, where -1 also means use the theme's colour.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout buttonContainer =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (buttonContainer != null) {
                buttonContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyText);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback on another screen does not change these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev137436.app238949.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev137436.app238949.extra.STATE");
                // The state extra must name a PlaybackState constant; Enum.valueOf throws for a
                // missing or unknown name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // and zeroes the progress before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        // Stop playback blink.
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        // Stop playback blink.
                        stopBlink();
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Clear our TextView.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updateControls(true);
                        // Stop playback blink.
                        stopBlink();
                        break;
                    // Pausing starts the blinking time, which the next Preparing, Playing or
                    // Stopped state stops.
                    case Paused:
                        updateControls(false);
                        if (blinkController != null) {
                            blinkController.startBlinking();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list can mark the current
                // track's state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app238949.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing seek position counts as 0, shown as 0:00.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev137436.app238949.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev137436.app238949.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev137436.app238949.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev137436.app238949.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any other text clears the title,
                // unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear our TextView.
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev137436.app238949.broadcast.ERROR".equals(action)) {
                String audioError = intent.getStringExtra(
                        "com.mivorio.dev137436.app238949.extra.ERROR_MESSAGE");
                // A service error replaces the title with its message; a missing message changes
                // nothing.
                if (audioError != null) {
                    setTrackTitle(audioError);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // playerReady is decided against the old playlist, before it is replaced: true when
            // the service has no list or holds the same one, so only then is the new list handed
            // over.
            boolean playerReady = false;

            String action = intent.getAction();
            if ("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playerReady = true;
                    }
                }

                // A loaded or expanded list always starts with repeat off and takes the current
                // shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio87614_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Use the new one:
                    playlist = pl;

                    // Start with repeat off.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Radio87614.this.syncServicePlaylist(playlist);
                    Radio87614.this.setupPlaylistView();
                    // A loaded list is saved again right away.
                    Radio87614.this.savePlaylist();

                    if (playerReady) {
                        // Hand off the new one:
                        audioService.setPlaylist(playlist);
                        // Assert the correct player type:
                        audioService.playerType = PLAYER_TYPE;
                    }
                    refreshPlayerUi();
                    boolean playlistActive = isPlaylistPlaying();
                    if (audioService != null && playlistActive) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Blink if paused.
                            if (blinkController != null) {
                                blinkController.startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // They need to expand the list in order to get one
                // that's local.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playerReady = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The expanded list goes through the same adoption as a loaded one but is not
                // saved here, since the manager's expand request already asked it to save.
                Playlist pl = Radio87614_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Use the new one:
                    playlist = pl;

                    // Start with repeat off.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Radio87614.this.syncServicePlaylist(playlist);
                    Radio87614.this.setupPlaylistView();

                    if (playerReady) {
                        // Hand off the new one:
                        audioService.setPlaylist(playlist);
                        // Assert the correct player type:
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // This will do nothing if it was not visible:
                stopRefreshSpinner();
            } else if ("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only an expansion error
                // changes anything, by stopping the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // This will do nothing if it was not visible:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks the cache records of every playlist item against the files on disk and the service's
     * playback state in the background, and returns a Boolean saying whether the list should be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87614 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refresh = false;
            // Needs both a playlist and a cache service; otherwise no record is checked and the
            // result is false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean actuallyCache =
                        CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled =
                        CacheSettings.isAutoDownloadEnabled();
                // Check for active streams.
                if (owner.audioService != null) {
                    // An item counts as active only when the service holds this list and is
                    // playing that item. When the list is not active, AudioItem.empty() stands in
                    // as the active item.
                    boolean isActiveStream =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem activeItem = null;
                    if (isActiveStream) {
                        activeItem = owner.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }
                    int trackCount = owner.playlist.getCount();
                    // The loop checks for cancellation on every item, so onStop's cancel stops it
                    // partway.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isActiveItem = item.isSameItem(activeItem);
                            if (owner.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);

                                // A record marked cached whose file is missing, or with caching
                                // disabled, is unmarked. A DOWNLOADED record not yet marked cached
                                // becomes cached if its file exists, or returns to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean cacheFileReady =
                                            actuallyCache && owner.isCachedFileReady(cacheItem.uri);
                                    if (!cacheFileReady) {
                                        owner.cacheService.setDownloaded(itemUri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheComplete =
                                            actuallyCache && owner.isCachedFileReady(cacheItem.uri);
                                    if (cacheComplete) {
                                        owner.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        owner.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.status;
                                // With streamed caching on, a queued remote non-live item starts
                                // downloading. A record left PLAYING or STREAMING that is not the
                                // active item is set to STOPPED.
                                if (autoDownloadEnabled &&
                                        itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.trackType.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isActiveStream || !isActiveItem) {
                                        owner.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The active item's record follows the service: STREAMING or PLAYING
                            // while playing, depending on whether the service is streaming, and
                            // PAUSED while paused.
                            if (isActiveStream && isActiveItem) {
                                // Check current state:
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service to check against.
                    int trackCount = owner.playlist.getCount();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (owner.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean cacheFileReady =
                                            actuallyCache && owner.isCachedFileReady(cacheItem.uri);
                                    if (!cacheFileReady) {
                                        owner.cacheService.setDownloaded(itemUri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheComplete =
                                            actuallyCache && owner.isCachedFileReady(cacheItem.uri);
                                    if (cacheComplete) {
                                        owner.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        owner.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean shouldRefresh = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() && shouldRefresh && owner.playlistView != null) {
                RecyclerView.Adapter adapter =
                        owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Whether the service is playing this activity's playlist.
    private boolean isPlaylistPlaying() {
        // True whenever the service holds a playlist that isSamePlaylist this one, even when paused or
        // stopped; false when either list or the service is missing. Callers check the play state
        // separately.
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playing = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return playing;
    }

    static void showTrackInfo(Radio87614 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio87614 activity) {
        activity.infoTask = null;
    }

    static void resetTrackInfoScroll(Radio87614 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoItem(Radio87614 activity) {
        activity.trackInfoItem = null;
    }
}
