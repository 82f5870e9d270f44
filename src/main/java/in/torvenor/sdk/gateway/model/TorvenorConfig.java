/*
 * Serializable settings holder for the SDK: environment, service mode, KYC mode, an optional logo
 * string and an optional theme. The constructor gives the three enum settings defaults, and their
 * setters reject null. Logo and theme start as null and can be set back to null.
 */
package in.torvenor.sdk.gateway.model;

import androidx.annotation.Keep;

import in.torvenor.sdk.gateway.enums.TorvenorEnvironment;
import in.torvenor.sdk.gateway.enums.TorvenorServiceMode;
import in.torvenor.sdk.gateway.enums.KycMode;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * TorvenorTheme is also Serializable, so a config that holds a theme serializes as a whole.
 */
@Keep
public final class TorvenorConfig implements Serializable {
    private TorvenorEnvironment environment;
    private String logo;
    private TorvenorServiceMode serviceMode;
    private TorvenorTheme theme;
    private KycMode kycMode;

    /**
     * Create a TorvenorConfig instance stating serviceMode as OTP, environment as Production
     */
    public TorvenorConfig() {
        this.environment = TorvenorEnvironment.PRODUCTION;
        this.serviceMode = TorvenorServiceMode.OTP;
        // The KYC mode also gets a default, WORKFLOW, so none of the three enum getters returns
        // null on a new instance.
        this.kycMode = KycMode.WORKFLOW;
    }

    public final TorvenorEnvironment getEnvironment() {
        return environment;
    }

    public final KycMode getKycMode() {
        return kycMode;
    }

    public final String getLogo() {
        return logo;
    }

    public final TorvenorServiceMode getServiceMode() {
        return serviceMode;
    }

    public final TorvenorTheme getTheme() {
        return theme;
    }

    public final void setEnvironment(TorvenorEnvironment environment) {
        // A null argument throws before the field changes. The same applies to the KYC mode and
        // service mode setters.
        Intrinsics.checkNotNullParameter(environment, "<set-?>");
        this.environment = environment;
    }

    public final void setKycMode(KycMode kycMode) {
        Intrinsics.checkNotNullParameter(kycMode, "<set-?>");
        this.kycMode = kycMode;
    }

    /**
     * The logo and theme setters have no null check, so either one can be cleared back to null.
     */
    public final void setLogo(String logo) {
        this.logo = logo;
    }

    public final void setServiceMode(TorvenorServiceMode serviceMode) {
        Intrinsics.checkNotNullParameter(serviceMode, "<set-?>");
        this.serviceMode = serviceMode;
    }

    public final void setTheme(TorvenorTheme theme) {
        this.theme = theme;
    }
}
