/*
 * Runs a radio-style playlist screen that shows its tracks in a RecyclerView and drives playback
 * by sending play, pause, stop, previous and next intents to a bound AudioService. The playlist is
 * built directly from resource arrays, or, when some tracks need expanding, it comes from
 * Radio87615_PlaylistManager, whose broadcasts swap in the new list, pass it to the service and
 * rebind the adapter. onStart binds the playback and cache services and registers three local
 * receivers, and onStop undoes that work, so the service and receiver fields are meaningful mainly
 * between those two calls. Broadcasts from the audio service keep the title, time text, seek bar
 * and play/pause buttons in step, and CacheSyncTask reconciles per-track cache states in the
 * background. Context-menu entries set a track as a system sound after write-settings and storage
 * permission steps, share it, or open a track-info dialog that asynchronous metadata tasks fill
 * in.
 */
package com.mivorio.dev137436.app238949;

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

public class Radio87615 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * A value of -1 means no color has been chosen yet. onCreate replaces it with the accent
     * color, and both share fallbacks pass it when they ask AppColors for the app name.
     */
    int themeColor = -1;
    /**
     * Set from the toolbar swatch background in onToolbarSwatchReady and painted onto the music
     * controls strip.
     */
    private int toolbarColor;

    /**
     * Shared by every instance of this activity. isParentReachable asks it, with the "material"
     * key, whether an up-navigation parent exists.
     */
    private static MivorioActivity.NavigationHelper navigator = new MivorioActivity.NavigationHelper();

    /**
     * Ids for the deprecated showDialog mechanism. onCreateDialog builds the dialog for each id
     * and onPrepareDialog fills it in each time it is shown. DIALOG_GET_TRACK_INFO is the progress
     * dialog whose preparation actually starts the metadata fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu puts the playlist position into each item's
     * id, and onContextItemSelected switches on the group to choose the action.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000. This is the max-age argument loadPlaylist receives on a
     * normal start and when a saved playlist is reloaded in onRestart.
     */
    private static final long ONE_DAY_IN_MILLISEC = 86400000L;

    // Code passed to startActivityForResult when Settings.ACTION_MANAGE_WRITE_SETTINGS returns
    private static final int SETTING_CHANGE_REQUEST = 50;

    /**
     * These two fields carry a sound request across the write-settings screen and the runtime
     * permission dialog. Code 1 means ringtone, 2 notification and 3 alarm. The track index is the
     * playlist position. -1 in either field means nothing is pending, and every outcome resets
     * both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerSource playbackMode = PlayerSource.STREAM;

    // Services
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. Download, cancel, delete and reset actions fall back to
     * sending intents to AudioCacheService when it is null, or they do nothing.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheBinding;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null only while that receiver is registered. onStop unregisters
     * it and nulls the field, so the next onStart registers a fresh instance.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync task is kept. startCacheTask cancels the previous one before starting
     * another, and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;

    // View references
    private TextView trackTitleView;
    /**
     * View references are looked up lazily and cached. onStop drops trackTitleView and seekBar,
     * and playTrackAt also drops trackTitleView; updateNowPlayingUi treats a null trackTitleView
     * as a signal to re-read the title from the service.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the view is missing. It is saved in
     * the instance state and compared against the "no track" string to decide when to blank the
     * title.
     */
    private String statusText;

    /**
     * A single Toast is created lazily and reused by showToast, so a new message replaces the one
     * on screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Starting values for the control colors. applyThemeColor overwrites both of them from
     * onCreate and again when the toolbar swatch arrives.
     */
    private int iconColor = -536870913;
    private int iconTintColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is called. Together they keep onStart and playTrackAt from binding twice and
     * tell onStop whether unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Track-info results are pushed through this handler, so the dialog switch in showTrackInfo
     * and the failure and fallback runnables run on the handler's thread rather than in the
     * metadata task.
     */
    private final Handler handler = new Handler();

    // Playlist
    private Playlist playlist;
    /**
     * These flags decide which context-menu entries appear and whether their actions run. As
     * initialized, only sharing is allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Menu items
    private boolean shareVisible = true;
    /**
     * Held only while the refresh entry is kept in the options menu. A null value makes
     * startRefreshAnimation defer the animation through progressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * needsRefresh keeps the refresh entry in the menu. progressWhenReady records an animation
     * request made before the menu existed. playlistExpandable says whether the playlist goes
     * through the playlist manager. cacheBound tracks the cache connection. The first three are
     * saved across recreation.
     */
    private boolean needsRefresh;
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    private boolean cacheBound;

    /**
     * Toggled by the timeBlinker runnable on each tick, so the time text alternates between
     * visible and invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Records the request first, because the dialog callbacks and onRequestPermissionsResult read
     * it from the fields rather than from the parameters. The same code (1, 2 or 3) is also used
     * as the runtime permission request code, so onRequestPermissionsResult can pick the sound
     * type from it. When storage access is already granted, the service starts at once and the
     * pending state is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system says an explanation should be shown first. OK requests the permission
                // using the stored code. Cancel, or dismissing the dialog, drops the pending
                // request so a later settings result finds nothing to resume.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio87615.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the permission is requested straight away. The answer
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission is already held. The code is mapped to a RingtoneManager type, for
            // example code 2 becomes TYPE_NOTIFICATION. Any other code starts nothing.
            switch (requestCode) {
                case 1: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis with
    * the request. onCreate passes 0 while track info is shown or pending, and one day otherwise.
    * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second of
    * these triggers refreshPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.action.LOAD", null, this, Radio87615_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME", "Radio87615_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    // Track info
    boolean showingTrackInfo = false;

    /**
     * Inflated once in onCreateDialog and filled in by onPrepareDialog. onSaveInstanceState also
     * reads the current scroll offset from it while the dialog is open.
     */
    private View trackInfoView;
    /**
     * The text shown in the track-info dialog. It is written by showTrackInfo, saved and restored
     * through the instance state, and each empty field hides its section in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. A non-null value means a fetch is in flight. It is
     * saved in the instance state, so onCreate knows to load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    InfoLoadTask trackInfoTask;

    /**
     * The URI of a stream whose metadata fetch previously failed. When the requested stream
     * matches it, onPrepareDialog shows the dialog with empty info instead of fetching again. It
     * is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * When true, playback of track 0 starts as soon as both the playlist and the service are
     * available. onCreate resets it to false, and whichever of setUpPlaylistView or
     * onServiceConnected acts on it clears it.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
     * configuration-change recreation.
     */
    private boolean configChanging;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed by setUpPlaylistView when the service already exists, otherwise by
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Clears the task and pending item immediately, then posts the UI work to the handler. The
     * posted work removes the progress dialog, builds the fields and opens the info dialog. For
     * example, an item titled "Station" with stream title "Song" gets the title "Station", a blank
     * line, then "Song". Artist, album and year are reset to empty so their rows are hidden.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String sc = "";
                    // Null and the ShoutcastInfo.empty() instance, compared by reference, both
                    // count as no metadata. Only the item title is kept, and the Shoutcast section
                    // stays empty and hidden.
                    if ( info == null || info == ShoutcastInfo.empty() ) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getStreamTitle().length() > 0
                                ? item.title + newline + newline + info.getStreamTitle() : item.title;

                        // A non-zero status reads as online. Each statistic then goes on its own
                        // line, using the platform line separator.
                        sc += getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        sc += newline;
                        sc += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        sc += newline;
                        sc += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        sc += newline;
                        sc += getString(R.string.metadata_max_listeners, info.maxListeners);
                        sc += newline;
                        sc += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = sc;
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

    @Override
    protected void setContentView()
    {
        // Supplies the content layout to the base activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or an outside tap goes to cancelListener instead. No neutral button is added.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Tells the base activity not to manage the window color itself.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared navigator, keyed by "material".
        return navigator.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns true only for a non-null URL that differs from the last failed one. A null URL
     * returns false, so such a stream goes straight to the empty-info dialog.
     */
    private boolean differsFromLastBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The title and type strings identify this screen to the base class's analytics hooks.
        return getString(R.string.Radio87615_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activity class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the pending request and asks the user to allow system-settings writes. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package, and the flow resumes in onActivityResult
     * under SETTING_CHANGE_REQUEST. Any other answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        settingsIntent.setData( Uri.parse("package:com.mivorio.dev137436.app238949") );
                        startActivityForResult( settingsIntent, SETTING_CHANGE_REQUEST );
                        break;
                    }
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * After returning from the system settings screen, the ringtone flow resumes if writing is now
     * allowed and a request is still pending, which moves it on to the storage permission step. A
     * refusal discards it. The result is always forwarded to the base class as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == SETTING_CHANGE_REQUEST ) {
            if ( canWriteSettings() ) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String message)
    {
        // Looks the view up only on first use or after the cached reference has been dropped. It
        // does nothing if the layout has no time view.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(message);
    }

    /**
     * A color of -1 means the color is derived from the primary text color of the toolbar theme.
     * If that theme attribute is missing, iconColor keeps its previous value. iconTintColor is
     * then derived from iconColor through the toolbar theme.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
        }
        else
            iconColor = color;
        iconTintColor = iconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            iconTintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, theme), iconColor);

        // Tint the media controls
        ImageView imageView;

        // SRC_IN keeps each icon's shape but replaces its pixels with iconColor. The play, pause
        // and stop icons, the title and the time text are colored the same way, and any view
        // missing from the layout is skipped.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks the preconditions in order and reports the first failure as a long toast. External
     * storage must be mounted, a playlist must exist, the index must be valid, the track must not
     * be a live stream, and a ringtone needs telephony. Only when every check passes are the item,
     * the audio folder and the sound type sent to SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String errorMessage = null;
            if (playlist == null) {
                errorMessage = getString(R.string.error_no_playlist);
            } else {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem( index );
                if (item == null) {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                } else if (item.trackType.isLiveStream()) {
                    errorMessage = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                    errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                }
                if (errorMessage == null) {
                    Intent intent = new Intent(Radio87615.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app238949.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app238949.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev137436.app238949.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded before the view lookup, so the saved instance state keeps the
        // title even when the view is not there.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Moves the playlist's current index before checking anything else, so the selection changes
     * even when nothing can be played yet. Playback needs both an adapter item and a connected
     * service. Clearing trackTitleView makes updateNowPlayingUi re-read the title. When the
     * service is not yet bound, the play intent is also used to bind it.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);
        // The adapter, not the playlist, supplies the item, so the index must fall within the list
        // that is currently shown.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null)
            item = playlistAdapter.getItem(itemIndex);
        if (item == null || audioService == null) {
            return;
        }
        // The service is given this playlist before the play intent, so TRACK_INDEX refers to this
        // list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        intent.putExtra("com.mivorio.dev137436.app238949.extra.TRACK_INDEX", itemIndex);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException; the callers only pass the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static String getEventName()
    {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Builds the share text: title with artist, album and year, followed by the link when it has one
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder details = new StringBuilder();
                // Non-empty artist, album and year are joined with commas inside parentheses. For
                // example, title "Song", artist "A", empty album and year "1999" give "Song (A,
                // 1999)". A web link then gets a space and its URI appended.
                for (String part : new String[]{ item.artist, item.album, item.year }) {
                    if (part != null && part.length() > 0) {
                        if (details.length() > 0)
                            details.append(", ");
                        details.append(part);
                    }
                }
                if (details.length() > 0)
                    title = title + " (" + details + ")";
                text = item.isWebLink()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // An item with neither title nor URI gives an empty string rather than a wrapped empty
        // text. Callers treat that as a signal to fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // Playlist handling
    private void refreshPlaylist()
    {
        // Builds a fresh playlist description: fixed path, automatic expansion, the current
        // shuffle mode, repeat off and this activity's class. It is placed in the manager's static
        // slot before the EXPAND intent goes out. The intent carries the resource-array ids, and
        // the manager saves the result itself. The PLAYLIST_EXPANDED or ERROR broadcast stops the
        // animation started here.
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87615_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio87615/radio_playlist_238949_137436_87615";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Radio87615_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87615_track_files);
        serviceIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87615_track_titles);
        serviceIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87615_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87615_track_types);
        serviceIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME", "Radio87615_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise just swaps its playlist. It then restarts the
     * cache sync and restores the scroll row that savePlaylistState wrote under "listIndex".
     * Pending auto-play is handled last, because it needs both the playlist and the service.
     */
    private void setUpPlaylistView()
    {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio87615));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        startCacheTask();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start any pending auto-play track
        if ( playlist != null && audioService != null )
        {
            // Auto-play only starts when the service is stopped, or paused on a different
            // playlist, so playback already running or paused on this list is not interrupted.
            // autoPlayTrack is consumed even when nothing starts.
            if ( autoPlayTrack >= 0  ) {
                final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if ( autoPlayPending ) {
                final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrackAt(0);
                }
            } else return;
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlaylistPreferences()
    {
        // A preferences file shared by name with other audio screens. The shuffle and repeat
        // choices are stored there under PLAYLIST_MODE and REPEAT_MODE.
        return this.getSharedPreferences(
                "com.mivorio.dev137436.app238949.AudioActivity", Context.MODE_PRIVATE
        );
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * separate objects. It then persists the mode with a synchronous commit. The options-menu path
     * passes a null message, so no toast is shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode: the mode goes to the service through its setter, to the
     * local playlist and to the shared preferences, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Always returns OFF. As a result, each playlist adopted from a load or expand broadcast
     * starts with repeat off, and a repeat tap with no playlist moves to ONE_TRACK.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Prefers the activity's playlist, then the service's setting, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        if ( playlist != null ) {
            return playlist.shuffleMode;
        } else if ( audioService != null ) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, for example with an
     * empty list. It also saves the player state and current track when a playlist exists.
     * Everything goes to this activity's private preferences, and nothing is written before the
     * layout manager exists.
     */
    private void savePlaylistState()
    {
        if ( layoutManager != null ) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisibleItem == RecyclerView.NO_POSITION ) firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name())
                                .putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its playlist counts as the same playlist as the
     * activity's. The receivers and the transport buttons use this to ignore playback of other
     * lists.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 no special grant is needed, so the check passes. On newer versions the user's
     * system-settings toggle decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, reports false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu already exists. Otherwise it records the
     * request, so onCreateOptionsMenu starts the animation once the item is available.
     */
    private void startRefreshAnimation() {
        boolean pending = false;
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Also clears any deferred request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is taken from the
     * service only when the cached view was dropped. A position of -1 shows as "0:00". While
     * playback runs, progressUpdater is scheduled one second later and keeps itself going.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                final String time = (position != -1)
                        ? TimeFormat.format(position) : "0:00";
                setCurrentTimeText(time);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while playing this playlist. For example, when the service is
     * playing another list, the play button stays visible even if playing is true.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * The blinker does the toggling. stopTimeBlink forces the time back to visible, so it never
     * stays hidden after a pause ends.
     */
    private void startTimeBlink()
    {
        if (timeBlinker != null)
            timeBlinker.startBlinking();
    }

    private void stopTimeBlink()
    {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when playback stops: the seek bar goes back to 0 and the time text to "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress( 0 );
        setCurrentTimeText( "0:00" );
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the service's file
     * path for that name exists on disk.
     */
    private boolean hasCacheFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Starts the cache sync task once the cache service is connected and the list is known
    private void startCacheTask()
    {
        // Runs only once both the cache service and a playlist exist. It is called from
        // setUpPlaylistView and from the cache connection, so whichever of the two happens second
        // starts the task. Any earlier run is cancelled before the new one is given this activity.
        if (audioCacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel( true );
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist updatedPlaylist)
    {
        // When the service has no playlist, the update is simply handed over. When the service's
        // list equals the current one, no reindexing is needed and only the player state is
        // copied.
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist keeps it: the method returns without
                    // touching the service.
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. For example, a track that moved from position 2 to 4
                    // after expansion is found at 4. If nothing matches, the selection is left as
                    // it is.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem()) ) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = updatedPlaylist.indexOf( audioItem );
                            if (newIndex == -1) {
                                newIndex = updatedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if ( updatedPlaylist.isValidIndex(newIndex) ) {
                        updatedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                updatedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist()
    {
        // The playlist is placed in the manager's static slot before the SAVE intent goes out,
        // writing the same JSON file that loadPlaylist reads.
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.action.SAVE", null, this, Radio87615_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME", "Radio87615_playlist.json");
        Radio87615_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative positions are ignored; any other position goes to playTrackAt.
        if (index < 0) return;

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the playlist position, which onContextItemSelected reads back
        // with getItemId. Track info is offered only when the item exists, and ringtone also
        // requires telephony.
        if ( playlist == null || !playlist.isValidIndex(position) ) return;
        AudioItem item = playlist.getItem( position );

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Each control's view id selects its action.
        if( view == null ) return;
        int id = view.getId();
        Intent intent;
        switch (id)
        {
            case R.id.play: {
                // Play button
                if (audioService != null) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // Plays the playlist's current index, or 0 without a playlist, after handing
                    // the service this playlist.
                    intent.putExtra("com.mivorio.dev137436.app238949.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                // Pause button
                if (audioService != null) {
                    intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            }
            case R.id.prev: {
                // Prev button
                if (isPlayingPlaylist()) {
                    intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                } else {
                    // Just change the current item
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                } else {
                    // Just change the current item
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Change to the 'alternate' state
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat: {
                // Change to the next state
                Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : getRepeatMode();
                switch (repeat) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int index = item.getItemId();
        // An item id of -1 does not carry a playlist position, so the base class handles it.
        if (index == -1) return super.onContextItemSelected( item );
        boolean result = true;
        switch (item.getGroupId())
        {
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first. With it, the flow goes to the
                    // storage-permission step; without it, the settings screen is opened and
                    // onActivityResult resumes the flow. The codes 1, 2 and 3 match the cases in
                    // setRingtoneWithPermission and onRequestPermissionsResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An item whose share text comes out empty is shared as "listening to"
                            // the app name, matching the options-menu share.
                            String text = describeTrack(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AppColors.getAppName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only records the item and shows the progress dialog. The fetch itself
                        // starts in onPrepareDialog for that dialog.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Separate request codes from IdGenerator keep each PendingIntent
                        // distinct. PendingIntents that differ only in their extras are treated as
                        // the same one, so without this an earlier intent's extras could be
                        // reused.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app238949.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app238949.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYER_TYPE", 3);
                        playIntent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYLIST_ID",
                                playlist.playlistId);
                        playIntent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio87615_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app238949.extra.TITLE", title);
                        }
                        // Travels with the play intent as a pending intent that reloads the saved
                        // playlist file, together with the playlist id and manager prefix.
                        Intent loadIntent = Radio87615_PlaylistManager.createLoadIntent(this,
                                "Radio87615_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service starts the download directly with the play
                        // callback. Otherwise a DOWNLOAD intent carries the URI, the auto-play
                        // flag and the same pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app238949.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app238949.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Reset the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, playback is stopped and its saved progress set to 0.
                    // For any other track, only the saved progress is reset, which needs the cache
                    // service. The list redraws only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app238949.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The local broadcast manager must exist before onStart, which registers receivers with
        // it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle(R.string.Radio87615_activity_title);

        // Inflates the radio controls into the stub. NO_ID keeps the id defined in that layout,
        // and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip re-measuring itself when its adapter contents
        // change.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        playlistView.setLayoutManager( layoutManager );

        if ( themeColor == -1 ) {
            themeColor = AppColors.getAccentColor(this);
        }

        boolean getTrackInfoPending = false;
        // Restores the track-info and menu state written by onSaveInstanceState under the same
        // keys, including the "LastBad7Html" spelling. A saved pending item marks a fetch that was
        // interrupted by recreation.
        if ( savedInstanceState != null ) {
            // Restore from the saved instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfoPending = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needsRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously; the max age
        // is 0 when track info is involved and one day otherwise. A plain playlist is built
        // synchronously from the resource arrays and shown at once.
        if ( !Radio87615_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Radio87615_track_types, R.array.Radio87615_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist((showingTrackInfo || getTrackInfoPending)
                        ? 0 : ONE_DAY_IN_MILLISEC);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio87615/radio_playlist_238949_137436_87615";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio87615_track_files,
                              R.array.Radio87615_track_titles,
                              R.array.Radio87615_track_descriptions,
                              R.array.Radio87615_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = this.getClass().getName();
                playlist = trackBuilder.build();

                setUpPlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist.
            // Expandability is recomputed only on a fresh start, since a restored bundle already
            // holds it, and the spinner resumes if expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Radio87615_track_types, R.array.Radio87615_track_files);
                needsRefresh = playlistExpandable;
            }
            if ( Radio87615_PlaylistManager.isExpanding( this ) ) {
                startRefreshAnimation();
            }
        }

        // Set up volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // A missing default display leaves the rotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Runs last, after the controls stub has been inflated, so the views it tints exist.
        applyThemeColor(-1);
   }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reconsidered when the user returns. An EXPANDED status
        // triggers a new expansion, and SAVED reloads the file with a one-day max age. Any other
        // status leaves the playlist as it is.
        if ( playlistExpandable )
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio87615_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                refreshPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( ONE_DAY_IN_MILLISEC );
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and player state are written here, while the layout manager is still
        // live.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The in-flight item is saved so that onCreate can detect an interrupted fetch and load
        // the playlist with max age 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // TrackInfoScrollY is written, and onCreate restores the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set, share is pinned to the toolbar with its icon; otherwise it is
        // removed. The refresh entry survives only when needsRefresh is set, and a deferred
        // animation starts as soon as the item exists.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch ( id ) {
            case DIALOG_TRACK_INFO:
            {
                // Every section follows the same rule: an empty value hides its heading, divider
                // and text, and a non-empty value shows all three. A missing title shows the "no
                // title" string instead.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView textView;
                View heading, line;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll offset is restored in a posted runnable, after layout has
                        // measured the new text. It happens only when a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO:
                // Runs each time the progress dialog is shown. A missing item posts the failure
                // handler. A stream is fetched unless its URL matches the last failure. An asset
                // is opened inside the audio folder. Any other file goes to FileInfoTask.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio87615TrackInfoFailure(this));
                    }
                    break;
                }
                final boolean isStream = item.trackType.isLiveStream();
                if (isStream) {
                    if ( differsFromLastBadHtml(item.uri) ) {
                        pendingTrackInfoItem = item;
                        Radio87615StreamInfoListener listener = new Radio87615StreamInfoListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo( item, ShoutcastInfo.empty() );
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Radio87615FileInfoCallback listener = new Radio87615FileInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetFile = item.uri;
                            String folderName = playlist.audioFolder;
                            // With folder "tracks" and URI "a.mp3", the asset opened is
                            // "tracks/a.mp3". An empty or null folder leaves the URI unchanged.
                            if (folderName != null && !"".equals(folderName))
                                assetFile = folderName + "/" + assetFile;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetFile) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio87615AssetInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The contents are filled in by onPrepareDialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and clears the pending
                        // item. removeDialog discards the dialog, so the next request builds it
                        // again.
                        if ( trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // The shuffle entries apply the mode but report unhandled, so the base class also
            // processes them. The repeat entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_on: {
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text, unless it is the "no track" string, and
                // appends the URI for web links. Otherwise it describes the playlist's current
                // item. If the result is still empty, the app name is shared.
                String text = "";
                String title = null;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack( playlist.getCurrentItem() );
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AppColors.getAppName(this, themeColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                // This entry always shows the "no current track" toast.
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll state is saved first, so the view returns to the same row once the
                // expanded playlist arrives.
                savePlaylistState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected( item );
        }

        return handled;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The preferred player source is re-read on every start.
        playbackMode = PodcastPreferences.getPlayerSource(this);

        // The playback service is bound only when no binding exists or is in progress. The cache
        // service is bound on every start, which matches the unconditional unbind in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent( "com.mivorio.dev137436.app238949.audio.action.START", null, this, AudioService.class );
            intent.putExtra("com.mivorio.dev137436.app238949.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // The receivers are registered with the local broadcast manager, so only broadcasts
            // sent inside this process reach them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app238949.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app238949.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app238949.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app238949.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app238949.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app238949.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app238949.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the display from the service reference still held; before the first connection
        // there is none, and nothing happens.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is written to disk unless the manager is already saving or
        // expanding it.
        if ( playlistExpandable && !Radio87615_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }
        // Cancel the cache sync task if it is still running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        // Both flags are checked, so a binding that has not connected yet is also released.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again after restart, and the refresh
        // animation is collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the controls strip uncolored. The foreground is always
        // forwarded, and -1 there means the color is derived from the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Fills the content-ad container again when the base class reports a delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops any metadata task and drops the service reference before the activity goes away.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The codes match those used in setRingtoneWithPermission, and the track comes from
        // pendingTrackIndex. Empty grant results, which occur when the request is cancelled, start
        // nothing. The pending state is cleared for every code, including codes passed to the base
        // class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. It adopts each new playlist, passes it on to the
     * service, and stops the refresh animation when expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Evaluated before the playlist is replaced, because it compares the service's
                // list with the old one. A service without a playlist also counts as matched.
                boolean wasServiceMatched = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The current shuffle mode and the fixed repeat mode are reapplied, because the
                // manager's list does not carry the user's choices. The list is then synced into
                // the service, shown, and saved back to disk.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist updatedPlaylist = Radio87615_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setUpPlaylistView();
                    savePlaylist();

                    if (wasServiceMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service on this playlist resumes the time blink, as happens on
                    // service connection.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ( "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // Nothing usable could be loaded, so the list is rebuilt by expanding the resource
                // arrays.
                refreshPlaylist();
            } else if ( "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // The same adoption steps as for a loaded playlist, but without saving, because
                // the expand request already asks the manager to save.
                boolean wasServiceMatched = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist updatedPlaylist = Radio87615_PlaylistManager.getCurrentPlaylist();
                if ( updatedPlaylist != null ) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setUpPlaylistView();

                    if (wasServiceMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ( "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                final String result =
                        intent.getStringExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // The status must be a PlaylistStatus constant name, since valueOf throws for
                    // any other string. Only ERROR_EXPANDING causes a response, which stops the
                    // refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about playback of another playlist are ignored entirely.
            if (!isPlayingPlaylist()) return;
            if ( "com.mivorio.dev137436.app238949.broadcast.STATE_CHANGED".equals( action ) ) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.STATE");
                // The state extra must name a PlaybackState constant. The rows are redrawn after
                // each state change so their indicators follow the service.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch ( playerState ) {
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped blanks the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress( 0 );
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default: break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ( "com.mivorio.dev137436.app238949.broadcast.POSITION_CHANGED".equals( action ) ) {
                if (seekBar != null) {
                    // The position updates the seek bar when one is cached, and the formatted time
                    // text in every case.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app238949.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormat.format( position );
                    setCurrentTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app238949.extra.SEEK_POSITION", 0);
                    String time = TimeFormat.format( position );
                    setCurrentTimeText(time);
                }
            } else if ( "com.mivorio.dev137436.app238949.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String trackText = intent.getStringExtra( "com.mivorio.dev137436.app238949.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes "no track". When the service is stopped and the title is not
                // already "no track", the title is blanked instead.
                if (trackText == null || trackText.length() == 0)
                    trackText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    trackText = "";
                setTrackTitle(trackText);
            } else if ( "com.mivorio.dev137436.app238949.broadcast.ERROR".equals( action ) ) {
                // Error messages replace the track title. A missing message changes nothing.
                String errorString = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // A non-empty service playlist that matches this one is adopted, so the activity and
            // the service share one object. An empty or missing service playlist is replaced by
            // this one, and an unrelated one is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.isSamePlaylist( servicePlaylist )) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Pending auto-play starts here unconditionally, unlike the stopped-or-paused
                // check in setUpPlaylistView. Both flags are then cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The stale service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file, requests a merge of this screen's own cache file,
            // then starts the sync pass now that the cache is available.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestMerge(
                    "Radio87615_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache as unbound and clears cacheBinding.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * The runnable flips the time text between visible and invisible on each tick; BlinkController
     * decides when it runs.
     */
    private BlinkController timeBlinker = new BlinkController(
            new Runnable() {
                public void run() {
                    if ( timeCurrentView != null ) {
                        timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            }
    );

    /**
     * Reads the service position, updates the seek bar and time text, and reposts itself one
     * second later while the service is playing. It uses whichever view is available. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format( position );
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        time = "0:00";
                        setCurrentTimeText(time);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        time = TimeFormat.format( position );
                        setCurrentTimeText(time);
                    } else {
                        time = "0:00";
                        setCurrentTimeText(time);
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache entries with the files on disk and with the service state, off the main
     * thread. onPostExecute redraws the list only when an entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87615 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist p = activity.playlist;
            boolean modified = false;

            // The cached flag stays only when caching is enabled and the file exists; for example,
            // a deleted file clears it. A DOWNLOADED entry becomes cached when its file exists and
            // NONE otherwise.
            if ( p != null && activity.audioCacheService != null ) {
                boolean keepFilesAfterPlaying = CacheSettings.isCacheEnabled();
                boolean downloadItems = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.getCount();
                    for (int position = 0; position < itemCount && !isCancelled(); ++position)
                    {
                        AudioItem item = activity.playlist.getItem( position );
                        if ( item == null )
                            continue;
                        String uriString = item.uri;
                        boolean isCurrent = item.isSameItem(currentAudioItem);
                        if ( activity.audioCacheService.hasItem(uriString) ) {
                            CacheItem ci = activity.audioCacheService.getItem(uriString);
                            if ( ci.cached ) {
                                if (!(keepFilesAfterPlaying && activity.hasCacheFile( ci.uri ))) {
                                    activity.audioCacheService.setDownloaded( uriString, false );
                                    modified = true;
                                }
                            } else if ( ci.status == CacheItem.CacheState.DOWNLOADED ) {
                                if (keepFilesAfterPlaying && activity.hasCacheFile( ci.uri )) {
                                    activity.audioCacheService.setDownloaded( uriString, true );
                                } else {
                                    activity.audioCacheService.setStatus(
                                            uriString, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState itemStatus = ci.status;
                            // With auto-download enabled, QUEUED entries start downloading, except
                            // live streams and undownloadable items. PLAYING or STREAMING entries
                            // are reset to STOPPED unless they are the current item of the active
                            // playlist.
                            if ( downloadItems && itemStatus == CacheItem.CacheState.QUEUED ) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((itemStatus == CacheItem.CacheState.PLAYING
                                    || itemStatus == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isCurrent)) {
                                activity.audioCacheService
                                        .setStatus(uriString, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // Verify that any item being played has the correct status
                        if (playingPlaylist && isCurrent) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService
                                    .setStatus( uriString, newStatus );
                            modified = true;
                        }
                    }
                } else {
                    // Without a playback service, only the disk-file rules apply. Status changes
                    // that depend on playback are skipped.
                    int itemCount = activity.playlist.getCount();
                    for (int position = 0; position < itemCount && !isCancelled(); ++position)
                    {
                        AudioItem item = activity.playlist.getItem( position );
                        if ( item == null )
                            continue;
                        String uriString = item.uri;
                        if ( activity.audioCacheService.hasItem(uriString) ) {
                            CacheItem ci = activity.audioCacheService.getItem(uriString);
                            if ( ci.cached ) {
                                if (keepFilesAfterPlaying && activity.hasCacheFile( ci.uri ))
                                    continue;
                                activity.audioCacheService.setDownloaded( uriString, false );
                            } else {
                                if ( ci.status != CacheItem.CacheState.DOWNLOADED )
                                    continue;
                                if (keepFilesAfterPlaying && activity.hasCacheFile( ci.uri )) {
                                    activity.audioCacheService.setDownloaded( uriString, true );
                                } else {
                                    activity.audioCacheService.setStatus(
                                            uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean modified = (Boolean)result;
            // A cancelled run changes nothing. Otherwise the adapter is notified only when an
            // entry was modified.
            if ( !isCancelled() ) {
                if ( modified.booleanValue() && activity.playlistView != null ) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Static package-level entry points that let code holding an activity reference deliver
     * track-info results or clear the fetch state.
     */
    static void showTrackInfo(Radio87615 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio87615 activity) {
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Radio87615 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoItem(Radio87615 activity) {
        activity.pendingTrackInfoItem = null;
    }
}
