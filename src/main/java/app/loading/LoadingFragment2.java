package app.loading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;

import images.ImageLoader;
import util.ViewUtils;

import app.views.LoadingFragmentBinding;

import app.brivebex.LoadingViewModel;

import kotlin.Lazy;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class LoadingFragment2 extends Fragment {

    public static final Companion companion = new Companion(null);
    private LoadingFragmentBinding binding;
    private final Lazy viewModelDelegate;

    public LoadingFragment2() {
        // The view model is scoped to the hosting activity, so this fragment shares one
        // LoadingViewModel instance with it. It is resolved on first use, which needs the fragment
        // attached.
        this.viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(LoadingViewModel.class), new ActivityViewModelStoreProvider(this), new ActivityViewModelFactoryProvider(this));
    }

    /**
     * Valid only after onCreateView has set the binding.
     */
    private final LoadingFragmentBinding requireBinding() {
        LoadingFragmentBinding loadingFragmentBinding = this.binding;
        Intrinsics.checkNotNull(loadingFragmentBinding);
        return loadingFragmentBinding;
    }

    private final LoadingViewModel getViewModel() {
        return (LoadingViewModel) this.viewModelDelegate.getValue();
    }

    private final void bindLoadingState() {
        LoadingFragmentBinding requireBinding = requireBinding();
        // 4 is INVISIBLE, so the back button keeps its layout space.
        requireBinding.topBarBinding.backButton.setVisibility(4);
        ImageLoader.getInstance().loadLogo(requireBinding.topBarBinding.logoImageView);
        ImageView imageView = requireBinding.progressSpinnerImageView;
        Intrinsics.checkNotNullExpressionValue(imageView, "progressSpinnerImageView");
        ViewUtils.startSpinAnimation(imageView);
        TextView textView = requireBinding.messageView;
        Bundle arguments = getArguments();
        // If there are no arguments or no "loading_message" key, the message shows empty.
        textView.setText(arguments != null ? arguments.getString("loading_message") : null);
        View view = requireBinding.includeBranding.llBrandingRoot;
        Intrinsics.checkNotNullExpressionValue(view, "includeBranding.llBrandingRoot");
        // 8 is GONE, so hidden branding takes no space.
        view.setVisibility(getViewModel().shouldShowBranding() ? 0 : 8);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // Not attached to the parent here; the fragment manager adds the returned view itself.
        this.binding = LoadingFragmentBinding.inflate(layoutInflater, viewGroup, false);
        ConstraintLayout root = requireBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        // Runs after onCreateView, so the binding is already set.
        bindLoadingState();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
