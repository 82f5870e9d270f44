/*
 * Holds the result key name, plus two strings that are decoded from Base64 into UTF-8 once, when
 * the class loads. The getters only return those decoded strings, and nothing here changes them
 * after class initialization.
 */
package in.torvenor.sdk.gateway;

import android.util.Base64;

import androidx.annotation.Keep;

import kotlin.text.Charsets;

import kotlin.jvm.internal.Intrinsics;

public final class TorvenorActivityKt {
    @Keep
    public static final String TORVENOR_RESULT = "torvenor_result";

    private static final String primaryKey;
    private static final String secondaryKey;

    static {
        byte[] primaryBytes = Base64.decode("MTo1MTM5OTczNDI0ODc6YW5kcm9pZDphMjBhMjk3YTk3MDFmYzlhMDMxOTUy", Base64.DEFAULT);
        // Base64.decode throws on malformed input, so a bad constant fails during class
        // initialization. This Kotlin check then throws if decode returned null.
        Intrinsics.checkNotNullExpressionValue(primaryBytes, "decode(\"MTo1MTM5OTczNDI0\u2026DMxOTUy\", Base64.DEFAULT)");
        primaryKey = new String(primaryBytes, Charsets.UTF_8);

        byte[] secondaryBytes = Base64.decode("QUl6YVN5REh1Q1lHTkp2bzRBOE1CUVI3aW9SY1c4ekwyUTJxcHl3", Base64.DEFAULT);
        Intrinsics.checkNotNullExpressionValue(secondaryBytes, "decode(\"QUl6YVN5REh1Q1lH\u2026TJxcHl3\", Base64.DEFAULT)");
        secondaryKey = new String(secondaryBytes, Charsets.UTF_8);
    }

    public static final String getSecondaryKey() {
        return secondaryKey;
    }

    public static final String getPrimaryKey() {
        return primaryKey;
    }
}
