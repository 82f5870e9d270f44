/*
 * Keeps a mask of what changed since the last pass. setViewModel, field-change callbacks and
 * invalidateAll set bits and request a rebind; executeBindings takes and clears the mask under the
 * lock, then pushes only the affected values to the views. All six observables are registered
 * again on every pass, so swapping the view model moves the listeners to the new one's fields.
 */
package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import in.torvenor.sdk.gateway.binding.WebviewBindingKt;
import in.torvenor.sdk.gateway.viewmodel.WebViewModel;

/**
 * Runs the layout's bindings: url and jsInterfaces to loadUrl, the two clients to the web view,
 * loading and loadingMessage to the loading text. Each observable has its dirty bit (its local
 * field id), so a change to one re-runs only the bindings that read it.
 */
public class WebviewDataBinding extends WebviewBinding {
    /**
     * Bits 1 to 32 equal 1 << local field id (0 to 5), in the order of the updateRegistration
     * calls; 64 marks a new view model, and 127 sets all seven.
     */
    private static final long URL = 1, JS_INTERFACES = 2, VIEW_CLIENT = 4, CHROME_CLIENT = 8, LOADING = 16, LOADING_MESSAGE = 32, VIEW_MODEL = 64;
    private long mDirtyFlags;

    public WebviewDataBinding(DataBindingComponent component, View root) {
        // Six local fields, one slot for each observable the view model exposes.
        super(component, root, 6);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setViewModel(WebViewModel viewModel) {
        mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= VIEW_MODEL;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any WebViewModel is taken whatever variableId is; any other value is refused with false.
        if (!(variable instanceof WebViewModel)) {
            return false;
        }
        setViewModel((WebViewModel) variable);
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            // localFieldId is the registration slot, so a change in slot 4 (loading) sets bit 16.
            mDirtyFlags |= 1L << localFieldId;
        }
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 127;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        WebViewModel viewModel = mViewModel;
        // With no view model the cleared flags are dropped; a later setViewModel sets bit 64,
        // which reruns every binding.
        if (viewModel == null) {
            return;
        }
        updateRegistration(0, viewModel.getUrl());
        updateRegistration(1, viewModel.getJsInterfaces());
        updateRegistration(2, viewModel.getWebViewClient());
        updateRegistration(3, viewModel.getWebChromeClient());
        updateRegistration(4, viewModel.getLoading());
        updateRegistration(5, viewModel.getLoadingMessage());
        // A null client is skipped, so the web view keeps the client it already had.
        if ((dirtyFlags & (VIEW_MODEL | VIEW_CLIENT)) != 0 && viewModel.getWebViewClient().get() != null) {
            WebviewBindingKt.setWebViewClient(webView, viewModel.getWebViewClient().get());
        }
        if ((dirtyFlags & (VIEW_MODEL | CHROME_CLIENT)) != 0 && viewModel.getWebChromeClient().get() != null) {
            WebviewBindingKt.setWebChromeClient(webView, viewModel.getWebChromeClient().get());
        }
        if ((dirtyFlags & (VIEW_MODEL | URL | JS_INTERFACES)) != 0) {
            // A change to either the url or the interfaces calls loadUrl with the current url.
            WebviewBindingKt.loadUrl(webView, viewModel.getUrl().get(), viewModel.getJsInterfaces());
        }
        if ((dirtyFlags & (VIEW_MODEL | LOADING)) != 0) {
            loadingMessage.setVisibility(viewModel.getLoading().get() ? View.VISIBLE : View.GONE);
        }
        if ((dirtyFlags & (VIEW_MODEL | LOADING_MESSAGE)) != 0) {
            loadingMessage.setText(viewModel.getLoadingMessage().get());
        }
    }
}
