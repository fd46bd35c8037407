/*
 * Plays MIDI resources named by track number through one MMAPI Player, keeping at most one open.
 * play starts a track only when playback is enabled and the track differs from the current one,
 * closing any previous player first. stop and setEnabled(false) reset the current track to -1 and
 * close the player.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiMusicPlayer implements PlayerListener {
    private Player player = null;
    private boolean enabled = false;
    private int currentTrack = 0;

    public MidiMusicPlayer() {
        this.player = null;
        this.enabled = false;
        // -1 means no track, so the first play call with any real track starts it.
        this.currentTrack = -1;
        this.player = null;
        this.enabled = true;
    }

    public void onPlayerEnd(int track) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            this.stop();
        }

    }

    public void play(int track, int loopCount) {
        if (this.enabled && track != -1) {
            // Requesting the recorded track returns without restarting, so repeated calls keep one
            // playback running.
            if (this.currentTrack != track) {
                if (this.player != null) {
                    this.closePlayer();
                }

                this.startTrack(track, loopCount);
            }
        }
    }

    public void stop() {
        this.currentTrack = -1;
        if (this.player != null) {
            this.closePlayer();
        }

    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }

    private void startTrack(int track, int loopCount) {
        try {
            if (track != -1) {
                // currentTrack is set before loading, so if loading fails, the exception is
                // swallowed and later play calls for this track do nothing until stop resets it.
                this.currentTrack = track;
                InputStream stream = this.getClass().getResourceAsStream("/" + track + ".mid");
                this.player = Manager.createPlayer(stream, "audio/midi");
                this.player.addPlayerListener(this);
                this.player.prefetch();
                VolumeControl volume = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(150);
                }

                // Under MMAPI, -1 loops forever, while 0 throws IllegalArgumentException, which
                // the catch swallows.
                this.player.setLoopCount(loopCount);
                this.player.start();
                stream.close();
                stream = null;
            }
        } catch (Exception e) {
        }

    }

    private void closePlayer() {
        // An already closed player is only dropped.
        if (this.player.getState() != Player.CLOSED) {
            this.player.close();
        }

        this.player = null;
    }
}
