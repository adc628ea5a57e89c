/*
 * Plays one Playlist at a time with a single MediaPlayer that is built anew for each track,
 * prepared asynchronously and released on stop, on track change and on destroy. Start commands
 * change what plays, while bound clients get a ServiceBinder over the service to read state and
 * position, seek and set modes. Each state change is mirrored into the playlist and broadcast
 * locally under PREFIX + "broadcast." names, along with now-playing text, track changes, seeks and
 * errors. A track of a playlist the service doesn't hold waits: the client's PendingIntent loads
 * that playlist, and onPlaylistLoaded then plays it.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with a MediaPlayer: bundled tracks from the playlist's asset folder, the
 * others by URL. Clients bind it for its state and start it with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * setState keeps the playlist's state field equal to this one.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.lannotra.suara.anjing.mp3.offline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Times a failed remote track is prepared again before ERROR is broadcast.
     */
    private static final int MAX_RETRIES = 1;

    /**
     * Lets the static playlist callbacks reach the live service without keeping it alive; onCreate
     * sets it and onDestroy clears it.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Failed attempts at the current track; clients zero it whenever they hand over a playlist.
     */
    int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The track the player holds.
     */
    private AudioItem playerItem;
    private State state = State.Stopped;
    /**
     * Set while a PLAY request waits for its playlist; adopt then plays pendingTrack once the
     * playlist whose id is pendingPlaylistId arrives.
     */
    private boolean resumeAfterLoad;
    private int pendingTrack = -1;
    private String pendingPlaylistId;
    /**
     * Bound to the main looper, so playlist updates posted from other threads change the service's
     * fields on the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        running.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and only returns.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Deferring needs both a playlist id and a load intent, and an id that differs from
            // the held playlist's.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist this service doesn't hold: load it, then play.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                resumeAfterLoad = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent can no longer be sent, nothing waits, so a later load of
                    // that playlist won't start playback.
                    resumeAfterLoad = false;
                }
            } else if (state == State.Paused && AudioItem.isSameItem(playerItem, playlist.getItem(index == -1 ? playlist.getCurrentIndex() : index))) {
                player.start();
                setState(State.Playing);
            } else {
                // Anything else, including a paused player on a different track, starts the track
                // from the beginning.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Playback changes only when the playlist reports that it moved to another track.
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        }
        // After killing the service, the system does not restart it on its own.
        return START_NOT_STICKY;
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Called by the playlist manager's worker thread once a playlist file was read.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    /**
     * A running service takes a new copy of the playlist it holds, keeping its track, and plays a
     * track that waited for this playlist to load.
     */
    private static void adopt(final Playlist newPlaylist) {
        final AudioService service = running.get();
        if (service == null || newPlaylist == null) return;
        // Posting keeps the playlist swap on the main thread, next to the start commands.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A load that a PLAY request waited for replaces the playlist outright and plays
                // the pending track.
                if (service.resumeAfterLoad && ObjectUtils.equal(service.pendingPlaylistId, newPlaylist.id)) {
                    service.resumeAfterLoad = false;
                    service.playlist = newPlaylist;
                    service.play(service.pendingTrack);
                } else if (newPlaylist.isSame(service.playlist)) {
                    AudioItem current = service.getCurrentItem();
                    for (int i = 0; i < newPlaylist.size(); i++) {
                        if (AudioItem.isSameItem(current, newPlaylist.getItem(i))) newPlaylist.setCurrentIndex(i);
                    }
                    newPlaylist.state = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    public void setResumeAfterLoad(boolean resume) {
        resumeAfterLoad = resume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a track plays from the network rather than from the app.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Bundled assets never count as streaming, even while they play.
        return hasTrack() && item != null && !item.isAsset();
    }

    public boolean hasTrack() {
        return state != State.Stopped && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item == null || item.title == null ? "" : item.title;
    }

    /**
     * Milliseconds, or -1 before the track is prepared.
     */
    public int getCurrentPosition() {
        // Also -1 while Preparing, since isPrepared needs Playing or Paused.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or -1 while unknown.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Clients learn the new position through POSITION_CHANGED, with SEEK_POSITION in
            // milliseconds.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist == null ? Playlist.PlaylistMode.SEQUENTIAL : playlist.playlistMode;
    }

    /**
     * -1 plays the playlist's current track, or its first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) return;
        // A current index of -1 gives track 0.
        if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
        if (!playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        boolean changed = !AudioItem.isSameItem(playerItem, item);
        // A retry of the same track keeps the count, so onError's limit holds across rebuilt
        // players.
        if (changed) retryCount = 0;
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is built, so at most one exists.
        releasePlayer();
        playerItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the data source is set, so clients see it even when
        // setting fails and fail() moves straight to Stopped.
        setState(State.Preparing);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        // TRACK_CHANGED is sent only for a different track, not for a retry or restart of the same
        // one.
        if (changed) {
            Intent track = broadcast("TRACK_CHANGED");
            track.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(track);
        }
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "sounds" and uri "bark.mp3" the asset opened is "sounds/bark.mp3"; a
                // null or empty folder opens the uri at the assets root.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback later, or onError handles a failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private boolean isPrepared() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins as soon as preparation ends, with no separate request.
        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on as the repeat and shuffle modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist gives no next track, the player is released and the state becomes
        // Stopped.
        if (playlist != null && playlist.next(Playlist.ChangeReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        // With MAX_RETRIES 1, the first error on a remote track sees retryCount 0, retries and
        // leaves 1; the next sees 1, not below 1, so fail() runs. Assets fail at once.
        if (item != null && !item.isAsset() && retryCount++ < MAX_RETRIES) {
            play(playlist.getCurrentIndex());
        } else {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it.
        return true;
    }

    private void fail() {
        // The message names the track from the playlist's current item.
        String message = getString(R.string.error_unable_to_play, getNowPlayingText());
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) playlist.state = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // PLAYER_TYPE is always 0 in this class.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // "STATE_CHANGED", for example, becomes PREFIX + "broadcast.STATE_CHANGED".
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        // Receivers' filters must list the default category to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
