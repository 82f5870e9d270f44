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
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import app.views.LoadingFragmentBinding;
import app.brivebex.LoadingViewModel;

import image.ImageLoader;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import utils.ViewUtils;

public final class LoadingFragment extends Fragment {
    public static final Companion Companion = new Companion(null);
    private LoadingFragmentBinding binding;
    // View model shared with the hosting activity
    private final Lazy viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(LoadingViewModel.class), new ActivityViewModelStoreProvider(this), new ActivityViewModelFactoryProvider(this));

    // --- REQUIRE BINDING -----------------------------------------
    private final LoadingFragmentBinding requireBinding() {
        LoadingFragmentBinding loadingBinding = binding;
        // binding is only set in onCreateView; calling this earlier throws a NullPointerException.
        Intrinsics.checkNotNull(loadingBinding);
        return loadingBinding;
    }
    // --- END-REQUIRE BINDING -------------------------------------

    // --- GET VIEW MODEL ------------------------------------------
    private final LoadingViewModel getViewModel() {
        // The first call creates the view model or fetches the existing one from the activity's
        // store, so it must not run before the fragment is attached.
        return (LoadingViewModel) viewModel$delegate.getValue();
    }
    // --- END-GET VIEW MODEL --------------------------------------

    // --- BIND VIEWS ----------------------------------------------
    private final void bindViews() {
        LoadingFragmentBinding requireBinding = requireBinding();
        // 4 is INVISIBLE, which hides the action view but keeps its space in the header layout,
        // unlike GONE (8) used below.
        requireBinding.hkLayoutTopBar.ivBack.setVisibility(4);
        ImageLoader.getInstance().load(requireBinding.hkLayoutTopBar.hkClientLogo);
        ImageView imageView = requireBinding.progressSpinnerImageView;
        Intrinsics.checkNotNullExpressionValue(imageView, "progressSpinnerImageView");
        ViewUtils.startSpinning(imageView);
        TextView textView = requireBinding.tvLoadingMsg;
        BaseBundle arguments = getArguments();
        // Without arguments or without the "loading_message" key, the text is set to null and the
        // message view shows nothing.
        textView.setText(arguments != null ? arguments.getString("loading_message") : null);
        View view = requireBinding.includeBranding.getRoot();
        Intrinsics.checkNotNullExpressionValue(view, "includeBranding.llBrandingRoot");
        // 0 is VISIBLE and 8 is GONE, so hidden branding takes no space.
        view.setVisibility(getViewModel().shouldShowBranding() ? 0 : 8);
    }
    // --- END-BIND VIEWS ------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // false because the fragment manager adds the returned root to the container itself.
        binding = LoadingFragmentBinding.inflate(inflater, container, false);
        ConstraintLayout root = requireBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    // --- ON VIEW CREATED -----------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Runs after the inflated root exists, so every binding field is ready.
        bindViews();
    }
    // --- END-ON VIEW CREATED -------------------------------------

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
