/*
 * Inflates the workflow activity's layout and looks up its three required child views once, so
 * callers use fields instead of findViewById. bind fails with a NullPointerException that names
 * the first id it could not find.
 */
package app.views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

/**
 * Binding for the KYC workflow's activity layout: the step fragments' container, the config
 * loads' spinner and the retry title and button.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final ImageView progressSpinnerImageView;

  @NonNull
  public final TextView tvRetryTitle;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button btnRetry,
      @NonNull ImageView progressSpinnerImageView, @NonNull TextView tvRetryTitle) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.progressSpinnerImageView = progressSpinnerImageView;
    this.tvRetryTitle = tvRetryTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and attachToRoot false, the caller must attach getRoot itself, for example
    // through setContentView.
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so after a break it names the view that was missing.
    int id;
    // A labeled block works as a jump: any lookup that returns null breaks out to the error path
    // below and skips the constructor.
    missingId: {
      id = R.id.btnRetry;
      // findChildViewById searches the root's children and their descendants, not the root itself.
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.progressSpinnerImageView;
      ImageView progressSpinnerImageView = ViewBindings.findChildViewById(rootView, id);
      if (progressSpinnerImageView == null) {
        break missingId;
      }

      id = R.id.tvRetryTitle;
      TextView tvRetryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRetryTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((FrameLayout) rootView, btnRetry, progressSpinnerImageView,
          tvRetryTitle);
    }
    // getResourceName turns the int id into its "package:id/name" form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
