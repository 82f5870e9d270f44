/*
 * Wraps a ConstraintLayout-rooted screen holding a LinearLayout, two text views and two included
 * sub-layouts, and exposes each as a public final field. bind looks up every view beneath the root
 * in a fixed order. It hands the included top bar and branding views to TopBarBinding.bind and
 * BrandingBinding.bind, so their required children are checked too. Any absent view ends the whole
 * bind with an exception naming it.
 */
package app.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

public final class CameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout camView;

  /**
   * Nested binding for the included top bar; its root is the view found under hk_layout_top_bar,
   * not this class's root.
   */
  @NonNull
  public final TopBarBinding hkLayoutTopBar;

  @NonNull
  public final BrandingBinding layoutBranding;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvTitle;

  private CameraBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout camView,
      @NonNull TopBarBinding hkLayoutTopBar, @NonNull BrandingBinding layoutBranding,
      @NonNull TextView tvDesc, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.camView = camView;
    this.hkLayoutTopBar = hkLayoutTopBar;
    this.layoutBranding = layoutBranding;
    this.tvDesc = tvDesc;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Requires rootView to be a ConstraintLayout, since the final constructor call casts it; that
   * cast runs only once every view has been found.
   */
  @NonNull
  public static CameraBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      id = R.id.camView;
      LinearLayout camView = ViewBindings.findChildViewById(rootView, id);
      if (camView == null) {
        break missingId;
      }

      id = R.id.hk_layout_top_bar;
      View hkLayoutTopBar = ViewBindings.findChildViewById(rootView, id);
      if (hkLayoutTopBar == null) {
        break missingId;
      }
      // Runs before tvDesc and tvTitle are checked, so a top bar missing one of its own children
      // throws from TopBarBinding.bind with that child's id, even if later views here are also
      // absent.
      TopBarBinding binding_hkLayoutTopBar = TopBarBinding.bind(hkLayoutTopBar);

      id = R.id.layout_branding;
      View layoutBranding = ViewBindings.findChildViewById(rootView, id);
      if (layoutBranding == null) {
        break missingId;
      }
      BrandingBinding binding_layoutBranding = BrandingBinding.bind(layoutBranding);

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

      return new CameraBinding((ConstraintLayout) rootView, camView, binding_hkLayoutTopBar,
          binding_layoutBranding, tvDesc, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
