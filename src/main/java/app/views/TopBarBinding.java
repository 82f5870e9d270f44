/*
 * Binds the top bar sub-layout that several screen bindings include: a ConstraintLayout root
 * holding a logo image view, a back image view and a plain view. The screen bindings call bind on
 * the view they find under hk_layout_top_bar, so any failure here also surfaces from their bind.
 */
package app.views;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

public final class TopBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView hkClientLogo;

  @NonNull
  public final View hkDummyView;

  @NonNull
  public final ImageView ivBack;

  private TopBarBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView hkClientLogo,
      @NonNull View hkDummyView, @NonNull ImageView ivBack) {
    this.rootView = rootView;
    this.hkClientLogo = hkClientLogo;
    this.hkDummyView = hkDummyView;
    this.ivBack = ivBack;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Finds hkClientLogo, hkDummyView and ivBack beneath the given view, in that order. The root
   * cast to ConstraintLayout happens only after all three are found, so the included view's own
   * root must be a ConstraintLayout.
   */
  @NonNull
  public static TopBarBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      id = R.id.hkClientLogo;
      ImageView hkClientLogo = ViewBindings.findChildViewById(rootView, id);
      if (hkClientLogo == null) {
        break missingId;
      }

      id = R.id.hkDummyView;
      View hkDummyView = ViewBindings.findChildViewById(rootView, id);
      if (hkDummyView == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      return new TopBarBinding((ConstraintLayout) rootView, hkClientLogo, hkDummyView, ivBack);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
