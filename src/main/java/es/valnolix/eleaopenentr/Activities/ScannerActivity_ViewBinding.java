/*
 * Binds ScannerActivity's accept and cancel buttons and its barcode value text from a root view by
 * id, with a check that each is present and of the right type. unbind sets them back to null once
 * and throws on any repeated call.
 */
package es.valnolix.eleaopenentr.Activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import es.valnolix.eleaopenentr.R;

public class ScannerActivity_ViewBinding<T extends ScannerActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ScannerActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.accept = Utils.findRequiredViewAsType(source, R.id.acceptButton, "field 'accept'", Button.class);
    target.cancel = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancel'", Button.class);
    target.codeBarValue = Utils.findRequiredViewAsType(source, R.id.barCodeValue, "field 'codeBarValue'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is null only after an earlier unbind, so this guard stops a double release.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.accept = null;
    target.cancel = null;
    target.codeBarValue = null;

    this.target = null;
  }
}
