/*
 * Holds typed references to a LinearLayout-rooted layout and its one required text view. The
 * static bind method checks the view tree once and fails fast with the missing view's resource
 * name. After that, callers read the public final fields without further lookups.
 */
package app.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

public final class BrandingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout containerlayout;

  @NonNull
  public final TextView tvBranding;

  private BrandingBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout containerlayout,
      @NonNull TextView tvBranding) {
    this.rootView = rootView;
    this.containerlayout = containerlayout;
    this.tvBranding = tvBranding;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Casts the root before any lookup, so a root that is not a LinearLayout fails with
   * ClassCastException rather than the missing-view message. containerlayout and rootView end up
   * as the same object.
   */
  @NonNull
  public static BrandingBinding bind(@NonNull View rootView) {
    LinearLayout containerlayout = (LinearLayout) rootView;

    int id = R.id.tvBranding;
    TextView tvBranding = ViewBindings.findChildViewById(rootView, id);
    if (tvBranding == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new BrandingBinding((LinearLayout) rootView, containerlayout, tvBranding);
  }
}
