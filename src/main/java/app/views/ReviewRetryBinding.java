/*
 * Wraps a ConstraintLayout-rooted review screen: confirm and retry buttons, a VideoView, title and
 * description text, and the shared top bar and branding sub-layouts. bind looks up seven ids
 * beneath the root and turns the two included views into nested bindings. It reuses the root
 * itself as llDefaultUI instead of looking it up. The first id not found stops the bind with a
 * NullPointerException naming that resource; otherwise one instance holding all eight references
 * is returned.
 */
package app.views;

import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

import com.google.android.material.button.MaterialButton;

public final class ReviewRetryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final TopBarBinding hkLayoutTopBar;

  @NonNull
  public final BrandingBinding layoutBranding;

  /**
   * Same object as the root returned by getRoot, not a separate child layout.
   */
  @NonNull
  public final ConstraintLayout llDefaultUI;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only the reference is stored; no video source or playback is set here.
   */
  @NonNull
  public final VideoView vvReview;

  private ReviewRetryBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnConfirm, @NonNull MaterialButton btnRetry,
      @NonNull TopBarBinding hkLayoutTopBar, @NonNull BrandingBinding layoutBranding,
      @NonNull ConstraintLayout llDefaultUI, @NonNull TextView tvDesc, @NonNull TextView tvTitle,
      @NonNull VideoView vvReview) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.btnRetry = btnRetry;
    this.hkLayoutTopBar = hkLayoutTopBar;
    this.layoutBranding = layoutBranding;
    this.llDefaultUI = llDefaultUI;
    this.tvDesc = tvDesc;
    this.tvTitle = tvTitle;
    this.vvReview = vvReview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Order of checks: btnConfirm, btnRetry, hk_layout_top_bar (then its own children),
   * layout_branding (then its own child), tvDesc, tvTitle, vvReview. Example: if btnRetry is
   * absent, the message names btnRetry and the included layouts are never bound.
   */
  @NonNull
  public static ReviewRetryBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.hk_layout_top_bar;
      View hkLayoutTopBar = ViewBindings.findChildViewById(rootView, id);
      if (hkLayoutTopBar == null) {
        break missingId;
      }
      TopBarBinding binding_hkLayoutTopBar = TopBarBinding.bind(hkLayoutTopBar);

      id = R.id.layout_branding;
      View layoutBranding = ViewBindings.findChildViewById(rootView, id);
      if (layoutBranding == null) {
        break missingId;
      }
      BrandingBinding binding_layoutBranding = BrandingBinding.bind(layoutBranding);

      // Taken from the root without an id check, so it cannot trigger the missing-view error. A
      // root that is not a ConstraintLayout raises ClassCastException here, after the four earlier
      // checks have passed.
      ConstraintLayout llDefaultUI = (ConstraintLayout) rootView;

      id = R.id.tvDesc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vvReview;
      VideoView vvReview = ViewBindings.findChildViewById(rootView, id);
      if (vvReview == null) {
        break missingId;
      }

      return new ReviewRetryBinding((ConstraintLayout) rootView, btnConfirm, btnRetry,
          binding_hkLayoutTopBar, binding_layoutBranding, llDefaultUI, tvDesc, tvTitle, vvReview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
