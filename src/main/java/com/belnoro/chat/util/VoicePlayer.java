/*
 * Singleton that plays one voice message at a time through a static MediaPlayer and animates the
 * ImageView of the message being played. play works as a toggle: tapping the playing view stops
 * it, and tapping another view stops the current message and starts the new one. Playback starts
 * in onPrepared, which sets the message's voicePlayState to 536 and starts its animation. stop
 * resets the player, sets voicePlayState to 356 and returns the animation to its first frame. On
 * completion, the adapter set through setAdapter is asked to refresh the finished message.
 */
package com.belnoro.chat.util;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.belnoro.chat.adapter.ChatAdapter;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;

/**
 *  singleton
 *
 */
public class VoicePlayer {
    private static VoicePlayer instance;
    private boolean isPlaying = false;
    private ChatAdapter adapter;

    /**
     * Static and created only once, by the first constructor call, so every caller shares this
     * single player.
     */
    private static MediaPlayer player;
    private ImageView playingView;
    private ChatMessage playingMessage;
    private VoicePlayer() {
        if (player == null) {
            player = new MediaPlayer();
            // Returning false makes MediaPlayer also call the completion listener, so an error
            // both stops playback and refreshes the message row.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stop();
                    return false;
                }
            });
        }
    }

    public static VoicePlayer getInstance() {
        if (instance == null) {
            synchronized (VoicePlayer.class) {
                if (instance == null) {
                    instance = new VoicePlayer();
                }
            }
        }
        return instance;
    }

    public void setAdapter(ChatAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * play voice
     * @param iv which to use animation
     * @param cm chatMessage
     */
    public void play(ImageView iv, ChatMessage cm) {
        // Nothing happens for a null view, a null message, or a message whose content, the audio
        // path, is empty.
        if (AppUtil.checkNull(iv) || AppUtil.checkNull(cm))
            return;
        String path = cm.getContent();
        if (AppUtil.isEmpty(path)) {
            return;
        }
        if (isPlaying) {
            stop();
            // Comparing views by reference is what makes a second tap on the same message stop it
            // instead of restarting it.
            if (iv == playingView)
                return;
        }
        playingView = iv;
        playingMessage = cm;
        // setDataSource works only on an idle player, so the player is reset before every new
        // source.
        player.reset();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                    if (adapter != null)
                        adapter.replaceMessage(playingMessage);
                }
            });
            player.setDataSource(cm.getContent());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                    isPlaying = true;
                    playingMessage.voicePlayState = 536;
                    Drawable draw = playingView.getDrawable();
                    if (draw instanceof AnimationDrawable) {
                        ((AnimationDrawable) draw).start();
                    }
                }
            });
            // Exceptions from setting the source or preparing are only printed. isPlaying stays
            // false and no animation starts, although the view and message are already recorded as
            // the current ones.
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stop() {
        // The player is reset only while audio is playing. The message state and the animation are
        // reset whenever they exist.
        if (isPlaying) {
            player.reset();
            isPlaying = false;
        }
        if (!AppUtil.checkNull(playingMessage))
            playingMessage.voicePlayState = 356;
        if (!AppUtil.checkNull(playingView)) {
            Drawable draw = playingView.getDrawable();
            if (draw instanceof AnimationDrawable) {
                AnimationDrawable ad = (AnimationDrawable) draw;
                ad.stop();
                // Shows the animation's first frame, the resting icon, rather than whatever frame
                // it stopped on.
                ad.selectDrawable(0);
            }
        }
    }
}
