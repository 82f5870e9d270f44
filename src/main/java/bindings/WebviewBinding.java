/*
 * A base binding that looks up the webview layout's three views once in its constructor and keeps
 * the view model that the concrete subclass stores and rebinds from.
 */
package bindings;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import in.torvenor.sdk.gateway.DataBinderMapperImpl;
import in.torvenor.sdk.gateway.viewmodel.WebViewModel;

import resources.R;

/**
 * Binding of the data-binding layout webview (variable viewModel). bind goes through the
 * gateway's DataBinderMapperImpl, which makes a WebviewDataBinding.
 */
public abstract class WebviewBinding extends ViewDataBinding {
    public final RelativeLayout container;
    public final TextView loadingMessage;
    public final WebView webView;
    protected WebViewModel mViewModel;

    protected WebviewBinding(DataBindingComponent component, View root, int localFieldCount) {
        super(component, root, localFieldCount);
        // findViewById returns null for an id the inflated layout lacks, so these fields can be
        // null.
        this.container = root.findViewById(R.id.container);
        this.loadingMessage = root.findViewById(R.id.loading_message);
        this.webView = root.findViewById(R.id.web_view);
    }

    public abstract void setViewModel(WebViewModel viewModel);

    public WebViewModel getViewModel() {
        return mViewModel;
    }

    public static WebviewBinding bind(View view) {
        // The null component fits the empty DataBindingComponent; the cast requires the mapper to
        // return a WebviewBinding for this layout id.
        return (WebviewBinding) new DataBinderMapperImpl().getDataBinder(null, view, R.layout.webview);
    }
}
