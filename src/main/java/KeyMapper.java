public final class KeyMapper {
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    public static int mapKey(int keyCode) {

        // While a message is pending or shown, only the -6 soft key is passed on.
        boolean modal = GameCanvas.showMessage || GameCanvas.messageShown;
        if (modal) {
            switch (keyCode) {
                case -6:
                    return 10;
                default:
                    return -1;
            }
        }

        // During play (screen -5) of a stage, raw codes above 47 are passed through unmapped.
        if (GameCanvas.state == -5 && GameHud.stage > 0 && keyCode > 47) {
            return keyCode;
        }

        switch (keyCode) {
            case -7:                return 3;
            case -6:                return 10;
            case -5:
                // The -5 key acts like the -6 soft key unless the game screen (-5) is shown or a
                // message is pending or shown.
                if (GameCanvas.state != -5 && !GameCanvas.showMessage && !GameCanvas.messageShown) {
                    return 10;
                }
                return 5;
            case -4: case 54:       return 6;
            case -3: case 52:       return 4;
            case -2: case 56:       return 8;
            case -1: case 50:       return 2;
            case 53:                return 5;
            default: return keyCode;
        }
    }

    public static int toSlot(int keyCode) {

        // Codes 1 and 3 use slot 0; every other code, including unmapped ones, uses slot 1.
        return (keyCode == 1 || keyCode == 3) ? 0 : 1;
    }

}
