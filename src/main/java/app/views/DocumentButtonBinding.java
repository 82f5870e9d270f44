/*
 * Binds a LinearLayout root that holds one required MaterialButton, and exposes the root twice: as
 * getRoot() and as containerlayout. bind checks only btnDocument; nothing else is looked up.
 */
package app.views;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

import com.google.android.material.button.MaterialButton;

public final class DocumentButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDocument;

  @NonNull
  public final LinearLayout containerlayout;

  private DocumentButtonBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDocument, @NonNull LinearLayout containerlayout) {
    this.rootView = rootView;
    this.btnDocument = btnDocument;
    this.containerlayout = containerlayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocumentButtonBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the missing view.
    int id;
    missingId: {
      id = R.id.btnDocument;
      MaterialButton btnDocument = ViewBindings.findChildViewById(rootView, id);
      if (btnDocument == null) {
        break missingId;
      }

      // Not looked up by id: the root itself serves as containerlayout. The cast comes after the
      // button check, so a missing button is reported before a root of the wrong type raises
      // ClassCastException.
      LinearLayout containerlayout = (LinearLayout) rootView;

      return new DocumentButtonBinding((LinearLayout) rootView, btnDocument, containerlayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
