/*
 * Lists a folder, or the file roots, into names and folder, and shows names through
 * Browser.instance.showMenu. open acts on a chosen entry: a folder is listed in turn, an image
 * opens a viewer over the images of the same listing, and audio or video becomes the playlist kept
 * statically on MediaPlayerCanvas. playNext and playPrevious step through that static playlist,
 * and only one player is kept here, the old one stopped before each new one starts.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** The browser's file browser: lists folders through FileConnection, shows images and plays media files. */
public final class FileBrowser {
    String[] names = new String[0];   // the entries of the folder, as the list shows them
    String folder = "";               // below file:///; "" lists the roots
    MediaPlayerCanvas player;         // the player in the background
    private String[] images;
    private int imageIndex;

    void show(String path) {
        Vector entries = new Vector();
        FileConnection dir = null;
        try {
            // An empty path lists the roots and leaves dir null; otherwise the folder is opened
            // read-only, and dir is assigned inside the expression so that the finally block can
            // close it after listing.
            Enumeration e = path.length() == 0 ? FileSystemRegistry.listRoots()
                : (dir = (FileConnection) Connector.open(Config.concat("file:///", path), Connector.READ)).list();
            while (e.hasMoreElements()) entries.addElement(e.nextElement());
        } catch (IOException e) {
            // On failure, folder and names keep the previous listing, so the indexes the list
            // already shows still match.
            Cleanup.showError(e.toString());
            return;
        } finally {
            Config.close(dir);
        }
        folder = path;
        names = new String[entries.size()];
        entries.copyInto(names);
        show();
    }

    void show() {
        Browser.instance.showMenu(true, names);
    }

    void open(int index) {
        String name = names[index];
        boolean audio = FileUtils.isAudio(name);
        if (name.endsWith("/")) {
            show(Config.concat(folder, name));
        } else if (FileUtils.hasExtension(name, FileUtils.IMAGES)) {
            Vector found = new Vector();
            for (int i = 0; i < names.length; i++) {
                if (FileUtils.hasExtension(names[i], FileUtils.IMAGES)) found.addElement(names[i]);
            }
            images = new String[found.size()];
            found.copyInto(images);
            showImage(found.indexOf(name));
        } else if (audio || FileUtils.isVideo(name)) {
            String[] list = MediaPlayerCanvas.filterNames(names, audio);
            MediaPlayerCanvas.playlist = list;
            MediaPlayerCanvas.lastPath = folder;
            MediaPlayerCanvas.exitRequested = false;   // a file the user chose shows its player, also after a Hide
            for (int i = 0; i < list.length; i++) {
                if (list[i].equals(name)) play(list, i);
            }
        }
    }

    // up a folder; from the roots back to the page
    void back() {
        if (folder.length() == 0) {
            Browser.instance.showMenu(false, names);
        } else {
            // Drops the last segment: "e:/Music/Rock/" searches back from before its final slash
            // and keeps "e:/Music/"; "e:/" finds no earlier slash, which gives "" and so the
            // roots.
            show(folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1));
        }
    }

    void playNext() {
        playAt(MediaPlayerCanvas.playlistIndex + 1);
    }

    void playPrevious() {
        playAt(MediaPlayerCanvas.playlistIndex - 1);
    }

    private void playAt(int index) {
        String[] list = MediaPlayerCanvas.playlist;
        // Unlike images, the playlist does not wrap: past either end nothing happens.
        if (list != null && index >= 0 && index < list.length) play(list, index);
    }

    private void play(String[] list, int index) {
        if (player != null) {
            player.background = false;   // it ends without moving on, and leaves the overlay to the new one
            player.stopPlayer();
        }
        MediaPlayerCanvas.playlistIndex = index;
        player = new MediaPlayerCanvas(Config.concat("file:///", MediaPlayerCanvas.lastPath, list[index]), true);
    }

    void showNext() {
        showImage((imageIndex + 1) % images.length);
    }

    void showPrevious() {
        // Needs images filled by open; adding the length before the modulo keeps the index from
        // going negative, so with 3 images index 0 goes to 2.
        showImage((imageIndex + images.length - 1) % images.length);
    }

    private void showImage(int index) {
        imageIndex = index;
        Config.resourceOpener().setPath(Config.concat(folder, images[index]));
        final MediaPlayerCanvas viewer = new MediaPlayerCanvas();
        Config.setDisplay(viewer);
        // The viewer is shown first and then loads on its own thread from the opener whose path
        // was set above.
        Config.startThread(new Runnable() {
            public void run() {
                viewer.loadImage(Config.resourceOpener(), true);
            }
        });
    }
}
