/** The sounds that the soft keys make, and their volume. */
public final class MediaState {
    static MediaPlayerCanvas currentSound;
    static int soundType = 2;         // 1 tone, 2 tone sequence, 4 file
    static int volume = 60;
    static String primaryTone = "76,150", secondaryTone = "69,150";
    static String primarySequence = "72,8,76,8", secondarySequence = "76,8,72,8";
    static String primaryFile = "sounds/left.wav", secondaryFile = "sounds/right.wav";
}
