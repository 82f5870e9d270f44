/*
 * Holds the per-session inputs for a verification flow: a config, a customer identifier, a
 * document id, token and transaction ids, a map of extra string pairs, a mode string, a navigation
 * graph resource id and a version string. config, documentId and identifier have no starting
 * value, so their getters throw until their setters have run; the other fields read back as null
 * or 0 until set. The factory from Companion.getFactory() builds a new instance on each create
 * call.
 */
package in.torvenor.sdk.gateway.viewmodel;

import androidx.annotation.Keep;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import in.torvenor.sdk.gateway.model.TorvenorConfig;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@Keep
public class TorvenorViewModel extends ViewModel {
    public static final Companion Companion = new Companion(null);

    /**
     * Intrinsics.throwUninitializedPropertyAccessException throws, so reading config before
     * setConfig fails at once instead of handing out null.
     */
    public final TorvenorConfig getConfig() {
        TorvenorConfig torvenorConfig = this.config;
        if (torvenorConfig == null) {
            Intrinsics.throwUninitializedPropertyAccessException("config");
        }
        return torvenorConfig;
    }

    /**
     * Follows the same fail-fast rule as getConfig, keyed on setIdentifier having run.
     */
    public final String getIdentifier() {
        String identifier = this.identifier;
        if (identifier == null) {
            Intrinsics.throwUninitializedPropertyAccessException("identifier");
        }
        return identifier;
    }

    /**
     * Follows the same fail-fast rule as getConfig, keyed on setDocumentId having run.
     */
    public final String getDocumentId() {
        String documentId = this.documentId;
        if (documentId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("documentId");
        }
        return documentId;
    }

    /**
     * Unlike the three checked getters, this one returns null when nothing was set.
     */
    public final HashMap<String, String> getAdditionalData() {
        return this.additionalData;
    }

    /**
     * checkNotNullParameter throws on null, so once identifier is set it can never go back to
     * null.
     */
    public final void setIdentifier(String identifier) {
        Intrinsics.checkNotNullParameter(identifier, "<set-?>");
        this.identifier = identifier;
    }

    public final void setDocumentId(String documentId) {
        Intrinsics.checkNotNullParameter(documentId, "<set-?>");
        this.documentId = documentId;
    }

    /**
     * Accepts null and stores the map by reference, so later changes the caller makes to the map
     * show through getAdditionalData.
     */
    public final void setAdditionalData(HashMap<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    public final void setConfig(TorvenorConfig torvenorConfig) {
        Intrinsics.checkNotNullParameter(torvenorConfig, "<set-?>");
        this.config = torvenorConfig;
    }

    public final String getAarVersion() {
        return this.aarVersion;
    }

    public final void setAarVersion(String aarVersion) {
        Intrinsics.checkNotNullParameter(aarVersion, "<set-?>");
        this.aarVersion = aarVersion;
    }

    public final String getMode() {
        return this.mode;
    }

    public final void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Returns 0 until set, and 0 is never a valid Android resource id.
     */
    public final int getNavigationGraph() {
        return this.navigationGraph;
    }

    public final void setNavigationGraph(int navigationGraph) {
        this.navigationGraph = navigationGraph;
    }

    public final String getTokenId() {
        return this.tokenId;
    }

    public final void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public final String getTxnId() {
        return this.txnId;
    }

    public final void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    @Keep
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Returns the same factory object on every call.
         */
        public final ViewModelProvider.Factory getFactory() {
            return TorvenorViewModel.Factory;
        }
    }

    /**
     * Always builds a new TorvenorViewModel whatever modelClass asks for. The unchecked cast only
     * holds when this factory is used for this class.
     */
    private static final ViewModelProvider.Factory Factory = new ViewModelProvider.Factory() {
        @Override // androidx.lifecycle.ViewModelProvider.Factory
        public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
            Intrinsics.checkNotNullParameter(modelClass, "modelClass");
            Intrinsics.checkNotNullParameter(extras, "extras");
            return (T) new TorvenorViewModel();
        }
    };
    private HashMap<String, String> additionalData;
    private String mode;
    private int navigationGraph;
    private String tokenId;
    private String txnId;
    /**
     * Same literal that TorvenorOkycSession sends as the "aar_version" extra. Keep the two in step.
     */
    private String aarVersion = "4.0.1";

    /**
     * Public, so code can also assign or read it directly, which skips the null checks in
     * getConfig and setConfig.
     */
    public TorvenorConfig config;

    public String documentId;

    public String identifier;

}
