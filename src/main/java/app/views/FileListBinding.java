/*
 * Gives typed access to a ConstraintLayout-rooted file list panel: two image views, a
 * RecyclerView, three MaterialTextViews and two plain divider views. bind finds all eight beneath
 * the root in a fixed order and passes them to the private constructor. The first one not found
 * stops the bind with a NullPointerException naming its resource. Nothing here sets an adapter or
 * any text, so callers do that after bind.
 */
package app.views;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.R;

import com.google.android.material.textview.MaterialTextView;

public final class FileListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView ivClose;

  @NonNull
  public final AppCompatImageView ivRemove;

  @NonNull
  public final RecyclerView rvFiles;

  @NonNull
  public final MaterialTextView tvError;

  @NonNull
  public final MaterialTextView tvSubtitle;

  @NonNull
  public final MaterialTextView tvTitle;

  /**
   * Typed as plain View, so any view class carrying this id satisfies the lookup.
   */
  @NonNull
  public final View vBottomDivider;

  @NonNull
  public final View vTopDivider;

  private FileListBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView ivClose,
      @NonNull AppCompatImageView ivRemove, @NonNull RecyclerView rvFiles,
      @NonNull MaterialTextView tvError, @NonNull MaterialTextView tvSubtitle,
      @NonNull MaterialTextView tvTitle, @NonNull View vBottomDivider, @NonNull View vTopDivider) {
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.ivRemove = ivRemove;
    this.rvFiles = rvFiles;
    this.tvError = tvError;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
    this.vBottomDivider = vBottomDivider;
    this.vTopDivider = vTopDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Checks run in the order ivClose, ivRemove, rvFiles, tvError, tvSubtitle, tvTitle,
   * vBottomDivider, vTopDivider. With both dividers absent, only vBottomDivider is reported,
   * because the break leaves at the first null.
   */
  @NonNull
  public static FileListBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ivClose;
      AppCompatImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.ivRemove;
      AppCompatImageView ivRemove = ViewBindings.findChildViewById(rootView, id);
      if (ivRemove == null) {
        break missingId;
      }

      id = R.id.rvFiles;
      // The generic lookup result is cast to RecyclerView on assignment, so a view with this id of
      // another type throws ClassCastException here instead of the missing-view error.
      RecyclerView rvFiles = ViewBindings.findChildViewById(rootView, id);
      if (rvFiles == null) {
        break missingId;
      }

      id = R.id.tvError;
      MaterialTextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      MaterialTextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      MaterialTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vBottomDivider;
      View vBottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (vBottomDivider == null) {
        break missingId;
      }

      id = R.id.vTopDivider;
      View vTopDivider = ViewBindings.findChildViewById(rootView, id);
      if (vTopDivider == null) {
        break missingId;
      }

      return new FileListBinding((ConstraintLayout) rootView, ivClose, ivRemove, rvFiles, tvError,
          tvSubtitle, tvTitle, vBottomDivider, vTopDivider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
