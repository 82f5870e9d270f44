/*
 * Serializable pair of theme colours, each held both as an int and as a hex string. The int and
 * string forms are separate fields, and nothing here keeps them in step. The hex setters reject
 * null, so the hex getters never return null.
 */
package in.torvenor.sdk.gateway.model;

import androidx.annotation.Keep;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

@Keep
public final class TorvenorTheme implements Serializable {
    /**
     * The int colours stay at Java's default of 0 until set. No setter checks the range or format
     * of any colour, int or hex.
     */
    private int primaryColor;
    private String primaryColorHex;
    private int secondaryColor;
    private String secondaryColorHex;

    /**
     * Create instance for TorvenorTheme with empty hex colour codes
     */
    public TorvenorTheme() {
        this.primaryColorHex = "";
        this.secondaryColorHex = "";
    }

    public final int getPrimaryColor() {
        return primaryColor;
    }

    public final String getPrimaryColorHex() {
        return primaryColorHex;
    }

    public final int getSecondaryColor() {
        return secondaryColor;
    }

    public final String getSecondaryColorHex() {
        return secondaryColorHex;
    }

    public final void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public final void setPrimaryColorHex(String primaryColorHex) {
        // A null argument throws and the previous string is kept. The secondary hex setter behaves
        // the same way.
        Intrinsics.checkNotNullParameter(primaryColorHex, "<set-?>");
        this.primaryColorHex = primaryColorHex;
    }

    public final void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public final void setSecondaryColorHex(String secondaryColorHex) {
        Intrinsics.checkNotNullParameter(secondaryColorHex, "<set-?>");
        this.secondaryColorHex = secondaryColorHex;
    }
}
