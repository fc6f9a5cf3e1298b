import java.io.IOException;

import javax.microedition.io.Connection;

/** File kinds by extension, and the steps that end playback or viewing. */
public final class FileUtils {
    private static final String AUDIO = ".wav.wave.mp3.mid.midi.kar.amr.mmf.imy.bas.m4a.aac.jts.wma.";
    private static final String VIDEO = ".3gp.mpg.mpeg.mp4.wmv.";
    static final String IMAGES = ".png.jpg.jpeg.gif.bmp.";

    static boolean isAudio(String name) {
        return hasExtension(name, AUDIO);
    }

    static boolean isVideo(String name) {
        return hasExtension(name, VIDEO);
    }

    static boolean hasExtension(String name, String extensions) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 && extensions.indexOf(Config.concat(Config.toLowerCase(name.substring(dot)), ".")) >= 0;
    }

    // the file at the resource opener's path
    static Connection openConnection(int mode) throws IOException {
        ResourceOpener opener = Config.resourceOpener();
        return opener.open(Config.concat("file:///", opener.getPath()), mode);
    }

    // playback in the background has ended: the overlay goes, and the file list shows again when asked
    static void finishPlayback(boolean showList) {
        Cleanup.playerVisible = false;
        if (showList) Config.fileBrowser().show();
        Cleanup.refresh();
    }

    // back from the image viewer to the file list
    static void closeViewer() {
        Config.fileBrowser().show();
    }
}
