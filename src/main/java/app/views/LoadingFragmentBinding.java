/*
 * Binds a ConstraintLayout-rooted loading screen made of the shared top bar and branding
 * sub-layouts, a spinner image view and a message text view. It is the only binding here that can
 * inflate its own layout: inflate builds hk_fragment_loading and then runs the same bind checks
 * used for an already inflated view. bind resolves the four views in order, delegating the two
 * included ones, and throws naming the first missing id.
 */
package app.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

public final class LoadingFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TopBarBinding hkLayoutTopBar;

  @NonNull
  public final BrandingBinding includeBranding;

  @NonNull
  public final ImageView progressSpinnerImageView;

  @NonNull
  public final TextView tvLoadingMsg;

  private LoadingFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TopBarBinding hkLayoutTopBar, @NonNull BrandingBinding includeBranding,
      @NonNull ImageView progressSpinnerImageView, @NonNull TextView tvLoadingMsg) {
    this.rootView = rootView;
    this.hkLayoutTopBar = hkLayoutTopBar;
    this.includeBranding = includeBranding;
    this.progressSpinnerImageView = progressSpinnerImageView;
    this.tvLoadingMsg = tvLoadingMsg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot false, so the parent only supplies layout params, then adds the
   * view itself when attachToParent is true. In that case parent must be non-null or addView
   * throws. The view is added before bind runs, so a failed bind leaves it attached.
   */
  @NonNull
  public static LoadingFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.hk_fragment_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Each call creates a separate view tree and a new binding for it.
    return bind(root);
  }

  /**
   * Checks hk_layout_top_bar, includeBranding, progressSpinnerImageView, then tvLoadingMsg. For
   * instance, a top bar without ivBack throws from TopBarBinding.bind naming ivBack before the
   * spinner is looked up.
   */
  @NonNull
  public static LoadingFragmentBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      id = R.id.hk_layout_top_bar;
      View hkLayoutTopBar = ViewBindings.findChildViewById(rootView, id);
      if (hkLayoutTopBar == null) {
        break missingId;
      }
      TopBarBinding binding_hkLayoutTopBar = TopBarBinding.bind(hkLayoutTopBar);

      id = R.id.includeBranding;
      View includeBranding = ViewBindings.findChildViewById(rootView, id);
      if (includeBranding == null) {
        break missingId;
      }
      BrandingBinding binding_includeBranding = BrandingBinding.bind(includeBranding);

      id = R.id.progressSpinnerImageView;
      ImageView progressSpinnerImageView = ViewBindings.findChildViewById(rootView, id);
      if (progressSpinnerImageView == null) {
        break missingId;
      }

      id = R.id.tvLoadingMsg;
      TextView tvLoadingMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingMsg == null) {
        break missingId;
      }

      return new LoadingFragmentBinding((ConstraintLayout) rootView, binding_hkLayoutTopBar,
          binding_includeBranding, progressSpinnerImageView, tvLoadingMsg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
