/*
 * Wraps the thumbnail layout, whose root is itself the only bound view. inflate creates it from
 * R.layout.component_thumbnail, and bind casts the root to ImageView and stores it both as the
 * root and as imageThumbnail.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alletec.doris.custom.ui.R;

public final class ComponentThumbnailBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView imageThumbnail;

  private ComponentThumbnailBinding(@NonNull ImageView rootView,
      @NonNull ImageView imageThumbnail) {
    this.rootView = rootView;
    this.imageThumbnail = imageThumbnail;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentThumbnailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, so the caller adds getRoot() to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentThumbnailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.component_thumbnail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentThumbnailBinding bind(@NonNull View rootView) {
    // Rejects null explicitly with the message "rootView", even though the parameter is marked
    // non-null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup happens here: the root must be an ImageView or this cast throws
    // ClassCastException. getRoot() and imageThumbnail then return the same object.
    ImageView imageThumbnail = (ImageView) rootView;

    return new ComponentThumbnailBinding((ImageView) rootView, imageThumbnail);
  }
}
