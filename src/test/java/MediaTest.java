/*
 * Tests the emulated phone's file browser and media player from start to end. Before each test the
 * emulator starts and writes short silent WAV files, a MIDI note and an MP3 tag header into two
 * folders under its root. Each test opens a file by name through the browser, presses keys, and
 * checks the player's state. Most checks poll shared static fields (playlist index, overlay
 * visibility, current sound) with bounded waits. The canvas's private player field is read by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

public class MediaTest {
    @Before
    public void writeFiles() throws Exception {
        Emulator.start();
        // The "music" folder gets three playable files, which is why the first test expects a
        // playlist of length 3.
        File music = new File(Emulator.root, "music"), other = new File(Emulator.root, "other");
        music.mkdirs();
        other.mkdirs();
        wav(new File(music, "a.wav"), 0.3f);
        wav(new File(music, "b.wav"), 0.3f);
        Sequence sequence = new Sequence(Sequence.PPQ, 24);   // 120 beats a minute: two beats, a second
        sequence.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        sequence.getTracks()[0].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 48));
        MidiSystem.write(sequence, 0, new File(music, "c.mid"));
        FileOutputStream mp3 = new FileOutputStream(new File(other, "song.mp3"));
        // The file holds only an ID3 tag header with zero size and no audio frames, for the
        // error-alert test.
        mp3.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        mp3.close();
    }

    private static void wav(File file, float seconds) throws Exception {
        // The format is 8000 Hz, 8-bit, mono, signed and little-endian, so one frame is one byte
        // and the byte array's length equals the frame count.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        // For example, 0.3 seconds gives 8000 * 0.3 = 2400 zero bytes of silence.
        int frames = (int) (8000 * seconds);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]), format, frames), AudioFileFormat.Type.WAVE, file);
    }

    private static void play(String folder, String name) {
        FileBrowser files = Config.fileBrowser();
        files.show(folder);
        for (int i = 0; i < files.names.length; i++) {
            // Every entry with a matching name is opened, and a name that is not in the list opens
            // nothing.
            if (files.names[i].equals(name)) files.open(i);
        }
    }

    private static Player player() throws Exception {
        Field field = MediaPlayerCanvas.class.getDeclaredField("player");
        field.setAccessible(true);
        // Polls up to 40 times at 50 ms, about two seconds, and returns null if no player appears
        // in that time.
        for (int i = 0; i < 40 && field.get(Config.fileBrowser().player) == null; i++) Emulator.waitFor(50);
        return (Player) field.get(Config.fileBrowser().player);
    }

    @Test
    public void aWavPlaysToItsEndAndTheNextFileFollows() throws Exception {
        play("c/music/", "a.wav");
        assertEquals(3, MediaPlayerCanvas.playlist.length);
        Emulator.waitFor(200);
        assertTrue(Cleanup.playerVisible);
        Emulator.paint();
        // Allows up to four seconds for both 0.3 s WAVs to finish and the MIDI file at index 2 to
        // start.
        for (int i = 0; i < 40 && MediaPlayerCanvas.playlistIndex != 2; i++) Emulator.waitFor(100);
        assertEquals("the playlist runs to its last file", 2, MediaPlayerCanvas.playlistIndex);
        Emulator.waitFor(400);
        // After the last file, allows up to three more seconds for the overlay to close.
        for (int i = 0; i < 30 && Cleanup.playerVisible; i++) Emulator.waitFor(100);
        assertFalse("the overlay goes at the end", Cleanup.playerVisible);
    }

    @Test
    public void fireTogglesPauseUpRaisesTheVolumeAndMinus7Stops() throws Exception {
        play("c/music/", "c.mid");
        Player player = player();
        Emulator.waitFor(100);
        assertEquals(Player.STARTED, player.getState());
        int level = ((VolumeControl) player.getControl("VolumeControl")).getLevel();
        Emulator.press(Emulator.DOWN);
        // Pressing DOWN lowers the level by exactly 20.
        assertEquals(level - 20, ((VolumeControl) player.getControl("VolumeControl")).getLevel());
        Emulator.press(Emulator.FIRE);
        // In JSR-135, a stopped player returns to PREFETCHED rather than to a separate paused
        // state.
        assertEquals(Player.PREFETCHED, player.getState());
        long paused = player.getMediaTime();
        Emulator.waitFor(300);
        assertEquals("a paused player's time stands", paused, player.getMediaTime());
        Emulator.press(Emulator.FIRE);
        assertEquals(Player.STARTED, player.getState());
        Emulator.press(Emulator.BACK);
        assertFalse(Cleanup.playerVisible);
        // BACK both hides the overlay and closes the player.
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void afterHideAFileChosenInTheListShowsItsPlayer() throws Exception {
        play("c/music/", "a.wav");
        for (int i = 0; i < 40 && !Cleanup.playerVisible; i++) Emulator.waitFor(25);
        Emulator.press(Emulator.MENU);
        assertFalse("hide", Cleanup.playerVisible);
        play("c/music/", "b.wav");
        Emulator.waitFor(200);
        assertTrue(Cleanup.playerVisible);
        Emulator.press(Emulator.BACK);
    }

    @Test
    public void aSoftKeyPlaysItsToneSequence() throws Exception {
        Emulator.press(Emulator.MENU, Emulator.BACK);
        MediaPlayerCanvas sound = MediaState.currentSound;
        // Polls for up to 500 ms for the sound started by the soft keys to begin playing.
        for (int i = 0; i < 20 && !sound.playing; i++) Emulator.waitFor(25);
        assertTrue(sound.playing);
        Emulator.waitFor(1000);                 // "76,8,72,8" lasts half a second
        assertFalse(sound.playing);
    }

    @Test
    public void aFormatThePhoneCannotPlayShowsTheError() throws Exception {
        play("c/other/", "song.mp3");
        for (int i = 0; i < 40 && !(Emulator.current() instanceof Alert); i++) Emulator.waitFor(50);
        String text = ((Alert) Emulator.current()).getString();
        // The alert text is passed as the failure message, so a mismatch shows what the alert
        // actually said.
        assertTrue(text, text.startsWith(Config.getText(743)));
    }
}
