package feedback;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import app.util.Prefs;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Sound effects and music, played from the raw resource of the given name. A name without a raw
 * resource plays nothing.
 */
public class FeedbackManager {

    private static FeedbackManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FeedbackManager(Context context) {
        // Holding the application context keeps the singleton from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized FeedbackManager getInstance(Context context) {
        // A new instance is made only when a different application context is passed; otherwise
        // the cached one is returned.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FeedbackManager(context);
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance(context);
    }

    private int findSound(String name) {
        // Returns 0 when no raw resource has that name. Every caller treats 0 as nothing to play.
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /**
     * Plays the sound once after delay ms, unless sound is switched off (isSoundOn).
     */
    public void play(final String name, long delay) {
        final int resId = findSound(name);
        // The sound switch is checked when play is called, not when the delay runs out.
        if (resId == 0 || !Prefs.getInstance(context).getBoolean("isSoundOn", true)) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each play gets its own player, so sounds can overlap.
                MediaPlayer player = MediaPlayer.create(context, resId);
                if (player != null) {
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Each player releases itself after its one playback.
                            mp.release();
                        }
                    });
                    player.start();
                }
            }
        }, delay);
    }

    /**
     * Starts the music at once; null when there is none of that name.
     */
    public MediaPlayer loadMusic(String name, boolean loop) {
        // Unlike play, this ignores isSoundOn. The caller owns the returned player, for instance
        // to pass it to stopMusic.
        int resId = findSound(name);
        if (resId == 0) return null;
        MediaPlayer player = MediaPlayer.create(context, resId);
        if (player != null) {
            player.setLooping(loop);
            player.start();
        }
        return player;
    }

    /**
     * Prepares the music off the UI thread, starts it and hands it to the listener; the listener
     * is not called when there is no music of that name.
     */
    public void loadMusicAsync(String name, final boolean loop, final MediaPlayer.OnPreparedListener listener) {
        int resId = findSound(name);
        if (resId == 0) return;
        try {
            AssetFileDescriptor file = context.getResources().openRawResourceFd(resId);
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The descriptor can be closed once setDataSource has returned.
            file.close();
            player.setLooping(loop);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The player is already playing when the listener gets it.
                    mp.start();
                    listener.onPrepared(mp);
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Stops and releases the music, then tells the callback (true).
     */
    public void stopMusic(MediaPlayer player, ResultCallback callback) {
        // The player cannot be used after this. The callback may be null and otherwise always gets
        // true.
        player.stop();
        player.release();
        if (callback != null) callback.onResult(true);
    }
}
