/*
 * Wraps one static MediaPlayer shared by every caller, playing one file at a time. initMusic
 * releases the old player, builds a new one and prepares it synchronously. start then plays and
 * begins a 100 ms poll on a Handler that reports the position to the listener while playback runs.
 * initMusic replaces the player and clears the position listener, so both listeners must be set
 * after it; otherwise the completion listener stays on the released player and the position
 * listener is lost.
 */
package com.fenrivia.chinawisdom.utils;

import android.media.MediaPlayer;
import android.os.Handler;

import com.fenrivia.chinawisdom.impl.OnPlayPositionListener;

import java.io.IOException;

/**
 * 播放音乐的工具类
 */
public class MusicPlayUtils {

    private static OnPlayPositionListener onPlayPositionListener;

    /**
     * Created at class load, so the methods can be called before initMusic, but the player then
     * has no data source.
     */
    private static MediaPlayer musicPlay = new MediaPlayer();  //录音播放
    private static int nowPlayTime = 0;  //录音暂停的时间
    private static String musicPath = "";  //录音的路径

    /**
     * Handler() binds to the Looper of the thread that first loads this class, so the poll runs on
     * that thread.
     */
    static Handler handler = new Handler();
    static Runnable updateThread = new Runnable() {
        @Override
        public void run() {
            // The loop ends by not reposting once playback stops or pauses; start posts it again.
            if (isPlay()) {
                if (onPlayPositionListener != null) {
                    onPlayPositionListener.onPosition(getPosition());
                }
                handler.postDelayed(this, 100);
            }
        }
    };

    public static void initMusic(String musicPath) {
        onPlayPositionListener = null;
        MusicPlayUtils.musicPath = musicPath;
        nowPlayTime = 0;

        //初始化录音
        if (musicPlay != null) {
            // reset then release frees the old player. Setting the field to null makes the next
            // check build a fresh one.
            musicPlay.reset();
            musicPlay.release();
            musicPlay = null;
        }
        if (musicPlay == null) {
            musicPlay = new MediaPlayer();
        }
        try {
            musicPlay.setDataSource(MusicPlayUtils.musicPath);
            // prepare blocks until the file is ready. On any of the caught failures, the stack
            // trace is printed and the player is left without a prepared source.
            musicPlay.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void start() {
        musicPlay.start();

        handler.postDelayed(updateThread, 100);
    }

    public static void seekTo(int progress) {
        musicPlay.seekTo(progress);
    }

    public static void pause() {
        if (musicPlay != null) {
            // The position is saved before pausing.
            nowPlayTime = getPosition();
            musicPlay.pause();
        }
    }

    public static void stop() {
        if (musicPlay != null) {
            nowPlayTime = 0;
            // A stopped MediaPlayer must be prepared again, here by initMusic, before start can
            // play it.
            musicPlay.stop();
        }
    }

    /**
     * 获取播放的位置
     *
     * @return
     */
    public static int getPosition() {
        return musicPlay.getCurrentPosition();
    }

    /**
     * 获取当前是否正在播放
     *
     * @return
     */
    public static boolean isPlay() {
        if (musicPlay == null) {
            return false;
        }
        try {
            // isPlaying throws IllegalStateException in some player states, and those count as not
            // playing.
            return musicPlay.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 设置播放进度监听器
     *
     * @param lietener
     */
    public static void setPlayPositionListener(OnPlayPositionListener lietener) {
        onPlayPositionListener = lietener;
    }

    /**
     * 设置播放完成的监听
     *
     * @param onCompletionListener
     */
    public static void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        musicPlay.setOnCompletionListener(onCompletionListener);
    }

    /**
     * 获取播放的音频的路劲
     *
     * @return
     */
    public static String getMusicPath() {
        return musicPath;
    }

    /**
     * 获取音乐的长度
     *
     * @return
     */
    public static int getDuraTion() {
        // Returns milliseconds, like getPosition.
        return musicPlay.getDuration();
    }
}
