/*
 * Binds the time-bar layout, whose views are inflated straight into a parent the caller supplies
 * rather than under a root of their own. inflate adds them to parent and then calls bind on
 * parent. bind finds the preview image, the live, duration and position labels and the
 * DorisTimeBar by id among parent's descendants. The binding's root is therefore the parent, and
 * bind throws on the first id it cannot find.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBar;
import com.alletec.doris.custom.ui.view.components.bottombar.PreviewImageView;

public final class ComponentTimeBarBinding implements ViewBinding {
  /**
   * The view passed to bind; after inflate this is the caller's parent, not a view from the
   * layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final PreviewImageView previewImageView;

  @NonNull
  public final TextView textLive;

  @NonNull
  public final TextView textViewDuration;

  @NonNull
  public final TextView textViewPosition;

  @NonNull
  public final DorisTimeBar timeBar;

  private ComponentTimeBarBinding(@NonNull View rootView,
      @NonNull PreviewImageView previewImageView, @NonNull TextView textLive,
      @NonNull TextView textViewDuration, @NonNull TextView textViewPosition,
      @NonNull DorisTimeBar timeBar) {
    this.rootView = rootView;
    this.previewImageView = previewImageView;
    this.textLive = textLive;
    this.textViewDuration = textViewDuration;
    this.textViewPosition = textViewPosition;
    this.timeBar = timeBar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentTimeBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A parent is mandatory because the layout has no root of its own to return; null fails at
    // once with the message "parent".
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout's views to parent right away, which is why no
    // attach flag is offered.
    inflater.inflate(R.layout.component_time_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static ComponentTimeBarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // On break, id holds the first missing id in check order: preview image, live, duration,
    // position, time bar.
    missingId: {
      id = R.id.preview_image_view;
      PreviewImageView previewImageView = ViewBindings.findChildViewById(rootView, id);
      if (previewImageView == null) {
        break missingId;
      }

      id = R.id.text_live;
      TextView textLive = ViewBindings.findChildViewById(rootView, id);
      if (textLive == null) {
        break missingId;
      }

      id = R.id.text_view_duration;
      TextView textViewDuration = ViewBindings.findChildViewById(rootView, id);
      if (textViewDuration == null) {
        break missingId;
      }

      id = R.id.text_view_position;
      TextView textViewPosition = ViewBindings.findChildViewById(rootView, id);
      if (textViewPosition == null) {
        break missingId;
      }

      id = R.id.time_bar;
      DorisTimeBar timeBar = ViewBindings.findChildViewById(rootView, id);
      if (timeBar == null) {
        break missingId;
      }

      return new ComponentTimeBarBinding(rootView, previewImageView, textLive, textViewDuration,
          textViewPosition, timeBar);
    }
    // Reports the missing view by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
