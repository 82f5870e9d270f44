/*
 * Wraps a ConstraintLayout-rooted confirmation screen: a MaterialButton, title and description
 * text views, and the shared top bar and branding sub-layouts. bind resolves each view beneath the
 * given root in declaration order and delegates the two included views to their own binding
 * classes. It either returns a fully populated instance or throws naming the first absent id.
 * Fields are assigned once in the private constructor, so bind is the only way to get an instance.
 */
package app.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

import com.google.android.material.button.MaterialButton;

public final class ConfirmContentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final TopBarBinding hkLayoutTopBar;

  @NonNull
  public final BrandingBinding layoutBranding;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvTitle;

  private ConfirmContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnConfirm, @NonNull TopBarBinding hkLayoutTopBar,
      @NonNull BrandingBinding layoutBranding, @NonNull TextView tvDesc, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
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
   * Example: if btnConfirm exists but hk_layout_top_bar does not, id holds R.id.hk_layout_top_bar
   * when the break happens and the message carries that id's resource name; tvDesc and tvTitle are
   * never looked up.
   */
  @NonNull
  public static ConfirmContentBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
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
      // BrandingBinding.bind casts the included view to LinearLayout, so layout_branding must have
      // a LinearLayout root.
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

      return new ConfirmContentBinding((ConstraintLayout) rootView, btnConfirm,
          binding_hkLayoutTopBar, binding_layoutBranding, tvDesc, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
