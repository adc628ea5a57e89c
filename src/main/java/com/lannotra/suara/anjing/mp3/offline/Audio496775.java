/*
 * Runs a screen that lists audio tracks and plays them through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies of each track. From the context menu a track can be
 * set as ringtone, notification or alarm sound, shared, or shown with its metadata. The playlist
 * comes either from four parallel string-array resources or, when Playlist.isExpandable says so,
 * from Audio496775_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist merged into the player. onStart binds both
 * services and registers three receivers, and onStop releases each of them. AudioServiceReceiver
 * broadcasts and a once-a-second progressUpdater keep the seek bar, time labels, title and
 * play/pause buttons in step with the player. Shuffle and repeat modes live in named shared
 * preferences and are copied into both the activity's Playlist and the service's Playlist.
 */
package com.lannotra.suara.anjing.mp3.offline;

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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; refreshAdapter passes this in all three roles when it
 * creates the PlaylistAdapter.
 */
public class Audio496775 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * Context-menu group ids. Each menu item's item id holds the track position, so
     * onContextItemSelected reads the action from the group and the track from the id.
     * onCreateItemContextMenu adds items only for TRACK_INFO, RINGTONE, NOTIFICATION, ALARM and
     * SHARE.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_THIS_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_THIS_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM_THIS_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESTART_TRACK = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Ids for the managed dialogs. showDialog with these ids reaches onCreateDialog once, then
     * onPrepareDialog on every show.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GET_TRACK_INFO = 3;
    /**
     * Sent as the PLAYER_TYPE extra whenever the player service is started or bound from here.
     */
    private static final int PLAYER_TYPE_STREAM = 0;
    /**
     * Request code for the system write-settings screen. It differs from the codes 1, 2 and 3 that
     * mark ringtone, notification and alarm requests, so onActivityResult can tell them apart.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared by all instances and created in the static initializer; isParentReachable asks it
     * about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    /**
     * Background colour given to the music controls when the toolbar swatch arrives.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists and is saved in
     * the instance state. Other code compares it with the no_track string to decide whether a real
     * title is showing.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive a
     * disconnect or an onStop; most code checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds only
     * when it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset and text sections of the track-info dialog. They are saved in the instance
     * state so an open dialog reappears with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu choice until
     * loadTrackInfo or a cancel clears it, and it is saved as a Parcelable so onCreate knows a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    AudioLoadTask trackInfoTask;
    /**
     * hasNewSource compares a uri against this value. A live item whose uri equals it gets empty
     * metadata instead of a network fetch. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager's saved JSON file instead of being
     * built here from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist are ready. It is cleared
     * after use, in onServiceConnected or refreshAdapter.
     */
    private boolean playFirstPending;
    /**
     * Set true when the activity is retained across a configuration change and reset on every
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu. It is null until the menu is created or when
     * needRefreshAction removed the item, and then spinner requests are deferred.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the service's own instance when they match,
     * or by a playlist the manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private StatusListener cacheStatusListener;
    /**
     * Views looked up lazily and cached. onStop drops seekBar and trackTitleView so they are
     * looked up again, which also ends any pending progressUpdater chain.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it once through AppNameHelper, and share texts use
     * it when nothing else names the content.
     */
    int appNameResId = -1;
    /**
     * A pending sound request (1 ringtone, 2 notification, 3 alarm) and its track index, or -1 for
     * none. They survive the round trip to the permission prompt or the settings screen and are
     * reset to -1 when the request ends either way.
     */
    private int permissionRequest = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private DownloadMode downloadMode = DownloadMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already shown.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls until applyControlColors derives theme colours.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blink runnable applies to the current-time label; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. loadTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by onServiceConnected or refreshAdapter, whichever has both service and playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. On connect it syncs the playlist between activity and
     * service, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; the
            // result may still be null, which the checks below allow for.
            Audio496775.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio496775.this.serviceBound = true;
            // The UI is refreshed first so seek bar, times and buttons reflect the service before
            // any new play request changes them.
            Audio496775.this.refreshPlayerUi();
            // A service paused on this playlist starts the time label blinking, which is the same
            // cue the Paused broadcast gives.
            if(Audio496775.this.audioService != null && Audio496775.this.isPlayingPlaylist() && Audio496775.this.audioService.getState() == AudioService.State.Paused)
            {
                Audio496775.this.startBlink();
            }
            // Playlist sync: when the service already holds a non-empty playlist that isSame
            // reports equal to ours, the activity adopts the service's instance, so both share one
            // current index and shuffle order. A non-matching service playlist is left alone. An
            // empty or missing one is replaced by ours.
            if(Audio496775.this.playlist != null && Audio496775.this.audioService != null)
            {
                Playlist svcPlaylist = Audio496775.this.audioService.getPlaylist();
                if(svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    // A service playlist that does not match is left playing as is; only a later
                    // playTrack hands it this activity's playlist.
                    if(Audio496775.this.playlist.isSame(svcPlaylist))
                    {
                        // From here on this.playlist and the service playlist are the same object,
                        // so index changes made by either side are seen by both.
                        Audio496775.this.playlist = svcPlaylist;
                        Audio496775.this.audioService.retryCount = 0;
                        Audio496775.this.audioService.setResumeAfterLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio496775.this.recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no usable playlist, so it receives ours. Retry count and
                    // resume-after-load are reset, matching what every other hand-off in this
                    // class does.
                    Audio496775.this.audioService.setPlaylist(Audio496775.this.playlist);
                    Audio496775.this.audioService.retryCount = 0;
                    Audio496775.this.audioService.setResumeAfterLoad(false);
                }
                // autoPlayTrack takes precedence over playFirstPending, and both are cleared, so a
                // launch intent plays its track only once even if the service reconnects.
                if(Audio496775.this.autoPlayTrack >= 0)
                {
                    Audio496775.this.playTrack(Audio496775.this.autoPlayTrack);
                    Audio496775.this.autoPlayTrack = -1;
                    Audio496775.this.playFirstPending = false;
                }
                else if(Audio496775.this.playFirstPending)
                {
                    // Without a requested track, the pending flag starts playback at index 0.
                    Audio496775.this.playTrack(0);
                    Audio496775.this.playFirstPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences after the service is known.
            Audio496775.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared and audioService keeps its last reference. serviceStarting
            // stays set, so onStop still unbinds the connection.
            Audio496775.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it makes sure "audio_cache.dat" is the open
     * cache file, merges this activity's own cache file into it, then starts a reconciliation
     * pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Audio496775.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio496775.this.cacheServiceBound = true;
            AudioCacheService sharedCache = Audio496775.this.cacheService;
            // When the service already has a map open under a different file, a named file is
            // saved and closed before the shared file opens, so its entries are not lost. A map
            // with no file name has no name to save under, so the shared file is opened directly
            // with the other flag value.
            if(sharedCache.currentMap != null)
            {
                if(!"audio_cache.dat".equals(sharedCache.currentFile))
                {
                    if(sharedCache.currentFile == null || sharedCache.currentFile.length() <= 0)
                    {
                        sharedCache.openFile("audio_cache.dat", true);
                    }
                    else
                    {
                        sharedCache.saveCache(sharedCache.currentFile);
                        sharedCache.closeCache(sharedCache.currentFile);
                        sharedCache.openFile("audio_cache.dat", false);
                    }
                }
            }
            else
            {
                // No map loaded yet, so the shared cache file is opened the same way as after
                // closing another file.
                sharedCache.openFile("audio_cache.dat", false);
            }
            AudioCacheService activityCache = Audio496775.this.cacheService;
            // The merge starts at most once per file, since a merged file is marked not found, and
            // never while that file is itself the open cache.
            if(!AudioCacheService.isMarkedNotFound(activityCache, "Audio496775_cache.dat")
                    && !"Audio496775_cache.dat".equals(activityCache.currentFile))
            {
                // Merge the activity's own cache file into the shared cache, then delete it
                Intent loaderIntent = new Intent(activityCache, AudioCacheLoader.class);
                loaderIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.FILENAME", "Audio496775_cache.dat");
                loaderIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.MERGE_AND_DELETE", true);
                activityCache.startService(loaderIntent);
            }
            // Brings the cache entries in line with the files and the player.
            Audio496775.this.cacheTask = new CacheSyncTask();
            // host must be set before execute: doInBackground reads the playlist and both services
            // through it on a worker thread.
            Audio496775.this.cacheTask.host = Audio496775.this;
            Audio496775.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio496775.this.cacheServiceBound = false;
            Audio496775.this.cacheStatusListener = null;
        }
    };

    /**
     * Blinker for the current-time label while playback is paused. Each run flips the label
     * between visible and invisible; startBlink and stopBlink manage its handler and running flag.
     */
    private ProgressBlinker blinkTask = new ProgressBlinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is looked up lazily, so a blink that fires before any time was set does
            // nothing.
            if(Audio496775.this.currentTimeView != null)
            {
                if(Audio496775.this.blinkVisible)
                {
                    Audio496775.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio496775.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio496775.this.blinkVisible = !Audio496775.this.blinkVisible;
            }
        }
    });

    /**
     * Seek-bar updater. Each run copies the player position into the seek bar and time label and
     * re-posts itself 1000 ms later while the service reports playing. The chain ends at the first
     * run that finds playback stopped, no service, or no seek bar (onStop nulls seekBar).
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(Audio496775.this.audioService != null)
            {
                if(Audio496775.this.seekBar != null)
                {
                    int position = Audio496775.this.audioService.getCurrentPosition();
                    // -1 is the service's "no position" value; the label then shows 0:00 instead
                    // of a formatted time.
                    if(position != -1)
                    {
                        Audio496775.this.seekBar.setProgress(position);
                        Audio496775.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        Audio496775.this.seekBar.setProgress(position);
                        Audio496775.this.setCurrentTime("0:00");
                    }
                    if(Audio496775.this.audioService.isPlaying())
                    {
                        // Posting on the seek bar ties the next run to that view's message queue.
                        Audio496775.this.seekBar.postDelayed(Audio496775.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The Handler must be made here, on the thread constructing the activity, because the field is
     * final.
     */
    public Audio496775()
    {
        this.handler = new Handler();
    }

    /**
     * The parent checker is static, so one instance serves every screen of this class.
     */
    static
    {
        Audio496775.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, passing the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Names of the classes that may act as this screen's parent, read from a string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio496775_activity_title);
    }

    /**
     * Inflates the audio_main layout, which must contain the recycler, the controls stub and the
     * ad container used in onCreate.
     */
    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Empty override; super is not called here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires buttons, sets up the list, restores saved
     * dialog and status state, then gets a playlist by one of three routes. If the playlist
     * manager is busy, the activity waits for its broadcast. If the playlist is expandable, it
     * asks the manager to load the saved file. Otherwise it builds the playlist synchronously from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        // The broadcast manager is fetched before onStart, which registers every receiver through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio496775_activity_title);

        // The controls live in a ViewStub. Layouts without the stub simply get no controls, and
        // every later lookup of control views is null-checked.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id. onToolbarSwatchReady looks that root up as
            // R.id.music_controls and casts it to LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A failed inflation hides the stub so it takes no space.
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayPauseVisible toggles them often; the
        // lookup runs only when not cached yet.
        if(this.playButton == null)
        {
            this.playButton = this.findViewById(R.id.play);
        }
        if(this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null)
        {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        // Prev, next and the two mode indicators are optional and wired only if present; onClick
        // tells them apart by view id.
        ImageButton prev = this.findViewById(R.id.prev);
        if(prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = this.findViewById(R.id.next);
        if(next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; unlike the buttons it is used without a null
        // check, as are later calls through recyclerView.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app-name resource is resolved once per instance and reused by the share texts.
        if(this.appNameResId == -1)
        {
            this.appNameResId = AppNameHelper.getNameResId(this);
        }
        // The loop counter is declared outside the labelled block so the resource loop below can
        // use it.
        int i = 0;
        boolean orientationChange;
        if(savedState != null)
        {
            // orientationChange starts as the saved dialog flag and becomes true as well when a
            // track-info fetch was running. A true value makes the playlist load below accept a
            // saved file of any age (maxAge 0) instead of one day.
            orientationChange = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = orientationChange;
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.trackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null)
            {
                orientationChange = true;
            }
            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            // A saved status text is shown again right away, before the player service reconnects.
            this.statusText = savedState.getString("StatusText");
            if(this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            orientationChange = false;
        }
        Intent intent = this.getIntent();
        if(intent != null)
        {
            // -1 means no track was requested; the value is consumed once the service and playlist
            // are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing asks for the first track on a plain start.
        this.playFirstPending = false;
        // While the playlist manager is busy, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // will deliver the playlist, so nothing is built here.
        if(!Audio496775_PlaylistManager.isBusy(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this);
            if(this.playlistExpandable)
            {
                // Expandable playlists get the refresh action, which re-runs expandPlaylist.
                this.needRefreshAction = true;
                // A fresh start accepts a saved playlist up to a day (24 hours) old; a recreation
                // passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !orientationChange? DateUtils.DAY_IN_MILLIS: 0L);
            }
            else
            {
                // Synchronous route: the playlist is built from the resource arrays. The path here
                // is the same one expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio496775/playlist_931481_622955_496775";
                builder.loadState = Playlist.Builder.LoadState.STARTED;
                Resources res = this.getResources();
                // The four arrays are parallel: element i of each describes track i.
                String[] files = res.getStringArray(R.array.Audio496775_track_files);
                String[] titles = res.getStringArray(R.array.Audio496775_track_titles);
                String[] descs = res.getStringArray(R.array.Audio496775_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio496775_track_types);
                builder.items = null;
                builder.loadState = Playlist.Builder.LoadState.STARTED;
                loadItems:
                {
                    // Items are created only when all four arrays exist and have equal length.
                    // Example: 3 files, 3 titles, 3 descriptions and 3 types give 3 items; 3 files
                    // with 2 titles leave items null, yet the timestamp and FINISHED state are
                    // still set, so the playlist is empty rather than missing.
                    if(files != null && titles != null && descs != null && types != null && files.length == titles.length && files.length == descs.length && files.length == types.length)
                    {
                        builder.items = new ArrayList<>(files.length);
                        int len = files.length;
                        for(; i < len; ++i)
                        {
                            // A cancelled load leaves the timestamp and finished state unset
                            if(builder.loadState == Playlist.Builder.LoadState.CANCELLED)
                            {
                                break loadItems;
                            }
                            String path = files[i];
                            // Each type string must be the exact name of an AudioItem.Type
                            // constant, or valueOf throws IllegalArgumentException and onCreate
                            // fails.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = path;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descs[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    // Reached after a full loop or a length mismatch; a cancelled load jumps past
                    // these two lines.
                    builder.timestamp = System.currentTimeMillis();
                    builder.loadState = Playlist.Builder.LoadState.FINISHED;
                }
                // Shuffle and repeat modes come from the stored preferences, so a rebuilt playlist
                // keeps the user's last choice.
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.playlistMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                // The id is the activity's class name, the same id expandPlaylist gives its
                // template.
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                // The adapter is created or updated now; refreshAdapter also restores the scroll
                // position and, when the service is already bound, handles auto-play.
                this.refreshAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; after recreation the restored flags
            // stand.
            if(savedState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A manager already expanding the list shows the spinner, deferred until the menu
            // exists if needed.
            if(Audio496775_PlaylistManager.isExpanding(this))
            {
                this.startRefreshSpinner();
            }
        }
        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into R.id.contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.showContentAd(this, this.findViewById(R.id.contentAdLayout));
        // Rotation is read from the default display of the window service.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyControlColors to derive colours from the toolbar theme;
        // onToolbarSwatchReady calls it again with a real text colour.
        this.applyControlColors(-1);
    }

    /**
     * Tints the control views. textColor -1 means derive the active colour as the contrast colour
     * of the toolbar theme's primary colour; any other value is used as given. The inactive colour
     * is derived from the primary colour and the active colour, or equals the active colour when
     * no toolbar theme resolves.
     */
    private void applyControlColors(int textColor)
    {
        // With -1 and no resolvable theme, activeColor keeps its previous value.
        if(textColor == -1)
        {
            int bgTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if(bgTheme != 0)
            {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, bgTheme));
            }
        }
        else
        {
            this.activeColor = textColor;
        }
        // Defaults inactive to active, so without a theme both indicator states share one tint.
        this.inactiveColor = this.activeColor;
        int bgTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if(bgTheme != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, bgTheme), this.activeColor);
        }

        ImageView playView = this.findViewById(R.id.play);
        if(playView != null)
        {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if(pauseView != null)
        {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if(titleView != null)
        {
            titleView.setTextColor(this.activeColor);
        }
        TextView curtimeView = this.findViewById(R.id.time_current);
        if(curtimeView != null)
        {
            curtimeView.setTextColor(this.activeColor);
        }
        ImageView prevView = this.findViewById(R.id.prev);
        if(prevView != null)
        {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(R.id.next);
        if(nextView != null)
        {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
        {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totaltimeView = this.findViewById(R.id.time_total);
        if(totaltimeView != null)
        {
            totaltimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Called with the toolbar's swatch and text colour. A swatch of -1 leaves the controls'
     * background as it is, but the text colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        if(swatch != -1)
        {
            this.swatchColor = swatch;
            LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyControlColors(textColor);
    }

    /**
     * Builds the analytics event name by lower-casing the activity type and adding "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a second
     * onStart without onStop does not duplicate them. It ends with a UI refresh, which may still
     * use a service reference kept from an earlier connection.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The download mode is re-read on each start, so changes made on another screen are seen
        // here.
        this.downloadMode = PodcastPreferences.getDownloadMode(this);
        // serviceStarting marks a bind in flight, so a second call before onServiceConnected does
        // not bind again.
        if(!this.serviceBound && !this.serviceStarting)
        {
            this.serviceStarting = true;
            // The START action and PLAYER_TYPE extra go in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent svcIntent = new Intent("com.lannotra.suara.anjing.mp3.offline.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            this.bindService(svcIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheServiceBound)
        {
            // The flag takes bindService's result, so a failed bind leaves it false and onStop
            // will not try to unbind.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts that update the UI: state, now-playing text, position, track change
        // and error.
        if(this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lannotra.suara.anjing.mp3.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.lannotra.suara.anjing.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lannotra.suara.anjing.mp3.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.lannotra.suara.anjing.mp3.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.lannotra.suara.anjing.mp3.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if(this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lannotra.suara.anjing.mp3.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lannotra.suara.anjing.mp3.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if(this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Draws the player UI at once instead of waiting for the service connection.
        this.refreshPlayerUi();
    }

    /**
     * Runs only when returning from a stop. An expandable playlist is refreshed from whatever
     * state the playlist manager reached meanwhile.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Non-expandable playlists are built from resources and need no reload.
        if(this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus ps = Audio496775_PlaylistManager.getStatus(this);
            // EXPANDED leads to a fresh expansion, which returns through the PLAYLIST_EXPANDED
            // broadcast.
            if(ps == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            // A saved playlist is reloaded if it is at most one day old.
            if(ps == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The list position and playback state are stored on every pause, so refreshAdapter can scroll
     * back after recreation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaybackState();
        // Cleared here and set again only by onRetainCustomNonConfigurationInstance.
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases, in order, what onStart and the connections set up: saves an expandable playlist,
     * cancels the cache pass, unbinds both services, unregisters all receivers, drops cached views
     * and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is not saved while the manager is still working, so an unfinished load or
        // expansion is not written over.
        if(this.playlistExpandable && !Audio496775_PlaylistManager.isWorking(this))
        {
            this.savePlaylist();
        }
        // The cache pass is cancelled with interruption allowed, and its reference is dropped so
        // the next connection starts a new one.
        if(this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still in flight counts too, since bindService was called even if
        // onServiceConnected has not run yet.
        if(this.serviceBound || this.serviceStarting)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        // cacheServiceBound is true only when bindService succeeded, so unbindService is called
        // only for a live binding.
        if(this.cacheServiceBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if(this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if(this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if(this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these views makes the next refreshPlayerUi look them up again and rewrite the
        // title; a null seekBar also ends any queued progressUpdater run.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh action and clears any deferred spinner request.
        this.stopRefreshSpinner();
    }

    /**
     * Cancels a running metadata fetch and drops the fetch item and the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if(this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status fields under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        // Written only while a fetch is running; onCreate treats its presence as a sign that the
        // track-info dialog was in use.
        if(this.trackInfoItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedState.putString("LastBad7Html", this.lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is saved under this key and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays. The template
     * handed over by a static setter carries path, id and modes but no items. The manager saves
     * the result to "Audio496775_playlist.json" and broadcasts PLAYLIST_EXPANDED, which
     * PlaylistManagerReceiver handles and which stops the spinner.
     */
    private void expandPlaylist()
    {
        Intent svcIntent = new Intent("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio496775_PlaylistManager.class);
        // The template matches the one onCreate builds synchronously in path, id and creation
        // mode, so the finished playlist compares as the same playlist.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio496775/playlist_931481_622955_496775";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.playlistMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist playlist = builder.build();
        // The playlist is handed over through static state before the service starts, because the
        // intent carries only resource ids and options.
        Audio496775_PlaylistManager.setPlaylist(playlist);
        // Resource ids, not strings, are passed; the manager reads the arrays itself.
        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496775_track_files);
        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496775_track_titles);
        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496775_track_descriptions);
        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496775_track_types);
        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME", "Audio496775_playlist.json");
        // After expanding, the manager also writes the file that loadPlaylist reads later.
        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(svcIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        this.startRefreshSpinner();
    }

    /**
     * Shows this.playlist in the list, restores the saved scroll position, and handles a pending
     * auto-play if the player service is already bound.
     */
    private void refreshAdapter()
    {
        if(this.recyclerView == null)
        {
            return;
        }
        // The first call creates the adapter; later calls only swap its playlist, keeping the
        // adapter instance.
        if(this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }
        // "listIndex" is the first fully visible row written by savePlaybackState; 0 when nothing
        // was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a bound service; otherwise the pending values wait
        // for onServiceConnected.
        if(this.playlist != null && this.audioService != null)
        {
            // Playback starts only if it would not cut into something else. It starts when the
            // service is stopped, or when it is paused on a playlist that isSame does not match.
            // It does not start while the service plays, or while it is paused on this same
            // playlist. The requested index is dropped either way.
            if(this.autoPlayTrack >= 0)
            {
                boolean willStart = true;
                // isSame is true when the service's playlist matches this one.
                boolean isNewPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if(this.audioService.isStopped())
                {
                    willStart = true;
                }
                else if(this.audioService.isPaused() && !isNewPlaylist)
                {
                    willStart = true;
                }
                else
                {
                    willStart = false;
                }
                if(willStart)
                {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared even when playback did not start, so the request is not retried on the
                // next refresh.
                this.autoPlayTrack = -1;
            }
            else if(this.playFirstPending)
            {
                boolean willStart = true;
                boolean isNewPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if(this.audioService.isStopped())
                {
                    willStart = true;
                }
                else if(this.audioService.isPaused() && !isNewPlaylist)
                {
                    willStart = true;
                }
                else
                {
                    willStart = false;
                }
                if(willStart)
                {
                    this.playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so there is nothing to clear.
                return;
            }
            // Reached after either pending branch, so the first-track request fires at most once.
            this.playFirstPending = false;
        }
    }

    /**
     * Plays the tapped row. Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        }
        this.playTrack(position);
        Audio496775.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of one track. It sets the playlist's current index, hands the playlist to
     * the service and sends a play intent with the index. If the service is not bound, the same
     * intent also binds it so the UI refreshes on connect. Without a service reference or a track
     * at that position, only the current index changes.
     */
    private void playTrack(int position)
    {
        if(this.playlist != null)
        {
            // The current index moves even when playback cannot start, so the list still marks the
            // chosen row.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The track is read from the adapter's own playlist; a missing adapter or playlist gives
        // null and skips playback.
        AudioItem track = adapter != null? (adapter.playlist != null? adapter.playlist.getItem(position): null): null;
        if(track != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setResumeAfterLoad(false);
            // Action and class come from the service itself, so the intent reaches the same
            // service type that is bound.
            Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.TRACK_INDEX", position);
            this.startService(svcIntent);
            // Clearing the title view forces refreshPlayerUi to write the new now-playing text.
            this.trackTitleView = null;
            // The play intent doubles as the bind intent; onServiceConnected will refresh the UI,
            // so the refresh below is skipped.
            if(!this.serviceBound)
            {
                this.serviceStarting = true;
                this.bindService(svcIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerUi();
        }
    }

    /**
     * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE. The list position lives in the
     * activity's own getPreferences(MODE_PRIVATE) file.
     */
    private SharedPreferences getAppPreferences()
    {
        return this.getSharedPreferences("com.lannotra.suara.anjing.mp3.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the activity playlist, the
     * indicator and the stored preference. A non-empty message is then shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if(this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value at once.
                prefsEditor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service playlist. Choosing
     * SHUFFLE reshuffles the activity playlist each time. The mode is then stored and the
     * indicator updated.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage)
    {
        if(this.playlist != null)
        {
            this.playlist.playlistMode = shuffleMode;
            if(shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if(this.audioService != null)
        {
            svcPlaylist = this.audioService.getPlaylist();
        }
        if(svcPlaylist != null)
        {
            svcPlaylist.playlistMode = shuffleMode;
            if(shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // Reuse the activity's shuffle order so both playlists play in the same order
                boolean listsDone = false;
                // The order is copied only if its length matches the service's item count or the
                // service has no items. Example: a 10-entry order and 10 service items copy over;
                // with 8 service items the service playlist shuffles on its own.
                if(this.playlist != null && this.playlist.shuffleOrder != null)
                {
                    if(svcPlaylist.items == null || svcPlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == svcPlaylist.items.size())
                    {
                        svcPlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        listsDone = true;
                    }
                }
                // Without a usable order to copy, the service playlist makes its own.
                if(!listsDone)
                {
                    svcPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Reads the repeat mode from the stored preference, with OFF as the default. The stored text
     * must name a RepeatMode constant, or valueOf throws. The playlist, service and OFF fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null)
        {
            // The default is OFF when nothing has been stored yet.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        if(result == null)
        {
            if(this.playlist != null)
            {
                result = this.playlist.repeatMode;
            }
            else if(this.audioService != null)
            {
                result = this.audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and as the
     * last fallback.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode result = null;
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            result = Playlist.PlaylistMode.valueOf(value);
        }
        if(result == null)
        {
            if(this.playlist != null)
            {
                result = this.playlist.playlistMode;
            }
            else if(this.audioService != null)
            {
                result = this.audioService.getPlaylistMode();
            }
            else
            {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Writes the list position, and when a playlist exists also its state and current index, into
     * this activity's own preference file. refreshAdapter reads "listIndex" back to scroll the
     * list.
     */
    private void savePlaybackState()
    {
        if(this.layoutManager != null)
        {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null)
                {
                    // All values go into one editor, so they are committed together.
                    prefsEditor.putInt("listIndex", listIndex);
                    if(this.playlist != null)
                    {
                        prefsEditor.putString("playerState", this.playlist.state.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, pins the share item to the toolbar when enabled, and keeps or
     * removes the refresh item according to needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // showShareAction is true and nothing in this class changes it, so the share action shows
        // with its icon.
        if(this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // When the refresh item stays, its reference is kept for the spinner, and a spinner asked
        // for before the menu existed starts now.
        if(this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a startRefreshSpinner call that came before this item existed.
            if(this.startProgressWhenReady)
            {
                this.startRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the current shuffle and repeat modes, so the menu
     * opens showing the stored choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleTop = menu.findItem(R.id.shuffle_mode);
        if(shuffleTop != null)
        {
            SubMenu shuffleSubMenu = shuffleTop.getSubMenu();
            if(shuffleSubMenu != null)
            {
                Playlist.PlaylistMode playlistMode = this.getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int idToCheck = playlistMode == Playlist.PlaylistMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(idToCheck);
                if(shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatTop = menu.findItem(R.id.repeat_mode);
        if(repeatTop != null)
        {
            SubMenu repeatSubMenu = repeatTop.getSubMenu();
            if(repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any mode not listed below fall back to the "off" entry.
                int idToCheck = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(idToCheck);
                if(repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the list options. result stays false for shuffle and unknown items, so super also
     * sees them. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch(item.getItemId())
        {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The list position is stored first, so the expanded list can scroll back to the same
            // place.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                Audio496775.getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat modes change only when a playlist exists; otherwise super gets the item.
                if(this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
            {
                String trackTitle = "";
                // Share text is built from the service when it has a track, otherwise from the
                // activity's current item, otherwise from the app name. Example: now-playing
                // "Bark" with shareable uri U gives the listening_to text for "Bark", then a
                // space, then U. A no_track text contributes nothing, and with a shareable uri the
                // result is just U.
                if(this.audioService != null && this.audioService.hasTrack())
                {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        trackTitle = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // Only uris the item reports as shareable are appended.
                    if(currentItem != null && currentItem.hasShareableUri())
                    {
                        if(trackTitle.length() > 0)
                        {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + currentItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // describeNowPlaying always wraps its result in the listening_to text.
                    trackTitle = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                // If nothing else gave text, the app is named through appNameResId.
                String shareText = trackTitle.length() == 0? this.getString(R.string.listening_to, AppNameHelper.getName(this, this.appNameResId)): trackTitle;
                // Plain-text ACTION_SEND; the system lets the user pick a target app.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(sendIntent);
                result = true;
                break;
            }
            // Shuffle items do not set result, so super runs after the mode is applied.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // Stop is sent only with a service reference, but the item counts as handled either
            // way.
            case R.id.stop:
                if(this.audioService != null)
                {
                    Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(svcIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound and its playlist matches this activity's. Player
     * broadcasts and button actions depend on this test.
     */
    private boolean isPlayingPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row position. Ringtone is
     * offered only on devices with a phone radio, and a missing item still gets a generic header
     * and the sound options.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get an empty menu, so no action can reach a missing track.
        if(this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // isPhoneCapable treats a missing telephony service as capable.
            if(this.ringtoneOptionEnabled && this.isPhoneCapable())
            {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationOptionEnabled)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmOptionEnabled)
            {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareOptionEnabled)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action by group id, with the track position taken from the item id. An
     * id of -1 or an unknown group goes to super. Every group handled below returns true, even
     * when its preconditions failed and nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items added by onCreateItemContextMenu carry the row position as their id.
        int trackIndex = item.getItemId();
        if(trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is handled first. Showing the progress dialog triggers onPrepareDialog, which
        // starts the actual fetch for trackInfoItem.
        if(groupId == MENU_GROUP_TRACK_INFO)
        {
            if(this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if(audioItem != null)
                {
                    audioItem.type.isLive();
                    this.trackInfoItem = audioItem;
                    // The progress dialog is shown before any fetch starts; its prepare step reads
                    // trackInfoItem, which must already be set.
                    this.showDialog(DIALOG_ID_GET_TRACK_INFO);
                }
            }
            return true;
        }
        Intent shareIntent = null;
        switch(groupId)
        {
            // Sound changes need write-settings access first. With it, the storage-permission step
            // runs; without it, the user is sent to the settings screen and onActivityResult
            // resumes the request. Codes 1, 2 and 3 stand for ringtone, notification and alarm
            // throughout.
            case MENU_GROUP_SET_RINGTONE:
                if(this.ringtoneOptionEnabled)
                {
                    // Before Android M this is always true, so only the storage permission is
                    // checked.
                    if(this.canWriteSettings())
                    {
                        this.requestTrackPermission(1, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if(this.notificationOptionEnabled)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestTrackPermission(2, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if(this.alarmOptionEnabled)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestTrackPermission(3, trackIndex);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares a single track's description; a missing item or playlist only shows a toast.
            case MENU_GROUP_SHARE:
                if(this.shareOptionEnabled)
                {
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            String trackTitle = this.describeNowPlaying(audioItem);
                            // describeNowPlaying always wraps its text, so the app-name fallback
                            // applies only to a zero-length result.
                            String shareText = trackTitle.length() == 0? this.getString(R.string.listening_to, AppNameHelper.getName(this, this.appNameResId)): trackTitle;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download-then-play. A PendingIntent for the service's PLAY action is given to the
            // cache, which can fire it when the file is ready. Only downloadable, non-live items
            // qualify.
            case MENU_GROUP_PLAY_THIS_TRACK:
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // A fresh request code for each PendingIntent keeps this one from
                        // matching, and being replaced by, an earlier one.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent svcIntent = new Intent("com.lannotra.suara.anjing.mp3.offline.audio.action.PLAY", null, this, AudioService.class);
                        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.TRACK_INDEX", trackIndex);
                        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                        if(this.playlist != null)
                        {
                            svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        // The playlist id, manager prefix and a PendingIntent that loads
                        // "Audio496775_playlist.json" let the service rebuild the playlist when it
                        // starts from the PendingIntent.
                        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio496775_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio496775_PlaylistManager.createLoadIntent(this, "Audio496775_playlist.json");
                        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags 0 give an ordinary PendingIntent; a null result means no service
                        // intent could be made and a toast is shown.
                        PendingIntent pending = PendingIntent.getService(this, requestCode, svcIntent, 0);
                        if(pending != null)
                        {
                            // A bound cache service is called directly; otherwise an explicit
                            // DOWNLOAD intent carries the uri, the autoplay flag and the same
                            // PendingIntent.
                            if(this.cacheService != null)
                            {
                                this.cacheService.startDownload(audioItem.uri, false, true, pending);
                            }
                            else
                            {
                                // The application context is used so the started service does not
                                // depend on this activity.
                                Intent cacheIntent = new Intent("com.lannotra.suara.anjing.mp3.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.AUTOPLAY_INTENT", pending);
                                this.startService(cacheIntent);
                            }
                            Audio496775.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing. It takes the same route as above: a direct call when
            // bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD_THIS_TRACK:
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        if(this.cacheService != null)
                        {
                            this.cacheService.downloadAudio(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.lannotra.suara.anjing.mp3.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            // A download can be cancelled only while the cache is bound and reports the uri as
            // QUEUED or DOWNLOADING. The cancel goes to FileDownloader with the uri, a current
            // timestamp and the open cache file name.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if(this.playlist != null && this.cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        AudioCacheService cacheService = this.cacheService;
                        String uri = audioItem.uri;
                        if(cacheService.currentMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.CacheStatus status = cacheService.currentMap.getStatus(uri);
                            // Other states, such as downloaded or unknown, leave nothing to
                            // cancel.
                            if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.lannotra.suara.anjing.mp3.offline.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Stream and play both go through playTrack, which streams or plays according to the
            // service.
            case MENU_GROUP_STREAM_THIS_TRACK:
                this.playTrack(trackIndex);
                Audio496775.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PLAY_TRACK:
                this.playTrack(trackIndex);
                Audio496775.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track; other rows are ignored.
            case MENU_GROUP_PAUSE_TRACK:
                if(this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setResumeAfterLoad(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP_TRACK:
                if(this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setResumeAfterLoad(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart rewinds the current track in the service and resets its saved position in
            // the cache. For any other row only the saved cache position is reset. The list
            // redraws if anything changed.
            case MENU_GROUP_RESTART_TRACK:
                if(this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;
                    // Only the service's current track of this playlist can be seeked.
                    if(this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                    {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumeAfterLoad(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null)
                        {
                            this.cacheService.setPlaybackPosition(this.playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if(this.cacheService != null)
                    {
                        // The saved position of a row that is not playing is reset, so its next
                        // play starts at 0.
                        this.cacheService.setPlaybackPosition(this.playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    // The redraw makes row indicators, such as a saved position, show the change.
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the track, directly through a bound cache or by a DELETE
            // intent otherwise.
            case MENU_GROUP_DELETE:
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        if(this.cacheService != null)
                        {
                            this.cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent svcIntent = new Intent("com.lannotra.suara.anjing.mp3.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.FROM_URI", audioItem.uri);
                            this.startService(svcIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached for every handled group.
        return true;
    }

    /**
     * Second step of a sound request: needs WRITE_EXTERNAL_STORAGE. Granted means the sound is set
     * at once and the pending values cleared. If a rationale is due, a dialog explains it and OK
     * asks the system with the stored code. Otherwise the system prompt appears directly, and
     * onRequestPermissionsResult finishes the request.
     */
    private void requestTrackPermission(int requestCode, int trackIndex)
    {
        this.permissionRequest = requestCode;
        this.permissionTrackIndex = trackIndex;
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request and track are stored before the check, so the rationale dialog and the
        // result callback can read them.
        if(permissionState == PackageManager.PERMISSION_GRANTED)
        {
            switch(requestCode)
            {
                case 1:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request was finished synchronously, so the pending values are cleared.
            this.permissionRequest = -1;
            this.permissionTrackIndex = -1;
        }
        else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // Cancelling the rationale abandons the request.
            DialogInterface.OnCancelListener cancelFn = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Audio496775.this.permissionRequest = -1;
                    Audio496775.this.permissionTrackIndex = -1;
                }
            };
            DialogInterface.OnClickListener clickFn = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code, not a local copy, is used, so the result callback
                            // maps it to the same sound type.
                            ActivityCompat.requestPermissions(Audio496775.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio496775.this.permissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio496775.this.permissionRequest = -1;
                            Audio496775.this.permissionTrackIndex = -1;
                            break;
                    }
                }
            };
            String requestText = this.getString(R.string.file_save_permission_request);
            this.showPermissionRationale(requestText, clickFn, cancelFn);
        }
        else
        {
            // No rationale is due; the code passed in comes back in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Shows a two-button dialog. Both buttons share clickFn, which tells them apart by the which
     * argument, and back or outside taps go to cancelFn.
     */
    private void showPermissionRationale(String requestText, DialogInterface.OnClickListener clickFn, DialogInterface.OnCancelListener cancelFn)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(requestText)
                .setPositiveButton(android.R.string.ok, clickFn)
                .setNegativeButton(android.R.string.cancel, clickFn)
                .setOnCancelListener(cancelFn);
        AlertDialog permissionRationale = builder.create();
        permissionRationale.show();
    }

    /**
     * Finishes a storage-permission request: codes 1 to 3 set the stored track as that sound type
     * when the first result is granted. Other codes go to super. The pending values are always
     * cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setTrackAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setTrackAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setTrackAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for any outcome, including denial, so a later request starts clean.
        this.permissionRequest = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * First step of a sound request when write-settings access is missing. It stores the request
     * and explains the need. OK opens the system screen for this package, and onActivityResult
     * resumes.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        this.permissionRequest = requestCode;
        this.permissionTrackIndex = trackIndex;
        DialogInterface.OnCancelListener cancelFn = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio496775.this.permissionRequest = -1;
                Audio496775.this.permissionTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener clickFn = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opened for a result so onActivityResult can re-check access on return.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package, so the system screen opens on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.lannotra.suara.anjing.mp3.offline"));
                        Audio496775.this.startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio496775.this.permissionRequest = -1;
                        Audio496775.this.permissionTrackIndex = -1;
                        break;
                }
            }
        };
        String requestText = this.getString(R.string.write_settings_permission_request);
        this.showPermissionRationale(requestText, clickFn, cancelFn);
    }

    /**
     * Settings.System.canWrite exists only from Android M; earlier versions grant the access
     * through the manifest, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Finishes a metadata fetch. It may be called from a task callback, so the dialog work is
     * posted to the handler. The fields are cleared first, so a later cancel of the progress
     * dialog finds no task and does nothing.
     */
    void loadTrackInfo(final AudioItem originalItem, final StreamMetadata metadata)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null)
        {
            // On the handler thread the progress dialog is removed, the text filled in, the scroll
            // reset and the info dialog shown, in that order, so onPrepareDialog sees
            // showingTrackInfo true and the new text.
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio496775.this.removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    Audio496775.this.fillTrackInfo(originalItem, metadata);
                    Audio496775.this.trackInfoScrollY = 0;
                    Audio496775.this.showingTrackInfo = true;
                    Audio496775.this.showDialog(DIALOG_ID_TRACK_INFO);
                    Audio496775.this.hasNewSource(originalItem.uri);
                }
            });
        }
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata. Artist, album and
     * year are always emptied, so their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // The empty metadata is recognised by reference to the shared StreamMetadata.empty()
        // value.
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            String br = System.getProperty("line.separator");
            // A non-empty song title goes two line breaks below the item title. Example: item
            // "Bark" and song "Howl" give "Bark", an empty line, then "Howl".
            if(metadata.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = item.title + br + br + metadata.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }
            StringBuilder scBuilder = new StringBuilder();
            // Five lines: online or offline status, then current and unique listeners, peak,
            // maximum and bitrate, each through its string resource.
            scBuilder.append(this.getString(metadata.streamStatus != 0? R.string.metadata_status_online: R.string.metadata_status_offline));
            scBuilder.append(br);
            scBuilder.append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            scBuilder.append(br);
            scBuilder.append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            scBuilder.append(br);
            scBuilder.append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners));
            scBuilder.append(br);
            scBuilder.append(this.getString(R.string.metadata_bitrate, metadata.bitrate));
            this.trackInfoShoutcast = scBuilder.toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // These sections hide themselves when empty.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; null never counts as new.
     */
    private boolean hasNewSource(String uri)
    {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Creates the two managed dialogs: the info dialog built around trackInfoView, and the
     * indeterminate progress dialog shown while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface d, int which)
                            {
                                // Closing the dialog either way clears the flag, so a recreation
                                // does not reopen it.
                                Audio496775.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                Audio496775.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_ID_GET_TRACK_INFO:
            {
                // Indeterminate because no task reports progress.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        // Only a running fetch is cancelled. removeDialog discards the instance,
                        // so the next showDialog builds it again.
                        if(Audio496775.this.trackInfoTask != null)
                        {
                            Audio496775.this.trackInfoTask.cancel(true);
                            Audio496775.this.trackInfoTask = null;
                            Audio496775.this.trackInfoItem = null;
                            Audio496775.this.removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Refreshes a dialog each time it is shown. For track info it copies the stored text into the
     * view, hiding each section whose text is empty. For the progress dialog it starts the fetch
     * that suits the item type, and loadTrackInfo later replaces the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // The view is filled only while the flag is set; a stale show after the dialog was
                // closed leaves it untouched.
                if(this.showingTrackInfo && this.trackInfoView != null)
                {
                    TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null)
                    {
                        if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        {
                            titleView.setText(this.trackInfoTitle);
                        }
                        else
                        {
                            titleView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and a text; all three are shown
                    // together for non-empty text and hidden together otherwise.
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if(artistHeadView != null)
                        {
                            artistHeadView.setVisibility(View.VISIBLE);
                        }
                        if(artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if(artistView != null)
                        {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeadView != null)
                        {
                            artistHeadView.setVisibility(View.GONE);
                        }
                        if(artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if(artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadView = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if(albumHeadView != null)
                        {
                            albumHeadView.setVisibility(View.VISIBLE);
                        }
                        if(albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if(albumView != null)
                        {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeadView != null)
                        {
                            albumHeadView.setVisibility(View.GONE);
                        }
                        if(albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if(albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if(yearHeadView != null)
                        {
                            yearHeadView.setVisibility(View.VISIBLE);
                        }
                        if(yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if(yearView != null)
                        {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeadView != null)
                        {
                            yearHeadView.setVisibility(View.GONE);
                        }
                        if(yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if(yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeadView != null)
                        {
                            shoutcastHeadView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastView != null)
                        {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeadView != null)
                        {
                            shoutcastHeadView.setVisibility(View.GONE);
                        }
                        if(shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if(shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeadView != null)
                        {
                            descriptionHeadView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionView != null)
                        {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a post, after layout, so the saved offset
                            // is applied to the measured content.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, Audio496775.this.trackInfoScrollY);
                                    }
                                });
                            }
                            // Returns from the whole method; nothing else remains to prepare.
                            return;
                        }
                    }
                    else
                    {
                        if(descriptionHeadView != null)
                        {
                            descriptionHeadView.setVisibility(View.GONE);
                        }
                        if(descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if(descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            }
            // Starts the fetch for trackInfoItem. Live streams are queried by MetadataFetchTask
            // unless hasNewSource rejects the uri. Asset files are read by TrackInfoLoadTask.
            // Everything else goes to CacheLoadTask. Every path ends in loadTrackInfo.
            case DIALOG_ID_GET_TRACK_INFO:
            {
                // A final copy is needed because the callbacks below capture it.
                final AudioItem item = this.trackInfoItem;
                if(item != null)
                {
                    // Live items get stream metadata instead of file tags.
                    if(item.type.isLive())
                    {
                        // A uri equal to lastBadHtml skips the network fetch and shows the item
                        // with empty metadata.
                        if(this.hasNewSource(item.uri))
                        {
                            this.trackInfoItem = item;
                            MetadataFetchTask.MetadataFetchedCallback callback = new MetadataFetchTask.MetadataFetchedCallback()
                            {
                                @Override
                                public void onMetadataFetched(StreamMetadata metadata)
                                {
                                    Audio496775.this.loadTrackInfo(item, metadata);
                                }
                            };
                            // The task is stored so the progress dialog's cancel can stop it.
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // loadTrackInfo posts its dialog work, so calling it during prepare is
                        // allowed.
                        this.loadTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    this.trackInfoItem = item;
                    // The same callback serves both file-based tasks.
                    AudioLoadTask.AudioLoadedCallback callback = new AudioLoadTask.AudioLoadedCallback()
                    {
                        @Override
                        public void onAudioLoaded(StreamMetadata metadata)
                        {
                            Audio496775.this.loadTrackInfo(item, metadata);
                        }
                    };
                    // Asset tracks are read through a file descriptor. The path is the playlist
                    // folder joined to the uri: folder "dir" and uri "a.mp3" give "dir/a.mp3", and
                    // with no folder, or no playlist yet after a recreation, just "a.mp3".
                    if(item.isAsset())
                    {
                        TrackInfoLoadTask task = new TrackInfoLoadTask(callback);
                        this.trackInfoTask = task;
                        try
                        {
                            String fileName = item.uri;
                            String folder = this.playlist != null? this.playlist.folder: null;
                            String assetPath = folder != null && !"".equals(folder)? folder + "/" + fileName: fileName;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            return;
                        }
                        catch(IOException e)
                        {
                            // A missing or unopenable asset falls back to empty metadata. The
                            // fields are cleared first so the progress dialog's cancel has nothing
                            // to stop.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Audio496775.this.loadTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset, non-live items are read through the cache task by uri.
                    CacheLoadTask task = new CacheLoadTask(callback);
                    this.trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // Without an item there is nothing to fetch; removal is posted so it runs after
                // this prepare call.
                if(this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Audio496775.this.removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * On return from the write-settings screen, access is checked again and a stored sound request
     * goes on to the storage-permission step. Without access the request is dropped. The result
     * code is not used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if(this.canWriteSettings())
                {
                    // Both values must still be set; a cancelled dialog has reset them.
                    if(this.permissionRequest != -1 && this.permissionTrackIndex != -1)
                    {
                        this.requestTrackPermission(this.permissionRequest, this.permissionTrackIndex);
                    }
                }
                else
                {
                    this.permissionRequest = -1;
                    this.permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the telephony service reports no phone radio; a device without that service
     * counts as capable.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks SetRingtoneService to set a track as one of three sound types. It needs mounted
     * external storage, a playlist, a valid index and a non-live item. Ringtone also needs a phone
     * radio. Each failed check shows a toast naming the reason.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        // Only fully mounted storage counts; read-only storage is rejected.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(this.playlist != null)
            {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(trackIndex))
                {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if(audioItem != null)
                {
                    // A live stream has no file to use, so the toast names the requested sound
                    // type.
                    if(audioItem.type.isLive())
                    {
                        String msg = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean canRing = this.isPhoneCapable();
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only the ringtone is refused.
                        if(canRing || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The item, the playlist folder and the RingtoneManager type go to the
                            // service; its RINGTONE_SET or ERROR broadcast goes to
                            // SetRingtoneReceiver.
                            Intent svcIntent = new Intent(this, SetRingtoneService.class);
                            svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(svcIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Callers pass only the three handled types;
     * anything else throws.
     */
    private String getSoundTypeName(int soundType)
    {
        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Builds "listening to" text for an item. It gives the title, then any artist, album and year
     * in parentheses, then the uri when it is shareable. An item with no title falls back to the
     * uri. Example: title T, artist A, no album, year Y and shareable uri U give "T (A, Y) U"
     * inside the listening_to text. A null item gives the listening_to text around an empty
     * string.
     */
    private String describeNowPlaying(AudioItem item)
    {
        String description = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one detail exists, and the details are
                // joined with ", " in the order artist, album, year.
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if(hasArtist)
                    {
                        String withArtist = details + artist;
                        details = hasAlbum? withArtist + ", " + album: withArtist;
                        if(hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        details = details + album;
                        if(hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A space separates title and uri only when the title is non-empty.
                description = item.hasShareableUri()? (title.length() > 0? title + " ": title) + item.uri: title;
            }
            else
            {
                // Without a title the uri is used alone, and it is never appended twice.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        // The result is always wrapped, so it is never empty.
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop go to the service as intents.
     * Prev and next drive the service when it plays this playlist and otherwise only move the
     * activity's current index. The two indicators cycle the modes.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            // Play needs a service reference; without one the tap does nothing.
            if(id == R.id.play)
            {
                if(this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current index is sent, or 0 when there is no playlist.
                    svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.TRACK_INDEX", this.playlist != null? this.playlist.getCurrentIndex(): 0);
                    svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    this.startService(svcIntent);
                    Audio496775.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                // prev and next reach the service only when it plays this playlist; otherwise they
                // only move the highlighted row.
                if(this.isPlayingPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                // The index moves locally and the list redraws, but nothing starts playing.
                if(this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.next)
            {
                if(this.isPlayingPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                // The MANUAL reason is passed so the playlist knows the user chose the move.
                if(this.playlist != null)
                {
                    this.playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch(repeatMode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner()
    {
        if(this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        // Recorded only; the menu has not been created yet or lacks the refresh item.
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present and always clears any deferred start, so a stale
     * request cannot replay.
     */
    private void stopRefreshSpinner()
    {
        if(this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the player area. When the service plays this playlist it shows duration, position,
     * title and the play or pause button, starts the one-second updater if playing, and installs a
     * seek listener. Otherwise it resets everything to the idle no_track state and redraws the
     * list.
     */
    private void refreshPlayerUi()
    {
        this.seekBar = this.findViewById(R.id.seekbar);
        if(this.seekBar != null)
        {
            // isPlayingPlaylist already requires the service, so this checks it twice.
            if(this.audioService != null && this.isPlayingPlaylist())
            {
                this.seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0 and the time labels are left
                // as they were.
                if(this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is written only when it has no view yet, has never been set, or
                    // shows no_track, so a title set by a broadcast or an error is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    // -1 means the player reports no position yet; the bar and label show 0.
                    if(position != -1)
                    {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if(duration != -1)
                    {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        this.setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater only while playing; the Playing broadcast
                    // calls this method again after a resume.
                    if(this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still plays this playlist; the
                // label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && Audio496775.this.audioService != null)
                        {
                            if(Audio496775.this.isPlayingPlaylist())
                            {
                                Audio496775.this.audioService.seekTo(progress);
                            }
                            Audio496775.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                this.setPlayPauseVisible(this.audioService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled, play shows, the times read 0:00, the title shows
            // no_track and blinking stops.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayPauseVisible(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load "Audio496775_playlist.json" if it is no older than
     * maxAgeMillis. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent svcIntent = new Intent("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.action.LOAD", null, this, Audio496775_PlaylistManager.class);
        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME", "Audio496775_playlist.json");
        // 0 is passed after a recreation and one day on a fresh start or restart.
        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(svcIntent);
    }

    /**
     * Asks the playlist manager to write this.playlist to the playlist file; the playlist travels
     * through the manager's static setter set just before the service starts.
     */
    private void savePlaylist()
    {
        Intent svcIntent = new Intent("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.action.SAVE", null, this, Audio496775_PlaylistManager.class);
        svcIntent.putExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.FILENAME", "Audio496775_playlist.json");
        // Must be set before startService, because the manager reads the static playlist when it
        // handles SAVE.
        Audio496775_PlaylistManager.setPlaylist(this.playlist);
        this.startService(svcIntent);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when showPause is true and the
     * service plays this playlist, so a request for pause while another playlist plays still shows
     * play.
     */
    private void setPlayPauseVisible(boolean showPause)
    {
        // A service playing another playlist keeps the play button visible here.
        boolean servicePlaying = showPause && this.isPlayingPlaylist();
        if(this.playButton == null)
        {
            this.playButton = this.findViewById(R.id.play);
        }
        if(this.playButton != null)
        {
            if(servicePlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null)
        {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null)
        {
            if(servicePlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the shuffle indicator: active colour for SHUFFLE, inactive colour with the standard
     * icon for anything else. SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat indicator's icon and tint: the repeat-one icon for ONE_TRACK, the plain
     * repeat icon otherwise. OFF and unknown modes use the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with its own icon.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the stored preferences, not from the playlist objects.
     */
    private void updateModeIndicators()
    {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Shows a short toast, reusing one Toast so rapid mode changes replace the message instead of
     * queuing. Null or empty text is ignored.
     */
    private void showToast(String str)
    {
        if(str != null && str.length() > 0)
        {
            if(this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null)
            {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * The time labels are looked up on first use and cached; a layout without them makes these
     * calls no-ops.
     */
    private void setTotalTime(String totalTime)
    {
        if(this.totalTimeView == null)
        {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null)
        {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if(this.currentTimeView == null)
        {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null)
        {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is saved and compared even when no
     * title view exists.
     */
    private void setTrackTitle(String trackTitle)
    {
        this.statusText = trackTitle;
        if(this.trackTitleView == null)
        {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null)
        {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stops blinking and leaves the time label visible. It needs the label to have been looked up;
     * otherwise the blinker is left as it is.
     */
    private void stopBlink()
    {
        if(this.blinkTask != null && this.currentTimeView != null)
        {
            ProgressBlinker blinker = this.blinkTask;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking once; the running flag stops a second start from queueing a parallel chain.
     * The first toggle comes after the blinker's interval.
     */
    private void startBlink()
    {
        if(this.blinkTask != null)
        {
            ProgressBlinker blinker = this.blinkTask;
            if(!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Puts the seek bar and current time back to zero, looking up the bar if onStop dropped it.
     */
    private void resetSeekBar()
    {
        if(this.seekBar == null)
        {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if(this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service and a non-empty name whose cached file path exists on
     * disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Gives the service a freshly loaded playlist while keeping its current track. The service
     * playlist is compared field by field with this.playlist, and a null activity playlist counts
     * as different. When they differ and isSame says the service does not match the new list, the
     * service is left untouched. Otherwise the new list takes the service's state and is handed
     * over with retries reset.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if(this.audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if(svcPlaylist != null)
            {
                Playlist.validate();
                Playlist currentPlaylist = this.playlist;
                // Identical references, or identical fields, skip the track search; only the state
                // is copied over.
                boolean same = true;
                if(currentPlaylist != svcPlaylist)
                {
                    // Fails only when this.playlist is null.
                    if(currentPlaylist instanceof Playlist)
                    {
                        Playlist that = (Playlist)currentPlaylist;
                        if(!ObjectUtils.equal(svcPlaylist.path, that.path) || !ObjectUtils.equal(svcPlaylist.id, that.id)
                                || !ObjectUtils.equal(svcPlaylist.creationMode, that.creationMode) || !ObjectUtils.equal(svcPlaylist.folder, that.folder)
                                || !ObjectUtils.equal(svcPlaylist.playlistMode, that.playlistMode) || !ObjectUtils.equal(svcPlaylist.timestamp, that.timestamp)
                                || !ObjectUtils.equal(svcPlaylist.repeatMode, that.repeatMode) || !ObjectUtils.equal(svcPlaylist.loadState, that.loadState)
                                || !ObjectUtils.equal(svcPlaylist.items, that.items) || !ObjectUtils.equal(svcPlaylist.shuffleOrder, that.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }
                if(!same)
                {
                    // The service holds a different playlist; it keeps that one.
                    if(!svcPlaylist.isSame(newPlaylist))
                    {
                        return;
                    }
                    // Find the service's current track in the new playlist, by item first and then by uri
                    int svcTrack = svcPlaylist.getCurrentIndex();
                    // The stored index is trusted only while it still points at the item the
                    // service is playing; otherwise the item is searched for.
                    if(svcTrack == -1 || !AudioItem.isSameItem(svcPlaylist.getItem(svcTrack), this.audioService.getCurrentItem()))
                    {
                        svcTrack = -1;
                        AudioItem savedTrack = this.audioService.getCurrentItem();
                        if(savedTrack != null)
                        {
                            // First search: equals on the items. Second, only if that fails: a uri
                            // match ignoring case. Example: service item "a.mp3" at index 4, and
                            // the new list holds "A.MP3" at index 2 that is not equal as an item,
                            // so the current index becomes 2.
                            if(newPlaylist.items != null)
                            {
                                int newLength = newPlaylist.items.size();
                                for(int i = 0; i < newLength; ++i)
                                {
                                    if(savedTrack.equals(newPlaylist.items.get(i)))
                                    {
                                        svcTrack = i;
                                        break;
                                    }
                                }
                            }
                            // Runs only when no equal item was found.
                            if(svcTrack == -1)
                            {
                                String filename = savedTrack.uri;
                                if(newPlaylist.items != null && filename != null)
                                {
                                    int newLength = newPlaylist.items.size();
                                    for(int i = 0; i < newLength; ++i)
                                    {
                                        if(filename.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            svcTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1 or an index beyond the new list leaves the new playlist's own current
                    // index.
                    if(newPlaylist.isValidIndex(svcTrack))
                    {
                        newPlaylist.setCurrentIndex(svcTrack);
                    }
                }
                // The new playlist takes the player's state, so row indicators match what is
                // playing.
                newPlaylist.state = this.audioService.getState();
            }
            // Reached also when the service had no playlist; the new list is then handed over
            // without any merge.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.lannotra.suara.anjing.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.lannotra.suara.anjing.mp3.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist and
     * merge it into the player. NOT_LOADED starts an expansion. An ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Loaded from the saved file: the list is adopted, then saved again, and the player UI
            // refreshed.
            if("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured before the swap: the service follows this screen when it has no
                // playlist or one that matches the activity's old one.
                boolean servicePlaying = Audio496775.this.audioService != null && (Audio496775.this.audioService.getPlaylist() == null || Audio496775.this.audioService.getPlaylist().isSame(Audio496775.this.playlist));
                Playlist.RepeatMode repeat = Audio496775.this.getRepeatMode();
                Playlist.PlaylistMode shuffle = Audio496775.this.getShuffleMode();
                // The manager passes the result through static state, not the intent.
                Playlist playlist = Audio496775_PlaylistManager.getPlaylist();
                if(playlist != null)
                {
                    Audio496775.this.playlist = playlist;
                    // The stored preferences override the modes saved in the file.
                    Audio496775.this.playlist.repeatMode = repeat;
                    Audio496775.this.playlist.playlistMode = shuffle;
                    // mergePlaylist keeps the service's current track in the new list, or leaves
                    // the service on an unrelated playlist.
                    Audio496775.this.mergePlaylist(Audio496775.this.playlist);
                    Audio496775.this.refreshAdapter();
                    Audio496775.this.updateModeIndicators();
                    // Saving right after loading writes the list back with the preference modes
                    // applied.
                    Audio496775.this.savePlaylist();
                    // A service that was following this screen gets the new list even if
                    // mergePlaylist returned early.
                    if(servicePlaying)
                    {
                        Audio496775.this.audioService.setPlaylist(Audio496775.this.playlist);
                        Audio496775.this.audioService.retryCount = 0;
                    }
                    Audio496775.this.refreshPlayerUi();
                    // A service still paused on this playlist resumes the blink cue.
                    if(Audio496775.this.audioService != null && Audio496775.this.isPlayingPlaylist()
                            && Audio496775.this.audioService.getState() == AudioService.State.Paused)
                    {
                        Audio496775.this.startBlink();
                    }
                }
                return;
            }
            // No usable saved file, so the list is expanded from the resources instead.
            if("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Audio496775.this.expandPlaylist();
                return;
            }
            // Same adoption as LOADED, without the save (the manager saves after expanding) and
            // without a player refresh; the spinner always stops.
            if("com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean servicePlaying = Audio496775.this.audioService != null && (Audio496775.this.audioService.getPlaylist() == null || Audio496775.this.audioService.getPlaylist().isSame(Audio496775.this.playlist));
                Playlist.RepeatMode repeat = Audio496775.this.getRepeatMode();
                Playlist.PlaylistMode shuffle = Audio496775.this.getShuffleMode();
                Playlist playlist = Audio496775_PlaylistManager.getPlaylist();
                if(playlist != null)
                {
                    Audio496775.this.playlist = playlist;
                    Audio496775.this.playlist.repeatMode = repeat;
                    Audio496775.this.playlist.playlistMode = shuffle;
                    Audio496775.this.mergePlaylist(Audio496775.this.playlist);
                    Audio496775.this.refreshAdapter();
                    Audio496775.this.updateModeIndicators();
                    if(servicePlaying)
                    {
                        Audio496775.this.audioService.setPlaylist(Audio496775.this.playlist);
                        Audio496775.this.audioService.retryCount = 0;
                    }
                }
                Audio496775.this.stopRefreshSpinner();
                return;
            }
            // SAVED needs no action; only ERROR is examined, and its status must name a
            // PlaylistStatus constant or valueOf throws.
            if(!"com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lannotra.suara.anjing.mp3.offline.Audio496775.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("com.lannotra.suara.anjing.mp3.offline.PlaylistManager.extra.STATUS");
                if(errorStatus != null)
                {
                    // Only an expansion error affects the UI, by stopping the spinner; load and
                    // save errors end here silently.
                    PlaylistStatus ps = PlaylistStatus.valueOf(errorStatus);
                    switch(ps)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio496775.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player UI from service broadcasts, but only while the service plays this
     * activity's playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checked first, so a broadcast about another screen's playlist cannot change this UI.
            if(!Audio496775.this.isPlayingPlaylist())
            {
                return;
            }
            // The state extra must name an AudioService.State constant, or valueOf fails.
            if("com.lannotra.suara.anjing.mp3.offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.lannotra.suara.anjing.mp3.offline.extra.STATE");
                intent.getIntExtra("com.lannotra.suara.anjing.mp3.offline.extra.PLAYER_TYPE", 0);
                switch(AudioService.State.valueOf(stateStr))
                {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing:
                        if(Audio496775.this.audioService != null)
                        {
                            Audio496775.this.setTrackTitle(Audio496775.this.audioService.getNowPlayingText());
                        }
                        Audio496775.this.setPlayPauseVisible(true);
                        Audio496775.this.stopBlink();
                        if(Audio496775.this.seekBar != null)
                        {
                            Audio496775.this.seekBar.setProgress(0);
                        }
                        Audio496775.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and shows play. A real title is blanked, while a
                    // no_track title is left alone.
                    case Stopped:
                        Audio496775.this.resetSeekBar();
                        Audio496775.this.setPlayPauseVisible(false);
                        Audio496775.this.stopBlink();
                        if(Audio496775.this.statusText != null && !Audio496775.this.statusText.equals(Audio496775.this.getString(R.string.no_track)))
                        {
                            Audio496775.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole player, which also restarts the one-second
                    // updater.
                    case Playing:
                        Audio496775.this.refreshPlayerUi();
                        Audio496775.this.setPlayPauseVisible(true);
                        Audio496775.this.stopBlink();
                        break;
                    // Paused shows play and starts the blink cue.
                    case Paused:
                        Audio496775.this.setPlayPauseVisible(false);
                        Audio496775.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their status marks follow the player.
                RecyclerView.Adapter adapter = Audio496775.this.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek position from the service; 0 when the extra is missing.
            if("com.lannotra.suara.anjing.mp3.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if(Audio496775.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.lannotra.suara.anjing.mp3.offline.extra.SEEK_POSITION", 0);
                    Audio496775.this.seekBar.setProgress(seekPosition);
                    Audio496775.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // Empty text becomes no_track. Text that arrives while the service is stopped and a
            // real title is showing becomes blank, matching the Stopped handling above.
            if("com.lannotra.suara.anjing.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.lannotra.suara.anjing.mp3.offline.extra.NOW_PLAYING_TEXT");
                if(trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = Audio496775.this.getString(R.string.no_track);
                }
                else if(Audio496775.this.audioService != null && Audio496775.this.audioService.getState() == AudioService.State.Stopped && Audio496775.this.statusText != null && !Audio496775.this.statusText.equals(Audio496775.this.getString(R.string.no_track)))
                {
                    // A stopped service clears the shown title instead of putting a new one in its
                    // place.
                    trackTitle = "";
                }
                Audio496775.this.setTrackTitle(trackTitle);
                return;
            }
            // TRACK_CHANGED takes no action here; an ERROR with a message shows that message as
            // the title.
            if(!"com.lannotra.suara.anjing.mp3.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lannotra.suara.anjing.mp3.offline.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.lannotra.suara.anjing.mp3.offline.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    Audio496775.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's entries for each playlist item in line with the files on disk and
     * with what the player is doing. It runs on a worker thread, and onPostExecute redraws the
     * list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the task reaches the playlist and both services only through
         * it.
         */
        Audio496775 host;

        /**
         * Runs on the main thread after doInBackground; it redraws the list only for a finished
         * pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            if(!isCancelled() && updated && this.host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Loops over the playlist, stopping early when cancelled. With a player service it also
         * marks the current track's playing, streaming or paused status and stops stale ones.
         * Without a player service it only fixes downloaded-file flags. The result says whether
         * any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist hostPlaylist = this.host.playlist;
            boolean updated = false;
            if(hostPlaylist != null && this.host.cacheService != null)
            {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since reading cached files is enough.
                boolean hasAudioFiles = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Queued downloads are started only when NetworkHelper allows downloading.
                boolean autoDownload = NetworkHelper.isDownloadAllowed();
                if(this.host.audioService != null)
                {
                    // The service counts as playing this screen's list only when isSame matches
                    // its playlist; otherwise AudioItem.empty() stands in for the service's track.
                    boolean servicePlaying = this.host.playlist.isSame(this.host.audioService.getPlaylist());
                    AudioItem serviceTrack;
                    if(servicePlaying)
                    {
                        serviceTrack = this.host.audioService.getCurrentItem();
                    }
                    else
                    {
                        serviceTrack = AudioItem.empty();
                    }
                    // The playlist is read through host on each use, not through the local copy
                    // taken above.
                    int len = this.host.playlist.size();
                    updated = false;
                    for(int i = 0; i < len && !isCancelled(); ++i)
                    {
                        AudioItem item = this.host.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean sameTrack;
                            // Tracks match when their stripped uris are equal, ignoring case; a
                            // missing uri on either side means no match.
                            if(serviceTrack != null && item.uri != null && serviceTrack.uri != null)
                            {
                                sameTrack = AudioItem.stripUri(item.uri).equalsIgnoreCase(AudioItem.stripUri(serviceTrack.uri));
                            }
                            else
                            {
                                sameTrack = false;
                            }
                            if(this.host.cacheService.isKnown(uri))
                            {
                                CacheItem cacheItem = this.host.cacheService.getCacheItem(uri);
                                // Flagged as cached but the file is gone, or storage is
                                // unavailable: the flag is removed. Example: a cached entry whose
                                // file was deleted is unflagged and updated becomes true.
                                if(cacheItem.cached)
                                {
                                    if(!(hasAudioFiles && this.host.cachedFileExists(cacheItem.fileName)))
                                    {
                                        this.host.cacheService.setFlagged(uri, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // DOWNLOADED but not flagged: an existing file gets the flag,
                                    // a missing one resets the status to NONE.
                                    if(hasAudioFiles && this.host.cachedFileExists(cacheItem.fileName))
                                    {
                                        this.host.cacheService.setFlagged(uri, true);
                                    }
                                    else
                                    {
                                        this.host.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                // The status is read from the object fetched before the changes
                                // above.
                                CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
                                // Only queued items that are downloadable and not live are
                                // started.
                                if(autoDownload && cacheItemStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLive())
                                    {
                                        this.host.cacheService.downloadAudio(item.uri);
                                    }
                                }
                                else if((cacheItemStatus == CacheItem.CacheStatus.PLAYING || cacheItemStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!servicePlaying || !sameTrack))
                                {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing is reset to STOPPED.
                                    this.host.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change in any other state.
                            if(servicePlaying && sameTrack)
                            {
                                if(this.host.audioService.isPlaying())
                                {
                                    if(this.host.audioService.isStreaming())
                                    {
                                        this.host.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        this.host.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused: the entry is left as it is and
                                    // updated is not set for it.
                                    if(!this.host.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    this.host.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // No player service: only the cached flag and the DOWNLOADED status are
                    // checked against the files.
                    int len = this.host.playlist.size();
                    updated = false;
                    for(int i = 0; i < len && !isCancelled(); ++i)
                    {
                        AudioItem item = this.host.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(this.host.cacheService.isKnown(uri))
                            {
                                CacheItem cacheItem = this.host.cacheService.getCacheItem(uri);
                                // A flagged entry whose file still exists is skipped; otherwise it
                                // is unflagged.
                                if(cacheItem.cached)
                                {
                                    if(hasAudioFiles && this.host.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    this.host.cacheService.setFlagged(uri, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED entries need checking here; the rest are
                                    // skipped.
                                    if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(hasAudioFiles && this.host.cachedFileExists(cacheItem.fileName))
                                    {
                                        this.host.cacheService.setFlagged(uri, true);
                                    }
                                    else
                                    {
                                        this.host.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute, which unboxes it.
            return updated;
        }

        /**
         * Empty body; a cancelled pass leaves no UI update behind.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }
}
