/*
 * Plays one video through a MediaPlayer inside a TextureView, tracking playback in the state field
 * and gating each control call on it through canPerform. Preparation starts once a URI is set and
 * the surface exists, whichever arrives last; player callbacks update state and fan out to
 * registered VideoListeners, while a main-looper Handler posts progress ticks aligned to whole
 * intervals. When the surface is destroyed the player is stopped and marked suspended; a new
 * surface re-prepares it, seeks to the last saved position and, with autoStart, plays again.
 * Starting and pausing also request and give up audio focus.
 */
package com.veltadex.android.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoView extends TextureView {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = STATE_IDLE + 1;
    public static final int STATE_PREPARED = STATE_IDLE + 2;
    public static final int STATE_PLAYING = STATE_IDLE + 3;
    public static final int STATE_PAUSED = STATE_IDLE + 4;
    public static final int STATE_SUSPENDED = STATE_IDLE + 5;
    public static final int STATE_COMPLETED = STATE_IDLE + 6;
    public static final int STATE_FAILED = STATE_IDLE + 7;
    public static final int STATE_RESETTING = STATE_IDLE + 8;
    public static final int STATE_RELEASED = STATE_IDLE + 9;

    private static final String ACTION_START = "start";
    private static final String ACTION_PAUSE = "pause";
    private static final String ACTION_SEEK_TO = "seekTo";
    private static final String ACTION_STOP = "stop";

    private MediaPlayer mediaPlayer;

    private Uri videoUri;

    /**
     * When true, finishing preparation starts playback, either directly or after a pending seek
     * lands.
     */
    private boolean autoStart = true;

    /**
     * Progress tick period in milliseconds; ticks land on multiples of it in uptime.
     */
    private long progressIntervalMs = 1000;

    /**
     * Length in milliseconds as reported at prepare time, used for seek clamping and the progress
     * percent.
     */
    private int duration;

    /**
     * RESETTING is refused by canPerform for every action, so no control call works until
     * preparation finishes.
     */
    @PlaybackStateDef
    private int state = STATE_RESETTING;

    private VideoViewController controller;

    private
    AudioManager audioManager;

    private Surface surface;

    private Handler handler;

    /**
     * Last known playback position, or -1 for none; a value other than -1 when a surface appears
     * sends it to reattachSurface as the pending seek instead of a fresh prepare.
     */
    private int savedPosition = -1;
    /**
     * Position to seek to once re-preparation completes, or -1 when no seek is pending.
     */
    private int seekPosition = -1;

    private List<VideoListener> listeners;

    private boolean audioFocused;

    private Matrix transformMatrix;
    /**
     * Set by pauseTemporarily so resume() knows the pause was temporary; a completed seek also
     * clears it.
     */
    private boolean resumeAfterPause = false;

    private final Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {


            // Without a player, the last saved position is reported again.
            if(mediaPlayer != null) {
                savedPosition = mediaPlayer.getCurrentPosition();
            }

            notifyProgress(savedPosition);

            final long now = SystemClock.uptimeMillis();

            // Aligns the next tick to the next multiple of the interval: at uptime 12345 with 1000
            // ms it posts for 13000, and at exactly 13000 it posts for 14000.
            final long next = now + (progressIntervalMs - now % progressIntervalMs);

            // Rescheduling itself keeps one repeating chain; callers remove it before running it
            // directly so that two chains never run at once.
            handler.postAtTime(this, next);
        }

    };

    public VideoView(final Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Registered at construction so that surface availability can drive preparation.
        this.setSurfaceTextureListener(surfaceListener);

        // Bound to the main looper, so progress ticks and the listener calls they make run on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public void openPath(String videoPath) {
        setVideoPath(videoPath);
        // Without a surface yet, preparation waits for onSurfaceTextureAvailable.
        if (isAvailable()) {
            prepareMediaPlayer();
        }
    }

    public void openUri(Uri videoUri) {
        setVideoUri(videoUri);
        if (isAvailable()) {
            prepareMediaPlayer();
        }
    }

    public void setVideoPath(final String path) {
        setVideoUri(Uri.parse(path));
    }

    /**
     * Only stores the URI; preparation happens through openPath/openUri or when a surface becomes
     * available.
     */
    public void setVideoUri(final Uri uri) {
        videoUri = uri;
    }

    public void setController(VideoViewController controller) {
        this.controller = controller;
        // The controller is both attached and added as a listener, so it receives every playback
        // event; calling this twice adds it twice.
        controller.attachTo(this);

        addListener(controller);
    }

    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

            // Releases the Surface wrapping any earlier texture before wrapping the new one.
            if (VideoView.this.surface != null) {
                VideoView.this.surface.release();
            }
            VideoView.this.surface = new Surface(surfaceTexture);
            if (savedPosition != -1) {
                seekPosition = savedPosition;
                savedPosition = -1;
                reattachSurface();
            } else {
                prepareMediaPlayer();
            }

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            // Reapplies the fit transform for the new view size, using the last known video size.
            updateTransform(videoWidth, videoHeight);

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {


            handler.removeCallbacks(positionUpdater);

            // canPerform allows stop only in PREPARED, PLAYING, PAUSED or COMPLETED; in other
            // states the player is left untouched, but the state still becomes SUSPENDED, which
            // reattachSurface requires.
            if (mediaPlayer != null && canPerform(ACTION_STOP)) {
                mediaPlayer.stop();
                mediaPlayer.setSurface(null);
            }
            state = STATE_SUSPENDED;

            abandonAudioFocus();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }

    };


    private int videoWidth;
    private int videoHeight;

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {

            // Acts only while PREPARING; a callback in any other state, such as after the surface
            // was destroyed mid-prepare, is ignored.
            if (state == STATE_PREPARING) {

                state = STATE_PREPARED;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                duration = mp.getDuration();

                if (controller != null && (listeners == null || !listeners.contains(controller))) {
                    // setController also adds the controller to listeners; in that case the loop
                    // below calls onPrepared on it instead.
                    controller.onPrepared(mp, videoWidth, videoHeight, duration);
                }

                // The transform is applied before listeners run, so they see the view already
                // fitted.
                updateTransform(videoWidth, videoHeight);

                if (listeners != null) {
                    for (VideoListener listener : listeners) {
                        listener.onPrepared(mp, videoWidth, videoHeight, duration);
                    }
                }

                // Without autoStart, the view stays PREPARED until start() is called.
                if (autoStart) {
                    applyPendingStart();
                }
            }

        }
    };

    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            // FAILED is refused by canPerform for every action until the next prepare sets
            // PREPARING.
            state = STATE_FAILED;
            handler.removeCallbacks(positionUpdater);

            abandonAudioFocus();

            if (listeners != null) {
                for (VideoListener listener : listeners) {
                    listener.onError(what, extra);
                }
            }

            // Returning true tells MediaPlayer the error was handled, so it does not also invoke
            // the completion listener.
            return true;
        }

    };

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {

            state = STATE_COMPLETED;

            handler.removeCallbacks(positionUpdater);

            // Sends one last progress update with the end position before onCompletion.
            notifyProgress(mp.getCurrentPosition());
            if (listeners != null) {
                for (VideoListener listener : listeners) {
                    listener.onCompletion();
                }
            }

            abandonAudioFocus();

        }

    };

    MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(final MediaPlayer mp) {

            // Clears the pending seek and records where the player actually landed.
            seekPosition = -1;
            savedPosition = mp.getCurrentPosition();

            // Any completed seek cancels a pending resume(), so resume() will not restart playback
            // afterwards.
            if (resumeAfterPause) {
                resumeAfterPause = false;
            }

            // A seek issued by applyPendingStart leaves the state PREPARED, so playback starts
            // here once the seek lands. Seeks made while paused or playing, or without autoStart,
            // do not start playback.
            if (state == STATE_PREPARED && autoStart) {
                start();
            }
        }
    };

    MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (listeners != null) {
                for (VideoListener listener : listeners) {
                    listener.onBufferingUpdate(percent);
                }
            }

        }

    };

    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {

            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if (listeners != null) {
                        for (VideoListener listener : listeners) {
                            listener.onBufferingStart();
                        }
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // Rendering start is also reported as buffering end, so listeners get an end
                // signal when the first frame renders.
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    if (listeners != null) {
                        for (VideoListener listener : listeners) {
                            listener.onBufferingEnd();
                        }
                    }
                    break;
            }

            return false;
        }
    };

    public void setMediaPlayer(MediaPlayer player) {
        // A null player is ignored; a new one replaces the field without touching state or
        // listeners, and its callbacks are registered only by the next prepareMediaPlayer.
        if (player != null) {
            this.mediaPlayer = player;
        }
    }

    public void addListener(VideoListener listener) {
        // The list is created on first use; duplicates are kept, so a listener added twice gets
        // each event twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * A controller is a listener that also receives the view through attachTo when setController
     * runs.
     */
    public interface VideoViewController extends VideoListener {

        void attachTo(VideoView videoView);
    }

    public interface VideoListener {

        void onPrepared(MediaPlayer mp, int videoWidth, int videoHeight, int duration);

        void onBufferingUpdate(int percent);

        void onBufferingStart();

        void onBufferingEnd();

        void onProgress(int playedDuration, int duration, int percent);

        void onPause();

        void onCompletion();

        void onError(int what, int extra);
    }

    /**
     * No-op implementations, so a listener can override only the events it needs.
     */
    public static class VideoListenerAdapter implements VideoListener {

        @Override
        public void onPrepared(MediaPlayer mp, int videoWidth, int videoHeight, int duration) {

        }

        @Override
        public void onBufferingUpdate(final int percent) {

        }

        @Override
        public void onBufferingStart() {

        }

        @Override
        public void onBufferingEnd() {

        }

        @Override
        public void onProgress(int playedDuration, int durationInMs, int percent) {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onCompletion() {

        }

        @Override
        public void onError(final int what, final int extra) {

        }

    }


    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void start() {

        // Starts only from PAUSED, PREPARED or COMPLETED, and only if the player is not already
        // playing.
        if (canPerform(ACTION_START)) {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {

                requestAudioFocus();

                mediaPlayer.start();

                // Removing and then running the updater restarts the tick chain with an immediate
                // report, leaving exactly one chain.
                handler.removeCallbacks(positionUpdater);
                positionUpdater.run();
                state = STATE_PLAYING;

                savedPosition = mediaPlayer.getCurrentPosition();
                notifyProgress(savedPosition);
            }
        }
    }

    public void pause() {
        // Works only from PLAYING; unlike a pause caused by focus loss, this one also gives up
        // audio focus.
        if (canPerform(ACTION_PAUSE)) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                mediaPlayer.pause();

                abandonAudioFocus();

                state = STATE_PAUSED;

                handler.removeCallbacks(positionUpdater);

                if (listeners != null) {
                    for (VideoListener listener : listeners) {
                        listener.onPause();
                    }
                }
            }
        }
    }

    public void seekTo(int position) {
        if (canPerform(ACTION_SEEK_TO)) {
            // The position is clamped into 0..duration: -500 becomes 0, and 75000 with a 60000
            // duration becomes 60000.
            position = position < 0 ? 0 : position;
            position = position > duration ? duration : position;
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Continues playback that was paused by pauseTemporarily(); does nothing otherwise.
     */
    public void resume() {
        if (resumeAfterPause) {
            // If the state is no longer PAUSED, the flag is kept and nothing starts.
            if (isPaused()) {
                resumeAfterPause = false;
                start();
            }
        }
    }

    /**
     * Pauses playback if it is playing and marks it to be continued by resume().
     */
    public void pauseTemporarily() {
        if (isPlaying()) {
            pause();
            resumeAfterPause = true;
        }
    }

    public void release() {
        // After this the player field is null, so the next prepare creates a fresh player.
        releasePlayer();
    }

    /**
     * Marker annotation with no members, placed on the state field to tag it as holding a STATE_
     * constant.
     */
    public @interface PlaybackStateDef {
    }

    /**
     * Milliseconds as reported at the last prepare; 0 before any prepare.
     */
    public int getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        // Reads the tracked state, not the MediaPlayer.
        return state == STATE_PLAYING;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public void updateTransform(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        // Before layout the view has no size; the video size is still stored and applied by the
        // next size change.
        if (getWidth() != 0 && getHeight() != 0) {
            final float overlayRatio = Math.min(getWidth() / (float) videoWidth, getHeight() / (float) videoHeight);

            if(transformMatrix == null) {
                transformMatrix = new Matrix();
            } else {
                transformMatrix.reset();
            }

            float deltaRatioWidth = (getWidth() - videoWidth) / 2.0f;
            float deltaRatioHeight = (getHeight() - videoHeight) / 2.0f;

            // TextureView stretches the frame to fill the view. preScale undoes that to native
            // video pixels, preTranslate (applied after it) centers them, and postScale scales
            // around the view center by the fit ratio. For a 1080x1920 view and a 1920x1080 video,
            // the frame becomes 1920x1080, shifts by -420,420, then scales by 0.5625 to
            // 1080x607.5, centered vertically.
            transformMatrix.preTranslate(deltaRatioWidth, deltaRatioHeight);
            transformMatrix.preScale(videoWidth / (float)getWidth(), videoHeight / (float)getHeight());
            transformMatrix.postScale(overlayRatio, overlayRatio, getWidth() / 2, getHeight() / 2);
            setTransform(transformMatrix);
            invalidate();
        }
    }

    /**
     * Maps each action to the states it is allowed in; an unknown action is always refused.
     */
    private boolean canPerform(@PlaybackAction String action) {
        boolean allowed = false;
        if (ACTION_START.equals(action)) {
            allowed = state == STATE_PAUSED || state == STATE_PREPARED || state == STATE_COMPLETED;
        } else if (ACTION_PAUSE.equals(action)) {
            allowed = state == STATE_PLAYING;
        } else if (ACTION_SEEK_TO.equals(action)) {
            allowed = state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_PREPARED || state == STATE_COMPLETED;
        } else if (ACTION_STOP.equals(action)) {
            allowed = state == STATE_PREPARED || state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_COMPLETED;
        }
        return allowed;
    }

    private void notifyProgress(final int currentPosition) {
        // The percent is truncated: 15000 ms of 60000 gives 25.
        int percent = (int) (currentPosition * 1.0f / duration * 100);
        if (listeners != null) {
            for (VideoListener listener : listeners) {
                listener.onProgress(currentPosition, duration, percent);
            }
        }
    }

    private void prepareMediaPlayer() {
        // Does nothing until a URI is set.
        if (videoUri != null) {

            handler.removeCallbacks(positionUpdater);

            // Both a new player and a reset one are in the initial state, where setDataSource is
            // allowed.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                state = STATE_RESETTING;
            } else {
                mediaPlayer.reset();
                state = STATE_RESETTING;
            }

            // The audio manager is fetched once and kept for focus requests.
            if (audioManager == null) {
                audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            }

            // Set before prepareAsync so that the PREPARING check in onPrepared passes.
            state = STATE_PREPARING;
            /**
             * media player prepareAsync
             */
            try {
                mediaPlayer.setDataSource(getContext(), videoUri);
                // The current Surface is attached before preparing so that frames render into this
                // view.
                mediaPlayer.setSurface(surface);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
                mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
                mediaPlayer.setOnInfoListener(infoListener);

                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // If the data source fails, the player is reset and the failure is reported as an
                // error.
                e.printStackTrace();
                mediaPlayer.reset();
                errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }

        }
    }

    /**
     * Starts now when no seek is pending; otherwise it seeks first, and onSeekComplete starts
     * playback once the seek lands.
     */
    private void applyPendingStart() {

        if (canPerform(ACTION_START)) {
            if (seekPosition == -1) {
                start();
            } else {
                seekTo(seekPosition);
            }
        }

    }

    private void reattachSurface() {
        // Acts only on a player suspended by surface destruction, because a stopped player must be
        // prepared again before it can play.
        if (null != mediaPlayer && state == STATE_SUSPENDED) {
            /**
             * SurfaceTexture is not persisted and must be recreated if it is destroyed
             */
            mediaPlayer.setSurface(surface);

            // PREPARING lets onPrepared take its normal path, which applies seekPosition.
            state = STATE_PREPARING;

            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException ise) {
                // A prepare refused in the player's current state is reported as error -1, -1, and
                // the state remains PREPARING.
                if (listeners != null) {
                    for (VideoListener listener : listeners) {
                        listener.onError(-1, -1);
                    }
                }
            }
        }
    }

    private void applyAudioFocus() {
        // With focus held, the player is restarted only when state says PLAYING but the player is
        // not playing, and progress 0 is reported; a PAUSED state is not restarted here. Without
        // focus, a playing player is paused and listeners are told, but focus is not abandoned.
        if (audioFocused) {
            if (state == STATE_PLAYING && mediaPlayer != null && !mediaPlayer.isPlaying()) {

                mediaPlayer.start();

                handler.removeCallbacks(positionUpdater);
                positionUpdater.run();

                if (listeners != null) {
                    for (VideoListener listener : listeners) {
                        listener.onProgress(0, duration, 0);
                    }
                }
            }
        } else {
            if (canPerform(ACTION_PAUSE) && mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();

                state = STATE_PAUSED;

                handler.removeCallbacks(positionUpdater);

                if (listeners != null) {
                    for (VideoListener listener : listeners) {
                        listener.onPause();
                    }
                }
            }
        }
    }

    private void requestAudioFocus() {
        if (!audioFocused) {
            // Requests long-term music focus only when it is not already held; a denial leaves
            // audioFocused false, and applyAudioFocus runs either way.
            int response = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == response) {
                audioFocused = true;
            }
        }

        applyAudioFocus();
    }

    private void abandonAudioFocus() {

        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        // Cleared even without an audio manager, so the next start requests focus again.
        audioFocused = false;
    }

    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Gain sets the flag and the three loss kinds clear it; any other change keeps it, and
            // applyAudioFocus reacts to the result in every case.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // resume playback
                audioFocused = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                // focus lost: playback gets paused, the player is kept

                audioFocused = false;

            }
            applyAudioFocus();

        }
    };

    private void releasePlayer() {
        // Pending ticks are cancelled first so the updater stops reading the player that is about
        // to be released.
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Marker annotation with no members, placed on canPerform's parameter for the ACTION_ strings.
     */
    private @interface PlaybackAction {
    }
}
