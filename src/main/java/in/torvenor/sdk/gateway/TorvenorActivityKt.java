package in.torvenor.sdk.gateway;

import android.util.Base64;

import androidx.annotation.Keep;

import kotlin.text.Charsets;

import kotlin.jvm.internal.Intrinsics;

public final class TorvenorActivityKt {
    /**
     * Keep stops code shrinking from removing or renaming this constant.
     */
    @Keep
    public static final String TORVENOR_RESULT = "torvenor_result";

    private static final String primaryKey;
    private static final String secondaryKey;

    static {
        // Both values are Base64-decoded once, at class load, and the getters return the same
        // strings every time.
        byte[] bytes = Base64.decode("MTo1MTM5OTczNDI0ODc6YW5kcm9pZDphMjBhMjk3YTk3MDFmYzlhMDMxOTUy", Base64.DEFAULT);
        Intrinsics.checkNotNullExpressionValue(bytes, "decode(\"MTo1MTM5OTczNDI0\u2026DMxOTUy\", Base64.DEFAULT)");
        primaryKey = new String(bytes, Charsets.UTF_8);

        byte[] bytes1 = Base64.decode("QUl6YVN5REh1Q1lHTkp2bzRBOE1CUVI3aW9SY1c4ekwyUTJxcHl3", Base64.DEFAULT);
        Intrinsics.checkNotNullExpressionValue(bytes1, "decode(\"QUl6YVN5REh1Q1lH\u2026TJxcHl3\", Base64.DEFAULT)");
        secondaryKey = new String(bytes1, Charsets.UTF_8);
    }

    public static final String getSecondaryKey() {
        return secondaryKey;
    }

    public static final String getPrimaryKey() {
        return primaryKey;
    }
}
