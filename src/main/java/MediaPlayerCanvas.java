/*
 * Provides one Canvas that serves as media player, image viewer, colour picker or key test screen,
 * chosen by the constructor that built it and recorded in the imageMode, colorMode, videoMode,
 * useScreenSize and keyTestMode flags. The media constructor starts a thread whose run method
 * creates, realizes and starts a Player, falls back from the locator to a content type picked by
 * file extension, polls until playback ends, then cleans up in a finally block and may advance the
 * playlist. Static fields (playerBusy, volumeLevel, playlist, exitRequested, stopRequested) are
 * shared by every instance, linking the event-sound player, the background player and key
 * handling. paint, keyPressed and the pointer methods branch on the mode flags, and
 * paintPlayerOverlay and paintColorPicker store hit rectangles that pointerPressed reads later.
 * decodeImage tries a chain of decoders, moving to the next only when the previous one produced
 * nothing.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayerCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
  /**
   * Key test screen: clears the recorded key fields so paint shows only the prompt until the first
   * key or tap; the mode argument is not read.
   */
  public MediaPlayerCanvas(byte mode) { // key test screen
    noKeyEvent = true;
    keyTestMode = true;
    lastEvent = "";
    lastLabel = "";
    lastKeyCode = 0;
    lastGameAction = 0;
    videoMode = false;
    useScreenSize = false;
    colorMode = false;
    imageMode = false;
  }

  /**
   * Image viewer: hides the browser menu and draws the soft-key bar in the viewer's colours; the
   * image itself arrives later through loadImage.
   */
  public MediaPlayerCanvas() { // image viewer
    Config.freeMemory();
    imageMode = true;
    colorMode = false;
    videoMode = false;
    useScreenSize = false;
    keyTestMode = false;
    Browser.instance.showMenu(false, Browser.instance.currentMenu);
    // Full screen is switched on here unless deferFullScreen is set or the platform is 2; in that
    // case fullScreen stays true and the first paint switches it on and lays out again.
    if (!(fullScreen = Config.deferFullScreen || Config.platform == 2)) {
      setFullScreenMode(true);
    }
    softKeyBarColor = 27; softKeyTextColor = 36; softKeyPadding = 4;
    Browser.instance.drawSoftKeys(null, softKeyBarColor, softKeyTextColor, softKeyPadding);
  }

  private Player player;
  /**
   * loading is true while the image-mode thread refreshes sizes, and loadImage polls it.
   */
  private boolean loading, paused;
  /**
   * startTime is shifted on resume so that now minus startTime gives the played time without
   * pauses; pausedMediaTime is -1 whenever no pause position is held.
   */
  private long startTime, pauseTime, pausedMediaTime, elapsedAtPause;
  private VolumeControl volumeControl;
  /**
   * Static, so a level chosen with keys, taps or a player volume event carries over to the next
   * background playback; keys and taps move it in steps of 20 within 0 to 100.
   */
  private static int volumeLevel = 20;
  private static final Object lock = new Object();
  /**
   * Shared by every instance; run polls it before creating a player, and only the instance held in
   * MediaState.currentSound sets or clears it.
   */
  private static volatile boolean playerBusy;
  public boolean background, playing, ended, repaintBackground;
  private String fileName, mediaLocator;
  public byte pressCount;
  
  public static String currentLabel;

  public static int mediaMode;

  /**
   * Runs on the thread started by loadImage or by the media constructor; image mode only refreshes
   * sizes and wakes loadImage, while media mode owns the whole player life cycle from creation to
   * cleanup.
   */
  public final void run() { // image refresh or media playback thread
    if (imageMode) {
      loading = true;
      updateImageSize(); repaint();
      loading = false;
      try { synchronized (lock) { lock.notify(); } } catch (Exception e) {}
      return;
    }
    // stopRequested is static and is reset by the media constructor, so a stop requested after
    // construction but before this thread runs cancels playback and the playlist.
    if (stopRequested) { playlist = null; return; }
    String status = "";
    InputStream dataIn = null;
    String mimeType = null;
    Connection conn = null;
    try {
      while (playerBusy) { Thread.sleep(100); } // wait until the previous sound has finished.
      try {
        if (this == MediaState.currentSound) playerBusy = true; // only the shared sound player blocks others.
        stopPlayer();
        // Backend 4 skips Manager.createPlayer on the locator and goes straight to the extension
        // fallback below.
        if (Config.playerBackend == 4) throw new Exception(); // open the data stream directly.
        player = Manager.createPlayer(mediaLocator);
        if (player == null) throw new Exception();
      } catch (Exception e) { // locator not playable: choose the content type by file extension.
        if (mediaLocator.startsWith("seq://")) { mimeType = "audio/x-tone-seq"; } else {
          // status keeps the first failure text, so a later error is reported together with it,
          // joined by >>.
          status = e.toString();
          String url = Config.toLowerCase(fileName);
          // Unknown extensions return here; the return still runs the finally block, which closes
          // streams and releases the player, but it skips the playlist advance after it.
          if (url.endsWith(".wav") || url.endsWith(".wave")) { mimeType = "audio/x-wav";
          } else if (url.endsWith(".mp3")) { mimeType = "audio/mpeg";
          } else if (url.endsWith(".mid") || url.endsWith(".midi") || url.endsWith(".kar")) { mimeType = "audio/midi";
          } else if (url.endsWith(".amr")) { mimeType = "audio/amr";
          } else if (url.endsWith(".mmf")) { mimeType = "audio/mmf";
          } else if (url.endsWith(".imy")) { mimeType = "audio/imy";
          } else if (url.endsWith(".bas")) { mimeType = "audio/bas";
          } else if (url.endsWith(".m4a")) { mimeType = "audio/x-m4a";
          } else if (url.endsWith(".aac")) { mimeType = "audio/x-aac";
          } else if (url.endsWith(".jts")) { mimeType = "audio/x-tone-seq";
          } else if (url.endsWith(".wma")) { mimeType = "audio/wma";
          } else if (url.endsWith(".3gp")) { mimeType = "video/3gpp";
          } else if (url.endsWith(".mpg") || url.endsWith(".mpeg")) { mimeType = "video/mpeg";
          } else if (url.endsWith(".mp4")) { mimeType = "video/mp4";
          } else if (url.endsWith(".wmv")) { mimeType = "video/wmv";
          } else { return; }
          stopPlayer();
          Config.resourceOpener().setPath(mediaLocator.substring(8)); // strip the file:/// prefix.
        }
        // Tone sequences play on the device tone player and get their data through ToneControl
        // below; any other type is streamed from the file opened by FileUtils.openConnection.
        if ("audio/x-tone-seq".equals(mimeType)) {
          player = Manager.createPlayer("device://tone");
        } else {
          dataIn = Config.resourceOpener().openInputStream(conn = FileUtils.openConnection(1));
          player = Manager.createPlayer(dataIn, mimeType);
        }
      }
      // The word unsupported in this message is matched by the catch block below, which then puts
      // texts 743 and 745 in front of the error.
      if (player == null) throw new Exception("unsupported");
      // realize comes before getControl, since the Tone, Video and Volume controls used below are
      // only reachable on a realized player.
      if (player != null) player.realize();
      if (player != null) player.addPlayerListener(this);
      if ("audio/x-tone-seq".equals(mimeType) && player != null) {
        ToneControl toneCtrl = (ToneControl)player.getControl("ToneControl");
        if (mediaLocator.startsWith("seq://")) { toneCtrl.setSequence(Config.parseToneSequence(mediaLocator.substring(6))); }
        else { toneCtrl.setSequence(Config.resourceOpener().readAll
          (conn = FileUtils.openConnection(1))); }
      }
      playing = true; repaintBackground = true;
      VideoControl videoCtrl;
      // A picture is set up only for background playback of a video file whose player offers a
      // VideoControl.
      if (background && videoMode && player != null &&
        (videoCtrl = (VideoControl)player.getControl("VideoControl")) != null) {
        if (!Config.videoInForm) {
          // Direct video draws on this canvas with a 2-pixel margin on every side; a failure to
          // place or size it is ignored and playback goes on.
          videoCtrl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
          try { videoCtrl.setDisplayLocation(2, 2); videoCtrl.setDisplaySize
            (getWidth() - 4, getHeight() - 4);
          } catch (MediaException e) {}
        } else {
          // In form mode the video item sits in its own Form whose Back command reaches
          // commandAction; clearing playing stops run from switching the display back to the
          // browser below.
          Form form = new Form(fileName); Item videoItem;
          videoItem = (Item)videoCtrl.initDisplayMode
            (VideoControl.USE_GUI_PRIMITIVE, null);
          videoItem.setLayout(Item.LAYOUT_CENTER); form.append(videoItem);
          form.addCommand(new Command(Config.getText(4), Command.BACK, 2));
          form.setCommandListener(this);
          Config.setDisplay(form); playing = repaintBackground = false;
        }
      }
      if (player != null) {
        volumeControl = (VolumeControl)player.getControl("VolumeControl");
      }
      // Event sounds use the configured MediaState.volume, while background playback reuses the
      // last level chosen in the player.
      if (volumeControl != null) {
        if (!background) {
          volumeControl.setLevel(MediaState.volume);
        } else { volumeControl.setLevel(volumeLevel); } // last volume chosen in the player.
      }
      // Taken just before start so the overlay's elapsed time counts from here.
      startTime = System.currentTimeMillis();
      // Background audio hands the screen to the browser, which draws the overlay while
      // Cleanup.playerVisible is true; after a -6 exit, exitRequested keeps new playback hidden.
      if (background && playing && !exitRequested) {
        Cleanup.playerVisible = true; Config.setDisplay(Browser.instance);
      }
      // prefetch errors are ignored because start performs any missing prefetch itself.
      try { if (player != null) player.prefetch(); } catch (Exception pe) {}
      if (player != null) player.start();
      // Polls every 250 ms and ends once the player is gone or leaves the started state, the
      // paused prefetched state, or the closed state on platforms where closedMeansPlaying is set.
      while (true) { // wait while the player is running or paused.
        // Background audio redraws the browser on each pass so the elapsed time in the overlay
        // advances.
        if (background && playing && !videoMode && !exitRequested) {
          Browser.instance.repaint(); }
        ended = true; Player current = player; // the end of media may release the player meanwhile.
        if (current != null && (current.getState() == Player.STARTED ||
          (current.getState() == Player.PREFETCHED && paused) ||
          (current.getState() == Player.CLOSED && Config.closedMeansPlaying))) {
          try { Thread.sleep(250); } catch (Exception ie) {}
        } else { break; }
      }
    } catch (Throwable e) {
      String errMsg = Config.concat(status, ">>", e.toString());
      if (errMsg.toLowerCase().indexOf("unsupported") != -1) {
        errMsg = Config.concat(Config.getText(743), "\n", Config.getText(745), errMsg); }
      Cleanup.showError(errMsg);
    } finally {
      ended = true;
      playing = false; if (background) Cleanup.playerVisible = false; // an event sound leaves the player overlay alone.
      // Either of these may still be null when the player came from the locator or from the tone
      // device.
      Config.close(dataIn);
      Config.close(conn);
      // Background playback is finished through FileUtils.finishPlayback, while an event sound
      // just releases its own player.
      if (background) { FileUtils.finishPlayback(false); } else { stopPlayer(); }
      if (this == MediaState.currentSound) playerBusy = false;
    }
    // A -7 exit or a stop of video clears the playlist beforehand, so only an uninterrupted
    // background run with autoAdvance moves on to the next file.
    if (playlist != null && !stopRequested && background && Config.autoAdvance) {
      // continue with the next file of the playlist.
      Browser.instance.restoreScreen();
      Config.fileBrowser().playNext();
    }
  }
  
  /**
   * Steps the player down its states, each check reading the state left by the previous call:
   * started, stop, prefetched, deallocate, realized, close. Exceptions are swallowed so the fields
   * below are still reset.
   */
  public final synchronized void stopPlayer() { // properly stop and close the player.
    try { if (player != null) {
      if (player.getState() == Player.STARTED)
        player.stop();
      if (player.getState() == Player.PREFETCHED)
        player.deallocate();
      if (player.getState() == Player.REALIZED ||
        player.getState() == Player.UNREALIZED)
        player.close();
      // Elsewhere in this class a CLOSED player counts as running when closedMeansPlaying is set,
      // so the full stop, deallocate and close sequence is issued again.
      if (player.getState() == Player.CLOSED && Config.closedMeansPlaying) {
        player.stop();
        player.deallocate();
        player.close();
      }
    } } catch (Exception e) {}
    // Also called from playerUpdate at end of media; setting player to null here is what ends the
    // polling loop in run.
    if (this == MediaState.currentSound) playerBusy = false;
    player = null;
    playing = false; if (background) Cleanup.playerVisible = false;
    pausedMediaTime = -1;
    paused = false;
  }

  /**
   * Returns false only when stopping or restarting throws, and keyPressed ignores the result; for
   * a player in any other state nothing changes and true is returned.
   */
  private boolean togglePause() { // pause a running player or resume a paused one.
    if (!paused && player != null && player.getState() == Player.STARTED) {
      pausedMediaTime = player.getMediaTime();
      try {
        player.stop();
        pauseTime = System.currentTimeMillis();
        // Example: started at 10,000 ms and paused at 40,000 ms gives 30,000 ms, the time the
        // overlay shows after its || mark.
        elapsedAtPause = pauseTime - startTime;
      } catch (Throwable e) {
        pausedMediaTime = -1;
        return false;
      }
      paused = true;
    } else if (paused && player != null && player.getState() == Player.PREFETCHED
      && pausedMediaTime >= 0) {
      // paused is cleared before the attempt, so a resume that throws leaves the player stopped
      // and no longer marked paused.
      paused = false;
      try {
        player.setMediaTime(pausedMediaTime);
        // Re-bases startTime so the elapsed time continues: resuming at 100,000 ms after 30,000 ms
        // played sets startTime to 70,000.
        startTime = System.currentTimeMillis() - elapsedAtPause;
        player.start();
      } catch (Throwable e) {
        pausedMediaTime = -1;
        return false;
      }
      pausedMediaTime = -1;
    }
    return true;
  }
  
  /**
   * Runs on the player's event thread; a VOLUME_CHANGED event copies the control's level into the
   * static level used for the next background playback.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    if (event.equals(PlayerListener.VOLUME_CHANGED) &&
      volumeControl != null && player != null) { // store volume level.
      volumeLevel = volumeControl.getLevel();
    }
    if (event.equals(PlayerListener.END_OF_MEDIA)) {
      stopPlayer(); // release player resources at end of stream.
    }
  }
  
  /**
   * Keeps the names in their original order, audio names when audioVideo is true and video names
   * when it is false; an empty input gives an empty array.
   */
  public static String[] filterNames(String[] names, boolean audioVideo) {
    Vector filteredList = new Vector(names.length);
    for (int n = 0; n < names.length; n++) {
      if ((audioVideo && FileUtils.isAudio(names[n])) ||
        (!audioVideo && FileUtils.isVideo(names[n])))
        filteredList.addElement(names[n]); }
    String[] mediaNames = new String[filteredList.size()];
    filteredList.copyInto(mediaNames); return mediaNames;
  }
  
  /**
   * Plays the event sound from the primary settings when isLeft is true and from the secondary
   * ones otherwise, first stopping any earlier event sound; any exception is swallowed.
   */
  public static void startPlayback(boolean isLeft) {
    if (MediaState.currentSound != null)
      MediaState.currentSound.stopPlayer();
    try { // play according to the configured sound type.
      switch (MediaState.soundType) {
        case 1: // single tone: "note,duration".
          String toneSpec = isLeft ?
            MediaState.primaryTone : MediaState.secondaryTone;
          // A spec without a comma gives index -1, so substring throws and the catch drops the
          // tone; for example 60,200 gives note 60 and duration 200, in the order playTone takes
          // them.
          int commaIndex = toneSpec.indexOf(',');
          Manager.playTone(Config.parseInt(toneSpec.substring(0,
            commaIndex), 90), Config.parseInt(toneSpec.substring
            (commaIndex + 1), 500), MediaState.volume);
          break;
        case 2: // tone sequence.
          String seqSpec = isLeft ? MediaState.primarySequence : MediaState.secondarySequence;
          // The new instance starts its own thread in its constructor and is kept as currentSound,
          // so the next call can stop it.
          MediaState.currentSound = new MediaPlayerCanvas(Config.concat("seq://", seqSpec), false); break;
        case 4: // media file.
          String mediaSpec = isLeft ? MediaState.primaryFile : MediaState.secondaryFile;
          if (!mediaSpec.startsWith("file:///")) // relative link.
            mediaSpec = Config.concat("file:///", mediaSpec);
          MediaState.currentSound = new MediaPlayerCanvas(mediaSpec, false); break;
        // Any other soundType value plays nothing.
        default:
          break;
      }
    } catch (Exception e) {}
  }

  private int softKeyBarColor, softKeyTextColor, softKeyPadding; // colours of the soft-key bar and labels, and their padding.
  
  private Object[] buttonRects; // hit areas: time label and volume bars.
  
  /**
   * Static list used for next and previous playback; null means single-file playback and turns off
   * auto-advance and the index display.
   */
  public static String[] playlist;
  
  /**
   * Zero-based position in playlist, shown one-based by the overlay.
   */
  public static int playlistIndex;
  
  public static String lastPath;

  private boolean fullScreen; // switch to full screen on the next paint.
  
  /**
   * Draws the audio player panel and fills buttonRects, which only the media constructor
   * allocates, so it serves only media instances.
   */
  public final void paintPlayerOverlay(Graphics gr) {
    Config.paintBackground(gr, 0);
    // The panel starts at a quarter of the screen height and is five text rows plus 4 pixels tall.
    int bandTop = Cleanup.screenHeight >> 2;
    int row = Config.fontHeight(0, false);
    Config.drawPanel(gr, 5, bandTop, Cleanup.screenWidth - 10,
      row * 5 + 4, repaintBackground);
    repaintBackground = false;
    gr.setColor(Config.colors[40]);
    // bandTop moves down one pixel after the title bar fill, so the title text and every later row
    // sit one pixel lower.
    gr.fillRect(6, bandTop++, Cleanup.screenWidth - 12, row);
    gr.setColor(Config.colors[43]); Config.drawString(gr, 0, Config.truncate(0,
      fileName, Cleanup.screenWidth - 14, true), Cleanup.screenWidth >> 1,
      bandTop + row, Graphics.TOP | Graphics.HCENTER, false);
    // Bottom edge of the volume bars; bar n is 4n pixels high, so the five bars rise like steps.
    int barBottom = bandTop + row + (row << 2);
    for (int level = 1; level <= 5; level++) {
      // A bar is filled once the level reaches it: volume 60 gives 60 / 20 = 3, so bars 1 to 3 are
      // filled while 4 and 5 stay empty.
      if (volumeLevel / 20 >= level)
        Config.fillGradient(gr, 11, barBottom - (level << 2) + 1,
          10, level << 2, Config.colors[16], Config.colors[17]);
      gr.setColor(Config.colors[15]); gr.drawRect
        (10, barBottom - (level << 2), 10, level << 2);
      // Slot n holds bar n as x, y, width, height; pointerPressed turns a tap on it into volume n
      // × 20.
      buttonRects[level] = new int[] { 10,
        barBottom - (level << 2), 10, level << 2 };
    }
    gr.setColor(Config.colors[43]);
    int controlRow = bandTop + row + row;
    String position;
    // Elapsed time is wall-clock time since startTime, not the player's media time; a paused
    // player shows the time frozen at the pause, any other state the dashes.
    if (player != null && player.getState() == Player.STARTED) {
      position = Config.formatTime(System.currentTimeMillis()
        - startTime);
    } else if (player != null && player.getState() ==
      Player.PREFETCHED && paused) {
      position = Config.concat("|| ", Config.formatTime(pauseTime
        - startTime)); // (shows paused state).
    } else { position = "--.--.--"; }
    Config.drawString(gr, 1, position, Cleanup.screenWidth >> 1,
      controlRow + row, Graphics.TOP | Graphics.HCENTER, false);
    int posWidth = Config.charsWidth(1, position.toCharArray(), false);
    // The time label's bounds go in slot 0, so tapping it acts as FIRE and toggles pause.
    buttonRects[0] = new int[] { (Cleanup.screenWidth >> 1) -
      (posWidth >> 1), controlRow + row, posWidth, Config.fontHeight(1, false) };
    // Shows the one-based position, e.g. index 2 of 10 tracks as 3/10, aligned to the right edge
    // but never left of x = 25.
    if (playlist != null) {
      textBuffer.setLength(0); String index = textBuffer.append
        (playlistIndex + 1).append('/').append(playlist.length).toString();
      int idxWidth = Config.charsWidth(1, index.toCharArray(), false);
      Config.drawString(gr, 0, index, Config.max
        (Cleanup.screenWidth - 10 - idxWidth, 25),
        controlRow + row + row, Graphics.TOP | Graphics.LEFT, false);
      textBuffer.setLength(0);
    }
    Browser.instance.drawSoftKeys(gr, softKeyBarColor, softKeyTextColor, softKeyPadding);
  }
  
  /**
   * Media player: a spec shorter than four characters leaves the instance unset and starts no
   * thread; background is true for the on-screen player and false for an event sound from
   * startPlayback.
   */
  public MediaPlayerCanvas(String fileSpec, boolean background) {
    ended = false;
    if (fileSpec != null && fileSpec.length() >= 4) {
      mediaLocator = fileSpec;
      fileName = fileSpec.substring(fileSpec.lastIndexOf('/') + 1);
      useScreenSize = true;
      videoMode = FileUtils.isVideo(fileName);
      colorMode = false;
      imageMode = false;
      keyTestMode = false; player = null;
      // playing starts true only for background playback and is forced false after a -6 exit, so
      // paint returns to the browser instead of showing the overlay.
      playing = background;
      this.background = background;
      if (exitRequested) playing = false;
      softKeyBarColor = 61; softKeyTextColor = 62; softKeyPadding = 3;
      if (background) updateLayout();
      // A new playback clears a stop left behind by an earlier -7, so this run is not cancelled.
      stopRequested = false; // reset for new play.
      // Created before the thread starts, since paintPlayerOverlay writes into both of them.
      buttonRects = new Object[6]; textBuffer = new StringBuffer();
      Config.startThread(this);
    }
  }
  
  /**
   * View size, scroll step and the image centre in view coordinates, all set by updateLayout.
   */
  private int viewWidth, viewHeight, offsetX, offsetY;
  
  /**
   * True after handleAction scaled the image to fit the screen; the next -6 reloads the original.
   */
  private boolean imageFitted;
  
  private ResourceOpener imageSource;
  
  private int stepX, stepY;
  
  private Image image; // image shown by the viewer.
  
  private int imageWidth, halfWidth, imageHeight, halfHeight;
  
  /**
   * The half sizes are the scroll limits, because the image is drawn centred on offsetX and
   * offsetY.
   */
  private void updateImageSize() {
    if (image != null) {
      imageWidth = image.getWidth(); halfWidth = imageWidth >> 1;
      imageHeight = image.getHeight(); halfHeight = imageHeight >> 1;
    }
  }
  
  /**
   * Shows placeholder image 58 through the image-mode thread, waits at least one 50 ms slice and
   * longer while that thread reports loading, then decodes on the caller's thread. On failure
   * showError swaps in an image of message 549, otherwise image stays null.
   */
  public final Image loadImage(ResourceOpener source, boolean showError) {
    imageSource = source; image = ImageRes.images[58];
    Config.startThread(this);
    do {
      try { // wait until the placeholder has been shown.
        synchronized (lock) { lock.wait(50); }
      } catch (Exception e) {}
    } while (loading);
    image = decodeImage(source);
    if (image == null && showError) {
      String infoText = Config.getText(549);
      int infoWidth = Config.stringWidth(0, infoText, false), infoHeight =
        Config.fontHeight(0, false);
      // The error image is exactly as wide as the message and one text row high.
      image = Image.createImage(infoWidth, infoHeight); Graphics gr =
        image.getGraphics(); gr.setColor(Config.customColors ? Config.colors[76]
        : 0xffffff);
      gr.fillRect(0, 0, image.getWidth(), image.getHeight());
      gr.setColor(Config.customColors ? Config.colors[77] : 0);
      Config.drawMessage(gr, infoText);
    }
    updateImageSize(); repaint(); return image;
  }
  
  /**
   * offsetX is the image centre, kept so the image covers the view: with a 240-pixel view and a
   * 400-pixel image it stays between 40 and 200, so a step of 40 from 180 ends clamped at 200.
   */
  private void scrollHorizontal(int direction) {
    offsetX += direction; if (direction > 0) {
      if (offsetX - halfWidth > 0) offsetX = halfWidth;
    } else { if (offsetX + halfWidth < viewWidth)
      offsetX = viewWidth - halfWidth; }
  }
  
  /**
   * Same clamping as scrollHorizontal, on the vertical axis with halfHeight and viewHeight.
   */
  private void scrollVertical(int direction) {
    offsetY += direction; if (direction > 0) {
      if (offsetY - halfHeight > 0) offsetY = halfHeight;
    } else { if (offsetY + halfHeight < viewHeight)
      offsetY = viewHeight - halfHeight; }
  }

  /**
   * Image viewer keys after Browser.mapKey; scrolling acts only along an axis where the image is
   * larger than the view, and up or down with nothing to scroll return without a repaint.
   */
  private void handleAction(int actionCode) {
    switch (Browser.instance.mapKey(actionCode)) {
      // newSize ends as the height at which the image fits both screen sides, using ratios in
      // thousandths. On a 240×320 screen a 500×600 image gives 320 × 1000 / 1200 = 266, wider than
      // 240, so 240 × 1000 / 833 = 288; an 800×400 image gives 120.
      case -6: // toggle between fitted and original size.
        updateLayout();
        if (!imageFitted) {
          // An arithmetic or memory failure is caught, frees memory and leaves imageFitted false,
          // so the next press tries the fit again.
          try { long imageHeight = image.getHeight(),
            imageWidth = image.getWidth(); long newSize;
            if (imageHeight > imageWidth) {
              if ((newSize = getHeight()) * 1000 / (imageHeight * 1000 / imageWidth) > getWidth())
                newSize = getWidth() * 1000 / (imageWidth * 1000 / imageHeight);
            } else if ((newSize = getWidth() * 1000 / (imageWidth * 1000 / imageHeight)) > getHeight()) {
              newSize = getHeight();
            }
            image = Config.scaleImage(image, (int)
              newSize, true, false);
            imageFitted = true; updateImageSize(); break;
          } catch (Throwable e) { Config.freeMemory(); break; }
        }
        // Reached when already fitted: the original is decoded again from imageSource, without the
        // error image.
        imageFitted = false;
        loadImage(imageSource, false); break;
      // UP adds the step, moving the image down to show its top; DOWN subtracts it, and LEFT and
      // RIGHT do the same horizontally.
      case UP:
        if (viewHeight < imageHeight) { scrollVertical
          (stepY); break; } return;
      case LEFT:
        // Without horizontal scroll room, left and right move to the previous or next file
        // instead.
        if (viewWidth < imageWidth) { scrollHorizontal
          (stepX); break; }
        Config.fileBrowser().showPrevious(); return;
      case RIGHT:
        if (viewWidth < imageWidth) { scrollHorizontal
          (-stepX); break; }
        Config.fileBrowser().showNext(); return;
      case DOWN:
        if (viewHeight < imageHeight) { scrollVertical
          (-stepY); break; } return;
      case FIRE:
        offsetX = viewWidth >> 1; offsetY = viewHeight >> 1; break;
      default: // any other key closes the viewer.
        FileUtils.closeViewer();
        image = null; imageSource = null;
        Config.setDisplay(Browser.instance); break;
    }
    repaint();
  }
  
  private StringBuffer textBuffer;
  
  private boolean noKeyEvent;
  private boolean keyTestMode;
  private String lastEvent;
  private String lastLabel;
  private int lastKeyCode;
  private int lastGameAction;
  
  /**
   * Keys without a game action, or codes the platform rejects, map to themselves, so the key test
   * shows the raw code.
   */
  public final int getGameAction(int keyCode) {
    int action = 0;
    try { action = super.getGameAction(keyCode); }
    catch (IllegalArgumentException iae) { } if (action != 0) return action;
    return keyCode;
  }
  
  public final String getKeyName(int keyCode) {
    try { return super.getKeyName(keyCode); }
    catch (IllegalArgumentException iae) { } return "<unknown>";
  }
  
  /**
   * Stores the last key for the key test screen; noKeyEvent false makes paint show these lines.
   */
  private void recordKey(int keyCode) { noKeyEvent = false;
    lastKeyCode = keyCode; lastGameAction = getGameAction(keyCode);
    lastLabel = Browser.instance.keyLabel(keyCode);
  }

  /**
   * Colour picker for the given panel: both swatches start at color, and hexCode is wrapped to
   * width minus 6 for the text above them.
   */
  public MediaPlayerCanvas(int color, String hexCode,
    PanelLayout lay, int width) {
    initialColor = color; currentColor = color; panel = lay;
    colorMode = true; imageMode = false; videoMode = false; useScreenSize = false;
    keyTestMode = false; sliderRects = new Object[3];
    channelValues = new int[3]; updateChannelValues();
    rowHeight = Config.fontHeight(0, false);
    // charWidth becomes the widest hex digit plus 2, so each digit of the code gets a cell of the
    // same width.
    charWidth = 0; for (int p = 0; p < 16; p++) {
      charWidth = Config.max(PanelLayout.charWidth(0,
        "0123456789ABCDEF".charAt(p), false), charWidth); }
    charWidth += 2; textLines = Config.wrapText(hexCode, width - 6);
  }
  
  /**
   * selectedChannel indexes one of the six hex digits, 0 being the most significant.
   */
  private int initialColor, currentColor, selectedChannel;
  
  /**
   * Each channel is held as its 0 to 255 value times 100, e.g. 0x336699 gives 5100, 10200 and
   * 15300.
   */
  private int[] channelValues;
  
  private int activeSlider = -1; // slider being dragged.
  private Object[] sliderRects;
  
  private PanelLayout panel;

  public int rowHeight;
  
  public String[] textLines;
  
  private int charWidth;
  
  private void updateChannelValues() { // update position of slider
    channelValues[0] = ((currentColor >> 16) & 0xff) * 100; // red
    channelValues[1] = ((currentColor >> 8) & 0xff) * 100; // green
    channelValues[2] = (currentColor & 0xff) * 100; // blue
  }
  
  /**
   * Rewrites the link data to n=, its old n value, &c= and the colour in decimal, dropping any
   * other parameters; colours set by tapping carry 0xFF in the top byte and so appear negative.
   */
  private void syncColorUrl() { // store the chosen color in the link parameters.
    if (panel.link != null)
      panel.link.data = Config.concat("n=", Config.getParam
        (panel.link.data, "n"), "&c=", Integer.toString(currentColor));
  }
  
  /**
   * LEFT and RIGHT move the digit selection, UP and DOWN change the selected digit; any other key
   * changes nothing but still syncs the link and refreshes.
   */
  public final void adjustChannel(int keyAction) {
    if (keyAction != LEFT && keyAction != RIGHT) {
      if (keyAction == UP || keyAction == DOWN) { // change the selected hex digit.
        // For digit d, valueMask is 0x100000 >> 4d and channelMask is 0xF00000 >> 4d: digit 0
        // gives 0x100000 and 0xF00000, digit 5 gives 1 and 0xF.
        int shiftLevel = selectedChannel << 2; int valueMask = 1 << (5 * 4) >> shiftLevel;
        int channelMask = (15 << (5 * 4)) >> shiftLevel;
        // Only the selected digit changes and its carry or borrow is dropped: UP on digit 1 of
        // 0x3F6699 gives 0x406699, masked to 0, so the result is 0x306699; DOWN on digit 5 of 0
        // gives 0x00000F.
        currentColor = (currentColor & ~channelMask) |
        ((currentColor + (keyAction != UP ? -valueMask :
        valueMask)) & channelMask); }
    } else { // select another hex digit.
      // Adding 6 before the modulo keeps the index non-negative, so LEFT from digit 0 wraps to 5
      // and RIGHT from 5 wraps to 0.
      selectedChannel = (selectedChannel + (keyAction != LEFT ?
      1 : -1) + 6) % 6; }
    syncColorUrl(); Cleanup.refresh();
  }
  
  /**
   * Media instances measure the whole screen through Cleanup, other modes the canvas; a scroll
   * step is a sixth of the view, and the offsets return to the centre.
   */
  private void updateLayout() {
    viewWidth = this.useScreenSize ?
      Cleanup.screenWidth : getWidth();
    viewHeight = this.useScreenSize ?
      Cleanup.screenHeight : getHeight();
    stepX = viewWidth / 6; stepY = viewHeight / 6;
    offsetX = viewWidth >> 1; offsetY = viewHeight >> 1;
  }
  
  private boolean videoMode, useScreenSize, imageMode, colorMode;
  private boolean layoutDone;

  /**
   * Dispatches by mode: image keys go to handleAction, player keys control volume, pause, track
   * and exit, and the key test records the key; a player screen ignores every key while
   * exitRequested is set.
   */
  public final void keyPressed(int keyCode) {
    if ((!useScreenSize && !videoMode) || !exitRequested) {
      // mediaAction is the mapped and translated action the player uses; image mode passes the raw
      // keyCode, which handleAction maps itself.
      Config.onKeyActivity(); int mediaAction = Browser.instance.translateAction(Browser.instance.mapKey(keyCode));
      Browser.instance.lastKeyTime = -1;
      if (imageMode) { handleAction(keyCode); return; }
      // The player block runs when a player exists or the key is -6 or -7, so the exit keys still
      // work after playback has ended.
      if ((useScreenSize || videoMode) && (player != null || (mediaAction
        == -6 || mediaAction == -7))) { if (player != null &&
        (player.getState() == Player.STARTED || (player.getState() ==
        Player.PREFETCHED && paused) || (player.getState() ==
        Player.CLOSED && Config.closedMeansPlaying))) {
        // Volume moves in steps of 20 within 0 to 100: UP applies only from 80 or below, DOWN only
        // from 20 or above, and each change unmutes first.
        if (mediaAction == UP &&
          volumeControl != null) {
          volumeControl.setMute(false);
          if (volumeLevel <= 80) {
            volumeLevel += 20; volumeControl.setLevel(volumeLevel);
          }
        } else if (mediaAction == DOWN &&
          volumeControl != null) {
          volumeControl.setMute(false);
          if (volumeLevel >= 20) {
            volumeLevel -= 20; volumeControl.setLevel(volumeLevel);
          }
        } else if (mediaAction == FIRE ||
          mediaAction == -5) {
          togglePause();
        } else if (mediaAction == LEFT) {
          Config.fileBrowser().playPrevious();
        } else if (mediaAction == RIGHT) {
          Config.fileBrowser().playNext();
        }
        Cleanup.refresh();
      }
        // For audio, -6 leaves playback running behind the browser and sets exitRequested, while
        // -7 also stops the player and drops the playlist; for video both keys stop and drop the
        // playlist.
        if (mediaAction == -6 ||
          mediaAction == -7) { if (!videoMode) { Cleanup.playerVisible = false;
            if (Cleanup.needsRestore()) { Config.setDisplay(Browser.instance);
              Browser.instance.repaint(); }
            if (mediaAction == -7) { stopRequested = true; playlist = null;
              stopPlayer(); } Browser.instance.returnFromPlayer();
            playing = false; exitRequested = mediaAction == -6; Config.freeMemory();
            return;
          } else { stopRequested = true; playlist = null;
          stopPlayer(); if (Cleanup.needsRestore()) { Config.setDisplay
            (Browser.instance); Browser.instance.repaint(); return; } } }
      } else if (keyTestMode) { if (keyCode == '0') {
        // Key code '0' leaves the key test; any other key is recorded and shown.
        Config.setDisplay(Browser.instance); return; }
        lastEvent = "pressed";
        recordKey(keyCode);
        repaint();
      }
    }
  }
  
  /**
   * Static for all player instances: exitRequested is set by a -6 audio exit and cleared by -7,
   * and stopRequested is set by -7 or a video exit to cancel a pending run and auto-advance.
   */
  public static boolean exitRequested, stopRequested;
  
  /**
   * Outside the key test, a release matters only in touch mode with pointer support, where codes
   * 112 and 113 are passed on as -6.
   */
  public final void keyReleased(int keyCode) {
    if (keyTestMode) { lastEvent = "released";
      recordKey(keyCode); repaint(); return; }
    Browser.instance.lastKeyTime = -1;
    if (Cleanup.touchMode && hasPointerEvents() &&
      (keyCode == 112 || keyCode == 113)) {
      keyPressed(-6); }
  }
  
  public final void keyRepeated(int keyCode) {
    if (keyTestMode) {
      lastEvent = "repeated"; recordKey(keyCode); repaint(); }
  }
  
  /**
   * Last drag point, so each drag event scrolls only by the movement since the previous one.
   */
  private int dragStartX, dragStartY;
  
  private boolean pointerActive; // to avoid odd drag after entering view.
  
  /**
   * lastPointer holds the last press, currentPointer the latest press, drag or release point; the
   * key test shows both.
   */
  private int lastPointerX, lastPointerY, currentPointerX, currentPointerY;
  
  /**
   * Tapped soft-key commands become key presses; otherwise a tap goes to the key test, a colour
   * slider, the player's time label and volume bars, or the image viewer's drag and double tap,
   * checked in that order.
   */
  public final void pointerPressed(int mx, int my) {
    int x = useScreenSize ? Cleanup.mapPointerX( mx, my) : mx, y = useScreenSize ?
      Cleanup.mapPointerY( mx, my) : my; Object hit; if ((imageMode || useScreenSize)
        && (hit = Browser.instance.commandAt(x, y, null)) instanceof Command) {
      // soft key commands tapped on screen act as their keys.
      if (hit == Cleanup.commands[Cleanup.leftCommandIndex]) keyPressed(-6);
      else if (hit == Cleanup.commands[Cleanup.selectCommandIndex]) keyPressed(FIRE);
      else if (hit == Cleanup.commands[Cleanup.rightCommandIndex]) keyPressed(-7);
    } else { lastPointerX = x; lastPointerY = y;
      currentPointerX = x; currentPointerY = y;
      if (keyTestMode) { noKeyEvent = false; repaint(); } if (colorMode) {
      for (int i = 0; i < 3; i++) {
        if (Config.contains(x, y, (int[])sliderRects[i])) {
          // A slider is taken only when none is active or it is the active one, so a drag that
          // began on one bar cannot jump to another.
          if (activeSlider == -1 ||
            activeSlider == i) { // set position of slider.
            int sliderRect[] = (int[])sliderRects[i];
            // Position maps linearly to value × 100: a bar at x 10, 200 wide, tapped at x 110
            // gives 100 × 25500 / 200 = 12750, channel 127.
            activeSlider = i; channelValues[i] = (x -
              sliderRect[0]) * 255 * 100 / sliderRect[2];
            // Subtracting 16777216 sets the top byte to 0xFF, because the blue part is below
            // 0x1000000.
            currentColor = ((channelValues[0] / 100) << 16)
              | ((channelValues[1] / 100) << 8) | (channelValues[2] / 100) -
              16777216; syncColorUrl(); Cleanup.refresh();
          } break; // only one slider at a time.
        }
      } return; }
      // Player taps need all six slots filled by paintPlayerOverlay; volume bars respond only when
      // a VolumeControl exists.
      if (useScreenSize && buttonRects != null &&
        buttonRects.length == 6) { if (Config.contains(x, y,
        (int[])buttonRects[0])) { keyPressed(FIRE); return; } for (int i = 1;
        volumeControl != null && i <= 5; i++) {
        if (Config.contains(x, y, (int[])buttonRects[i])) {
          // Tapping bar n sets volume n × 20, except that tapping the first bar at volume 20 sets
          // 0, so the lowest bar toggles between 20 and 0.
          int rectMax = i * 20; if (volumeLevel == rectMax
            && rectMax == 20) { volumeLevel = 0;
            volumeControl.setLevel(volumeLevel);
            return; } volumeControl.setLevel(volumeLevel = i * 20); return;
        }
      } }
      if (imageMode || keyTestMode) {
        // A drag scrolls only after a press has set pointerActive, so drag events arriving without
        // a press do nothing.
        if (!pointerActive) { dragStartX = x; dragStartY = y;
          // The first tap arms a 300 ms DelayedAction aimed at this canvas; a second tap while
          // pressCount is 1 is a double tap, which closes the key test or the viewer and cancels
          // the timer.
          pointerActive = true; } if (pressCount++ == 0) {
          // start a timer to detect a double tap.
          Browser.instance.delayedAction = new DelayedAction
            (Browser.instance, 46, 0);
          Browser.instance.delayedAction.target = this;
          Browser.instance.timer.schedule
            (Browser.instance.delayedAction, 300);
        } else if (pressCount == 2) {
          if (keyTestMode) { Config.setDisplay(Browser.instance); }
          else handleAction(-7); // double tap closes the viewer.
          pressCount = 0; Browser.instance.cancelDelayedAction(); // stop schedule.
        }
      }
    }
  }

  /**
   * Ends any slider drag and image drag; only the key test repaints, to show the release point.
   */
  public final void pointerReleased(int mx, int my) {
    int x = useScreenSize ? Cleanup.mapPointerX( mx, my) : mx, y = useScreenSize ?
      Cleanup.mapPointerY( mx, my) : my; activeSlider = -1; pointerActive = false;
    currentPointerX = x; currentPointerY = y;
    if (keyTestMode) { repaint(); }
  }
  
  /**
   * Colour mode keeps moving the active slider by reusing pointerPressed, which maps no
   * coordinates again since colour mode has useScreenSize false; image drags move the image along
   * with the pointer.
   */
  public final void pointerDragged(int mx, int my) {
    int x = useScreenSize ? Cleanup.mapPointerX( mx, my) : mx, y = useScreenSize ?
      Cleanup.mapPointerY( mx, my) : my; currentPointerX = x;
    currentPointerY = y; if (keyTestMode) { repaint(); return; }
    if (colorMode) { if (activeSlider != -1) { pointerPressed(x, y); }
    return; } if (pointerActive) { if (dragStartX > x &&
      viewWidth < imageWidth) { scrollHorizontal(-(dragStartX - x)); }
      else if (x > dragStartX && viewWidth < imageWidth)
      { scrollHorizontal(x - dragStartX); } if (dragStartY > y &&
      viewHeight < imageHeight) { scrollVertical(-(dragStartY - y)); }
      else if (y > dragStartY && viewHeight < imageHeight)
      { scrollVertical(y - dragStartY); } dragStartX = x; dragStartY = y; repaint();
    }
  }

  /**
   * Paints by mode and swallows every Throwable, so a paint error never reaches the platform.
   */
  public final void paint(Graphics g) {
    // The viewer's deferred full-screen switch happens here; the end of this paint clears the
    // flag, lays out for the new canvas size and repaints.
    if (fullScreen && (imageMode || videoMode)) setFullScreenMode(true);
    // The viewer lays out on its first paint, when the canvas size is known; after that only keys
    // and drags move the offsets.
    try { if (imageMode) { if (!layoutDone) { updateLayout();
      layoutDone = true; } if (image != null) {
      g.setColor(Config.customColors ? Config.colors[76] : 0xeeeeee);
      g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      g.drawImage(image, offsetX, offsetY, Graphics.HCENTER | Graphics.VCENTER);
      g.setColor(Config.contrastColor(g.getColor()));
      // With labelsRight, label 174 sits at the top right, left of the scrollbar, otherwise at the
      // top left; the + mark means the image is not fitted.
      if (Config.labelsRight) { // label at the right edge.
        int numShift = Config.stringWidth(0, Config.getText(174), false) + 4; int numX = viewWidth - numShift - Config.scrollbarWidth();
        Config.drawString(g, 0, Config.getText(174), numX + 2, Config.fontHeight(0, false) >> 1, Graphics.TOP | Graphics.LEFT, false);
      } else {
        Config.drawString(g, 0, Config.getText(174), 2, 0, Graphics.TOP | Graphics.LEFT);
      } if (!imageFitted) {
        Config.drawString(g, 0, "+", getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
      }
      Config.drawString(g, 0, Config.getText(4), getWidth() - 2,
        0, Graphics.TOP | Graphics.RIGHT);
    } } else if (useScreenSize && !videoMode) { if (playing) {
      // While audio plays, refresh redraws the overlay; once it stops, paint hides the overlay and
      // returns to the browser.
      Cleanup.refresh();
    } else { Cleanup.playerVisible = false; Config.freeMemory();
      Config.setDisplay(Browser.instance); } }
      else if (videoMode) { if (playing) { if ((repaintBackground)) {
    g.setColor(Config.customColors ? Config.colors[76] : 0xeeeeee);
    g.fillRect(0, 0, viewWidth, viewHeight);
  } playing = false;
  } } else if (keyTestMode) { g.setColor(Config.customColors ? Config.colors[76] : 0xeeeeee); g.fillRect(0, 0, getWidth(), getHeight());
      // Shows the prompt, then after the first event the code, label, game action, event type and
      // pointer points as last press ; current.
      g.setColor(Config.customColors ? Config.colors[77] : 0); int fontHeight = Config.fontHeight(0, false); Config.drawString(g, 0, Config.concat("Press any key ", hasPointerEvents() ?
        "or tap on screen" : "", "..."), 5, 5, Graphics.TOP | Graphics.LEFT, false); int lastY = 5 + (fontHeight + 5);
        if (!noKeyEvent) { Config.drawString(g, 0, Config.concat("Keycode: ",
          String.valueOf(lastKeyCode)), 5, lastY, Graphics.TOP | Graphics.LEFT, false); lastY += fontHeight;
          Config.drawString(g, 0, Config.concat("Label: ",
            lastLabel), 5, lastY, Graphics.TOP | Graphics.LEFT, false); lastY += fontHeight;
          Config.drawString(g, 0, Config.concat("Action: ",
            String.valueOf(lastGameAction)), 5, lastY, Graphics.TOP | Graphics.LEFT, false); lastY += fontHeight + 5;
          Config.drawString(g, 0, Config.concat("Event: ", lastEvent), 5, lastY,
        Graphics.TOP | Graphics.LEFT, false); lastY += fontHeight + 10; if (hasPointerEvents()) { Config.drawString(g, 0,
        Config.concat(String.valueOf(lastPointerX), ";", String.valueOf(lastPointerY),
        " : ", String.valueOf(currentPointerX), ";", String.valueOf(currentPointerY)),
        5, lastY, Graphics.TOP | Graphics.LEFT, false); } else { Config.drawString(g, 0,
        "-no pointer events...", 5, lastY, Graphics.TOP | Graphics.LEFT, false); }
        } Config.drawString(g, 0, Config.concat("Press 0 ",
        hasPointerEvents() ? "or double tap " : "", "to quit."), 5,
        lastY + fontHeight + 5, Graphics.TOP | Graphics.LEFT, false); }
      if (fullScreen) { fullScreen = false; updateLayout();
        repaint(); }
    } catch (Throwable e) {}
  }

  /**
   * Lays out from the panel top: text lines, old and new swatches side by side, three sliders,
   * then the hex code with the selected digit marked.
   */
  public final void paintColorPicker(Graphics g) {
    int height = rowHeight * 3, width = panel.width / 2 - 8;
    int shiftX = panel.x + 2;
    int lastY = panel.y + 2;
    g.setColor(Config.colors[47]);
    if (textLines.length == 1) { shiftX = // if only one line, center it.
      (panel.width >> 1) + shiftX - (Config.stringWidth
      (0, textLines[0], false) >> 1) - 2; }
    for (int l = 0; l < textLines.length; l++) {
      Config.drawString(g, 0, textLines[l], shiftX + 2,
        lastY, Graphics.TOP | Graphics.LEFT, false); lastY += rowHeight;
    }
    int left = panel.x + 2;
    int shiftY = lastY + (rowHeight >> 1);
    // Initial colour on the left, current colour on the right, each half the panel minus 8 pixels
    // wide and three rows high.
    drawSwatch(g, initialColor, left + 2, shiftY, width, height);
    drawSwatch(g, currentColor, left + panel.width - 6 - width, shiftY, width, height);
    shiftY += height + rowHeight; lastY = shiftY;
      // Slider values are rebuilt from currentColor on every paint, so digit edits show in the
      // bars and tapped values round down to whole steps.
      updateChannelValues(); int barWidth = panel.width - 8 - charWidth;
      int barHeight = rowHeight - 2; lastY = drawChannelSlider(g, 0,
      left, lastY, barWidth, barHeight); lastY = drawChannelSlider
      (g, 1, left, lastY, barWidth, barHeight); lastY = drawChannelSlider
      (g, 2, left, lastY, barWidth, barHeight); String codeHex =
      Config.toHex(currentColor); shiftX = panel.x + panel.width -
      6 * charWidth >> 1; for (int c = 0; c < codeHex.length(); c++) { int channel =
      (c >= 2 ? (c >= 4 ? 0xff : 0xff00) : 0xff0000); g.setColor(channel);
      // Digits 0 and 1 are drawn red, 2 and 3 green, 4 and 5 blue, matching the channel each
      // encodes.
      Config.drawString(g, 0, codeHex.substring(c, c + 1), shiftX + c * charWidth,
        lastY + 4, Graphics.TOP | Graphics.LEFT, false); if (c == selectedChannel) {
        g.setColor(channel); g.fillRect(shiftX + c * charWidth, lastY + 1, charWidth -
        2, 2); g.fillRect(shiftX + c * charWidth, lastY + rowHeight + (rowHeight >> 1),
        charWidth - 2, 2); }
    }
  }
  
  /**
   * Outer frame in colour 47, a 1-pixel inner border in colour 48, the colour inset 3 pixels, and
   * its hex code in a contrasting colour.
   */
  private static void drawSwatch(Graphics g, int color, int x, int y,
    int width, int height) { g.setColor(Config.colors[47]);
    g.fillRect(x, y, width, height); g.setColor(Config.colors[48]);
    g.fillRect(x + 1, y + 1, width - 2, height - 2);
    g.setColor(color); g.fillRect(x + 3, y + 3, width - 6, height - 6);
    // color code in a contrasting color.
    g.setColor(Config.contrastColor(color)); String text =
    Config.toHex(color);
    int textWidth = Config.stringWidth(0, text, false);
    // The x is the box centre when the text is narrower: width 100 and text 40 give 30 + 20 = 50.
    Config.drawString(g, 0, text, x + (Config.abs
      (width - textWidth) >> 1) + (textWidth >>
      1), y + ((height >> 1) - (Config.fontHeight
      (0, false) >> 1)), Graphics.TOP | Graphics.HCENTER,
      false);
  }
  
  /**
   * Draws the channel letter in its pure colour, the filled bar, frame and shadow, stores the bar
   * bounds for pointerPressed, and returns the y of the next slider, one and a half rows lower.
   */
  private int drawChannelSlider(Graphics g, int channel, int x, int y,
    int width, int height) { int channelLeft = channel * 8;
    // Fill length is value / 255 × (width − 1) / 100: 12700 on a 200-wide bar gives 49 × 199 / 100
    // = 97 pixels.
    g.setColor(0xff0000 >> channelLeft); Config.drawString(g, 0, "RGB".substring(channel,
      channel + 1), x, y, Graphics.TOP | Graphics.LEFT, false); g.fillRect(x + charWidth + 1,
      y, (channelValues[channel] / 255) * (width - 1) / 100, height);
    g.setColor(Config.colors[47]); g.drawRect(x + charWidth, y, width, height);
    g.setColor(Config.colors[48]); g.drawLine(x + charWidth + 1, y + height + 1,
      x + charWidth + width + 1, y + height + 1); g.drawLine(x +
      charWidth + width + 1, y + height + 1, x + charWidth + width + 1,
      y + 1); sliderRects[channel] = new int[] { x + charWidth, y, width, height };
    return y + rowHeight + (rowHeight >> 1);
  }
  
  /**
   * Only the video form's Back command reaches here; it is handled as key code -6.
   */
  public final void commandAction(Command c, Displayable d) {
    if (videoMode) { keyPressed(-6); } // back command of the video form.
  }
  
  /**
   * Tries in turn: stream from the file, bytes through Config.createImage, Config.decodeRawImage,
   * Image.createImage by name, FrameDecoder at falling scales, then Config.decodeScaledImage;
   * every attempt but the last is guarded, so its failure just moves on.
   */
  public static Image decodeImage(ResourceOpener source) {
    Image formatResult = null;
    InputStream dataIn = null; Connection conn = null;
    try { conn = source.open(Config.concat
      ("file:///", source.getPath()), 1);
      formatResult = Image.createImage(dataIn =
        source.openInputStream(conn));
    } catch (Throwable e) {}
    // The stream is closed but the connection kept for the byte read below; touch mode skips that
    // read, leaving rawBytes null, so every byte-based step fails or is skipped.
    Config.close(dataIn); byte[] rawBytes = null;
    if (formatResult == null && !Cleanup.touchMode) { try { formatResult =
      Config.createImage(rawBytes = source.readAll(conn), 0,
      rawBytes.length); } catch (Throwable e) {} }
    Config.close(conn); if (formatResult == null) {
      try { formatResult = Config.decodeRawImage
        (rawBytes, rawBytes.length); } catch (Throwable e) {} }
    if (formatResult == null) { try {
        formatResult = Image.createImage(Config.concat
          ("file:///", source.getPath()));
      } catch (Throwable e) {} }
    // frameSize is the top 16 bits of a first decode pass; t grows until an image is made or
    // frameSize >> t is no wider than the screen, so 1000 on a 240-wide screen tries t = 0, 1 and
    // 2.
    if (formatResult == null && rawBytes != null) {
      // decode at increasing scale steps while the image is wider than the screen.
      try { int t = 0; FrameDecoder frameDec; int frameSize;
        do { frameSize = (frameDec = new FrameDecoder()).decode
          (rawBytes, 0, rawBytes.length, 0, true) >> 16; try {
            frameDec.decode(rawBytes, 0, rawBytes.length, t, false);
            formatResult = Config.createRgbImage(frameDec.pixels, frameDec.width,
              frameDec.height, false);
          } catch (Throwable e) {} t++;
        } while (formatResult == null && frameSize >> t > Browser.instance.getWidth()); } catch
        (Throwable e) {} }
    // This final attempt is not guarded, so an exception from Config.decodeScaledImage passes to
    // the caller.
    if (formatResult == null && rawBytes != null) { formatResult =
      Config.decodeScaledImage(rawBytes, 0, rawBytes.length, 256, null); }
    return formatResult;
  }

}
