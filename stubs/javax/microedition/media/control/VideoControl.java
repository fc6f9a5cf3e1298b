/*
 * Stand-in: the JSR-135 VideoControl interface, which MicroEmulator lacks. Only the constants and
 * methods that MediaPlayerCanvas calls. No player of the stand-in sound device offers it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control directly, unlike JSR-135, where VideoControl extends GUIControl.
 */
public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;
}
