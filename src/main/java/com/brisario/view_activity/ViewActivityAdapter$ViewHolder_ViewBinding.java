/*
 * Connects a ViewActivityAdapter.ViewHolder to the views of one inflated row. The constructor
 * looks up each of the eight view fields by id in the source view and stores it on the target, and
 * unbind later clears them all. A view that is missing, or is of another type, makes the lookup
 * throw, so the row layout must contain all eight ids.
 */
package com.brisario.view_activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brisario.R;

public class ViewActivityAdapter$ViewHolder_ViewBinding<T extends ViewActivityAdapter.ViewHolder> implements Unbinder {
  /**
   * Held until unbind and null afterwards, which is how a repeated unbind is detected.
   */
  protected T target;

  @UiThread
  public ViewActivityAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the id is absent.
    target.amountTextView = Utils.findRequiredViewAsType(source, R.id.activityListItemAmount, "field 'amountTextView'", TextView.class);
    target.statusTextView = Utils.findRequiredViewAsType(source, R.id.activityListItemStatusText, "field 'statusTextView'", TextView.class);
    target.cardNumberTextView = Utils.findRequiredViewAsType(source, R.id.activityListItemCardNumber, "field 'cardNumberTextView'", TextView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.activityListItemDescription, "field 'descriptionTextView'", TextView.class);
    target.statusImageView = Utils.findRequiredViewAsType(source, R.id.activityListItemStatusIcon, "field 'statusImageView'", ImageView.class);
    target.dateTextView = Utils.findRequiredViewAsType(source, R.id.activityListItemDate, "field 'dateTextView'", TextView.class);
    target.creditCardIcon = Utils.findRequiredViewAsType(source, R.id.activityListItemCardIcon, "field 'creditCardIcon'", ImageView.class);
    target.refundBtn = Utils.findRequiredViewAsType(source, R.id.activityListRefundBtn, "field 'refundBtn'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.amountTextView = null;
    target.statusTextView = null;
    target.cardNumberTextView = null;
    target.descriptionTextView = null;
    target.statusImageView = null;
    target.dateTextView = null;
    target.creditCardIcon = null;
    target.refundBtn = null;

    this.target = null;
  }
}
