/*
 * Shows a loading screen. onCreateView inflates the view binding and stores it, and onViewCreated
 * then fills that binding in. It hides the top-bar back view, loads the client logo, spins the
 * progress image and shows the message passed under the "loading_message" argument. Branding is
 * shown or hidden by a view model taken from the hosting activity.
 */
package app.loading;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;

import app.views.LoadingFragmentBinding;
import app.brivebex.LoadingViewModel;

import image.ImageLoader;

import kotlin.Lazy;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import utils.ViewUtils;

public final class LoadingFragment extends Fragment {
    public static final Companion Companion = new Companion(null);
    /**
     * Null until onCreateView assigns it, so any view access must come after that callback.
     */
    private LoadingFragmentBinding binding;
    // View model shared with the hosting activity
    private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(LoadingViewModel.class), new ActivityViewModelStoreProvider(this), new ActivityViewModelFactoryProvider(this));

    /**
     * Returns the stored binding, or throws when called before onCreateView has set it.
     */
    private final LoadingFragmentBinding requireBinding() {
        LoadingFragmentBinding loadingBinding = binding;
        Intrinsics.checkNotNull(loadingBinding);
        return loadingBinding;
    }

    /**
     * The first call creates the view model through the lazy, and later calls return that same
     * instance.
     */
    private final LoadingViewModel getViewModel() {
        return (LoadingViewModel) viewModel.getValue();
    }

    private final void bindViews() {
        LoadingFragmentBinding requireBinding = requireBinding();
        // INVISIBLE hides the action view but keeps its space in the header layout, unlike GONE
        // used below.
        requireBinding.hkLayoutTopBar.ivBack.setVisibility(View.INVISIBLE);
        // The image loader puts the logo straight into the top-bar logo view.
        ImageLoader.getInstance().load(requireBinding.hkLayoutTopBar.hkClientLogo);
        ImageView imageView = requireBinding.progressSpinnerImageView;
        Intrinsics.checkNotNullExpressionValue(imageView, "progressSpinnerImageView");
        ViewUtils.startSpinning(imageView);
        TextView textView = requireBinding.tvLoadingMsg;
        BaseBundle arguments = getArguments();
        // If there are no arguments or the key is absent, this passes null and the message view
        // shows empty text.
        textView.setText(arguments != null ? arguments.getString("loading_message") : null);
        View view = requireBinding.includeBranding.getRoot();
        Intrinsics.checkNotNullExpressionValue(view, "includeBranding.llBrandingRoot");
        // Hidden branding is GONE, so it takes no space.
        view.setVisibility(getViewModel().shouldShowBranding() ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToParent is false because the fragment manager attaches the returned root to the
        // container.
        binding = LoadingFragmentBinding.inflate(inflater, container, false);
        ConstraintLayout root = requireBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Safe to bind here because onCreateView has already stored the binding.
        bindViews();
    }

    /**
     * Holds no members besides its constructors.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
