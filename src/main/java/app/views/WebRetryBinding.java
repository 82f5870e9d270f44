/*
 * Binds a ConstraintLayout-rooted web page screen with a WebView, a loading ProgressBar, a retry
 * button and a retry title. It includes no top bar or branding sub-layout, so bind makes four flat
 * lookups beneath the root and throws naming the first missing id.
 */
package app.views;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class WebRetryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final MaterialTextView tvRetryTitle;

  /**
   * Only the reference is held; no settings, client or URL are applied by this class.
   */
  @NonNull
  public final WebView webView;

  private WebRetryBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnRetry,
      @NonNull ProgressBar pbLoading, @NonNull MaterialTextView tvRetryTitle,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.pbLoading = pbLoading;
    this.tvRetryTitle = tvRetryTitle;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Checks btnRetry, pbLoading, tvRetryTitle and webView in that order. For example, with
   * pbLoading absent the message names pbLoading and the WebView is never looked up. The root must
   * be a ConstraintLayout for the final cast.
   */
  @NonNull
  public static WebRetryBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tvRetryTitle;
      MaterialTextView tvRetryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRetryTitle == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new WebRetryBinding((ConstraintLayout) rootView, btnRetry, pbLoading, tvRetryTitle,
          webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
