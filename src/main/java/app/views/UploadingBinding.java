/*
 * Wraps a ConstraintLayout-rooted uploading screen: the shared top bar and branding sub-layouts, a
 * spinner image view and a message text view. bind checks the four ids beneath the root in order
 * and delegates the included views to their own bind methods. It then aliases the root as
 * clMainView and builds the instance. Its view set matches LoadingFragmentBinding except for the
 * message id and the extra root alias.
 */
package app.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

public final class UploadingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the same object as rootView, so changes through either reference affect one view.
   */
  @NonNull
  public final ConstraintLayout clMainView;

  @NonNull
  public final TopBarBinding hkLayoutTopBar;

  @NonNull
  public final BrandingBinding includeBranding;

  @NonNull
  public final ImageView progressSpinnerImageView;

  @NonNull
  public final TextView tvUploadingMsg;

  private UploadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clMainView, @NonNull TopBarBinding hkLayoutTopBar,
      @NonNull BrandingBinding includeBranding, @NonNull ImageView progressSpinnerImageView,
      @NonNull TextView tvUploadingMsg) {
    this.rootView = rootView;
    this.clMainView = clMainView;
    this.hkLayoutTopBar = hkLayoutTopBar;
    this.includeBranding = includeBranding;
    this.progressSpinnerImageView = progressSpinnerImageView;
    this.tvUploadingMsg = tvUploadingMsg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Only four ids are checked. Because clMainView is taken from the root after those checks, a
   * root of the wrong type fails with ClassCastException only once every child has been found.
   */
  @NonNull
  public static UploadingBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      id = R.id.hk_layout_top_bar;
      View hkLayoutTopBar = ViewBindings.findChildViewById(rootView, id);
      if (hkLayoutTopBar == null) {
        break missingId;
      }
      // May throw on its own with the id of a missing top bar child, before includeBranding and
      // the later views are checked.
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

      id = R.id.tvUploadingMsg;
      TextView tvUploadingMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadingMsg == null) {
        break missingId;
      }

      // The main view is the root layout itself.
      ConstraintLayout clMainView = (ConstraintLayout) rootView;

      return new UploadingBinding((ConstraintLayout) rootView, clMainView, binding_hkLayoutTopBar,
          binding_includeBranding, progressSpinnerImageView, tvUploadingMsg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
