// Stand-in (see UCrop): the crop screen's gesture flags.
package com.yalantis.ucrop;

public class UCropFragment {
    public static final int NONE = 0;
    public static final int SCALE = 1;
    public static final int ROTATE = 2;
    public static final int ALL = 3;
}
