/*
 * Wraps a ConstraintLayout-rooted instructions screen: a proceed MaterialButton, a Lottie
 * animation view, title and subtitle text, and the shared top bar and branding sub-layouts. bind
 * looks up each view beneath the root and builds nested TopBarBinding and BrandingBinding objects
 * from the two included views. It constructs the instance only after every lookup succeeds. The
 * first missing view, whether here or inside a nested layout, aborts the bind with a
 * NullPointerException carrying that view's resource name.
 */
package app.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

public final class InstructionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnProceed;

  @NonNull
  public final TopBarBinding hkLayoutTopBar;

  /**
   * This screen's branding block is found under the includeBranding id, not the layout_branding id
   * used by CameraBinding and ConfirmContentBinding.
   */
  @NonNull
  public final BrandingBinding includeBranding;

  /**
   * Held as a reference only; this class neither loads nor starts any animation.
   */
  @NonNull
  public final LottieAnimationView lavVSInstructions;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  private InstructionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnProceed, @NonNull TopBarBinding hkLayoutTopBar,
      @NonNull BrandingBinding includeBranding,
      @NonNull LottieAnimationView lavVSInstructions, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnProceed = btnProceed;
    this.hkLayoutTopBar = hkLayoutTopBar;
    this.includeBranding = includeBranding;
    this.lavVSInstructions = lavVSInstructions;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Precondition: rootView must be a ConstraintLayout whose descendants carry all six ids. Two of
   * those, hk_layout_top_bar and includeBranding, must themselves contain the children their own
   * bind methods require.
   */
  @NonNull
  public static InstructionsBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnProceed;
      MaterialButton btnProceed = ViewBindings.findChildViewById(rootView, id);
      if (btnProceed == null) {
        break missingId;
      }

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
      // A throw from this nested bind propagates unchanged, so lavVSInstructions, tvSubtitle and
      // tvTitle are not checked in that case.
      BrandingBinding binding_includeBranding = BrandingBinding.bind(includeBranding);

      id = R.id.lavVSInstructions;
      LottieAnimationView lavVSInstructions = ViewBindings.findChildViewById(rootView, id);
      if (lavVSInstructions == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new InstructionsBinding((ConstraintLayout) rootView, btnProceed,
          binding_hkLayoutTopBar, binding_includeBranding, lavVSInstructions, tvSubtitle, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
