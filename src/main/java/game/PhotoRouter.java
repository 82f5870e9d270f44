package game;

public class PhotoRouter {

    /**
     * Route a photo operation to the appropriate Photo method.
     * Handles avatar capture/select and image capture operations.
     */
    public static void applyPhotoOption(final int callback, final int operation) {
        // The callback ID is stored before the switch, so it is replaced even for operations that
        // do nothing.
        Photo.setCallbackId(callback);
        // Operations 2 and 6 capture at 680×440 and 5 selects at 680×440. Operations 3 and 4
        // capture or select at 100×100. Any other value does nothing.
        switch (operation) {
            case 2:
                Photo.startImageCapture(680, 440);
                return;
            case 3:
                Photo.startAvatarCapture(100, 100, true);
                return;
            case 4:
                Photo.startAvatarSelect(100, 100, true);
                return;
            case 5:
                Photo.startAvatarSelect(680, 440, false);
                return;
            case 6:
                Photo.startAvatarCapture(680, 440, false);
                return;
            default:
                return;
        }
    }
}
