/*
 * Gives typed access to the form layout's scroll root, section container and submit button. The
 * constructor is private, so bind is the only way to get a binding, and bind returns one only
 * after it has found both child views.
 */
package co.belrabex.hyperkyc.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.belrabex.hyperkyc.R;

import com.google.android.material.button.MaterialButton;

/** The views of hk_fragment_form: the form's sections and its submit button. */
public final class HkFragmentFormBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout llSections;

  @NonNull
  public final MaterialButton btnSubmit;

  private HkFragmentFormBinding(@NonNull ScrollView rootView, @NonNull LinearLayout llSections,
      @NonNull MaterialButton btnSubmit) {
    this.rootView = rootView;
    this.llSections = llSections;
    this.btnSubmit = btnSubmit;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static HkFragmentFormBinding bind(@NonNull View rootView) {
    // The id variable is reused so the exception names the view that was missing. Sections are
    // checked first, so if both views are absent the message names llSections.
    int id = R.id.llSections;
    LinearLayout llSections = ViewBindings.findChildViewById(rootView, id);
    if (llSections != null) {
      id = R.id.btnSubmit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit != null) {
        // The cast assumes the view passed in is the layout's ScrollView root; any other view type
        // throws ClassCastException here.
        return new HkFragmentFormBinding((ScrollView) rootView, llSections, btnSubmit);
      }
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
