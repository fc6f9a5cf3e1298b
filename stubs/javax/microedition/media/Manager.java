/*
 * Stand-in for the phone's sound and video device (the JSR-135 Manager). These machines have no sound
 * card, and MicroEmulator's Manager gives no player for any locator and has no tone sequences or video.
 * The players here read the data for real (the WAV header, the MIDI sequence, the tone sequence), go
 * through the player states, keep the media time on a clock and post the events a device posts, but make
 * no sound. Formats that they cannot read (mp3, video, ...) raise MediaException, as a phone without
 * that codec would.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    /**
     * Only the tone device locator gives a player; any other locator, null included, raises
     * MediaException, whereas JSR-135 opens other locators the device supports and rejects null
     * with IllegalArgumentException.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (TONE_DEVICE_LOCATOR.equals(locator)) return new ClockPlayer("audio/x-tone-seq", 0);
        throw new MediaException("Cannot create a player for " + locator);
    }

    /**
     * Only these three types are read; any other type, null included, raises MediaException, where
     * JSR-135 would work out a null type from the data, and a null stream is not rejected up front
     * with IllegalArgumentException.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        InputStream in = new BufferedInputStream(stream);
        try {
            if ("audio/x-wav".equals(type)) {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
                return new ClockPlayer(type, (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate()));
            }
            if ("audio/midi".equals(type)) return new ClockPlayer(type, MidiSystem.getSequence(in).getMicrosecondLength());
            if ("audio/x-tone-seq".equals(type)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) bytes.write(b);
                ClockPlayer player = new ClockPlayer(type, 0);
                player.setSequence(bytes.toByteArray());
                return player;
            }
        } catch (UnsupportedAudioFileException e) {
            throw new MediaException("Unsupported format: " + e.getMessage());
        } catch (InvalidMidiDataException e) {
            throw new MediaException("Unsupported format: " + e.getMessage());
        }
        throw new MediaException("Unsupported format: " + type);
    }

    /**
     * Checks the arguments and returns at once without sounding anything, unlike JSR-135, whose
     * playTone plays the note.
     */
    public static void playTone(int note, int duration, int volume) throws MediaException {
        if (note < 0 || note > 127 || duration <= 0) throw new IllegalArgumentException("note 0-127 and a positive duration");
    }
}

/** A player that runs on a clock for the length of its media. */
final class ClockPlayer implements Player, VolumeControl, ToneControl {
    private final String type;
    private final Vector listeners = new Vector();
    private long duration;            // microseconds
    private long mediaTime, startedAt;
    private int state = UNREALIZED, level = 100, loops = 1, loopsLeft;
    private boolean muted;
    private Timer timer;

    ClockPlayer(String type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    private void check() {
        if (state == CLOSED) throw new IllegalStateException("closed");
    }

    public synchronized void realize() throws MediaException {
        check();
        if (state < REALIZED) state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) state = PREFETCHED;
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) return;
            if (mediaTime >= duration) mediaTime = 0;

            loopsLeft = loops;
            run();
        }
        post(PlayerListener.STARTED, new Long(mediaTime));
    }

    // the clock runs from mediaTime; the end comes when the media would end
    private void run() {
        state = STARTED;
        startedAt = System.currentTimeMillis();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                end();
            }
        }, (duration - mediaTime) / 1000);
    }

    private void end() {

        synchronized (this) {
            if (state != STARTED) return;
            timer.cancel();
            if (loopsLeft == -1 || --loopsLeft > 0) {
                mediaTime = 0;
                run();
                return;
            }
            mediaTime = duration;
            state = PREFETCHED;
        }
        post(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    public void stop() {
        synchronized (this) {
            check();
            if (state != STARTED) return;
            mediaTime = getMediaTime();
            timer.cancel();
            state = PREFETCHED;
        }
        post(PlayerListener.STOPPED, new Long(mediaTime));
    }

    public synchronized void deallocate() {
        check();
        if (state == STARTED) stop();
        if (state == PREFETCHED) state = REALIZED;
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) return;
            if (timer != null) timer.cancel();
            state = CLOSED;
        }
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long time) throws MediaException {
        check();
        if (state == UNREALIZED) throw new IllegalStateException("unrealized");
        boolean running = state == STARTED;
        if (running) timer.cancel();
        mediaTime = Math.max(0, Math.min(time, duration));
        if (running) run();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) return mediaTime;
        return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /**
     * Unlike JSR-135, which throws IllegalStateException in the STARTED or CLOSED state, this stub
     * changes the loop count in any state.
     */
    public void setLoopCount(int count) {
        if (count == 0) throw new IllegalArgumentException("loop count 0");
        loops = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void post(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
    }

    public Control[] getControls() {
        return type.equals("audio/x-tone-seq") ? new Control[] {this} : new Control[] {(VolumeControl) this};
    }

    /**
     * Unlike JSR-135, this stub gives no IllegalStateException for an UNREALIZED or CLOSED player,
     * and any name ending in VolumeControl matches, not only the class's own name.
     */
    public Control getControl(String name) {
        if (name.endsWith("VolumeControl") || name.endsWith("ToneControl") && type.equals("audio/x-tone-seq")) return this;
        return null;
    }

    public void setMute(boolean mute) {
        muted = mute;
        post(PlayerListener.VOLUME_CHANGED, this);
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int newLevel) {
        level = Math.max(0, Math.min(newLevel, 100));
        post(PlayerListener.VOLUME_CHANGED, this);
        return level;
    }

    public int getLevel() {
        return level;
    }

    // the length of a tone sequence, with its blocks and repeats
    public synchronized void setSequence(byte[] seq) {
        if (state >= PREFETCHED) throw new IllegalStateException("prefetched");
        if (seq == null || seq.length < 2 || seq[0] != VERSION || seq[1] != 1) throw new IllegalArgumentException("not a tone sequence");
        long units = 0;
        long[] blocks = new long[128];
        int tempo = 30, resolution = 64, block = -1;
        try {
            for (int i = 2; i < seq.length; i += 2) {
                long length = 0;
                byte code = seq[i], value = seq[i + 1];
                if (code == TEMPO) tempo = value;
                else if (code == RESOLUTION) resolution = value;
                else if (code == BLOCK_START) blocks[block = value] = 0;
                else if (code == BLOCK_END) block = -1;
                else if (code == PLAY_BLOCK) length = blocks[value];
                else if (code == REPEAT) length = value * seq[(i += 2) + 1];
                else if (code >= SILENCE) length = value;
                else if (code != SET_VOLUME) throw new IllegalArgumentException("bad tone sequence event " + code);
                if (block >= 0) blocks[block] += length;
                else units += length;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("tone sequence cut short");
        }
        if (tempo <= 0 || resolution <= 0) throw new IllegalArgumentException("bad tempo or resolution");
        duration = units * 60000000L / (tempo * resolution);
    }
}
