/*
 * Wraps a ConstraintLayout-rooted dialog with positive and negative MaterialButtons, title and
 * subtitle text, a LinearLayout content area, a nested ConstraintLayout named clLegacyUI, and the
 * shared top bar and branding sub-layouts. bind resolves eight ids beneath the root in declaration
 * order and builds nested TopBarBinding and BrandingBinding objects from the two included views.
 * Every view must be present. The first absent one, including a child missing inside a nested
 * layout, ends the bind with a NullPointerException carrying its resource name.
 */
package app.views;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class TwoButtonDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnNegative;

  @NonNull
  public final MaterialButton btnPositive;

  /**
   * Found by its own id beneath the root, unlike the root-aliased layouts in ReviewRetryBinding
   * and UploadingBinding, so it is a different view from getRoot().
   */
  @NonNull
  public final ConstraintLayout clLegacyUI;

  @NonNull
  public final TopBarBinding hkLayoutTopBar;

  @NonNull
  public final BrandingBinding includeBranding;

  /**
   * Held as a reference only; nothing here adds to or clears its children.
   */
  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final MaterialTextView tvSubTitle;

  @NonNull
  public final MaterialTextView tvTitle;

  private TwoButtonDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnNegative, @NonNull MaterialButton btnPositive,
      @NonNull ConstraintLayout clLegacyUI, @NonNull TopBarBinding hkLayoutTopBar,
      @NonNull BrandingBinding includeBranding, @NonNull LinearLayout llContent,
      @NonNull MaterialTextView tvSubTitle, @NonNull MaterialTextView tvTitle) {
    this.rootView = rootView;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.clLegacyUI = clLegacyUI;
    this.hkLayoutTopBar = hkLayoutTopBar;
    this.includeBranding = includeBranding;
    this.llContent = llContent;
    this.tvSubTitle = tvSubTitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Example: with both buttons present but clLegacyUI absent, id is R.id.clLegacyUI at the break,
   * the message names it, and neither included layout is bound.
   */
  @NonNull
  public static TwoButtonDialogBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnNegative;
      MaterialButton btnNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnNegative == null) {
        break missingId;
      }

      id = R.id.btnPositive;
      MaterialButton btnPositive = ViewBindings.findChildViewById(rootView, id);
      if (btnPositive == null) {
        break missingId;
      }

      id = R.id.clLegacyUI;
      // The lookup's generic result is cast to ConstraintLayout on assignment, so a view with this
      // id of another type fails with ClassCastException rather than the missing-view error.
      ConstraintLayout clLegacyUI = ViewBindings.findChildViewById(rootView, id);
      if (clLegacyUI == null) {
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
      BrandingBinding binding_includeBranding = BrandingBinding.bind(includeBranding);

      id = R.id.llContent;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.tvSubTitle;
      MaterialTextView tvSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubTitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      MaterialTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new TwoButtonDialogBinding((ConstraintLayout) rootView, btnNegative, btnPositive,
          clLegacyUI, binding_hkLayoutTopBar, binding_includeBranding, llContent, tvSubTitle,
          tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
