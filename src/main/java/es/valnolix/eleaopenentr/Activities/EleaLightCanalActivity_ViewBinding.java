/*
 * Finds the six color buttons of EleaLightCanalActivity's layout and stores them in its fields,
 * without listeners, and unbind sets them to null again.
 */
package es.valnolix.eleaopenentr.Activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import es.valnolix.eleaopenentr.R;

public class EleaLightCanalActivity_ViewBinding<T extends EleaLightCanalActivity> implements Unbinder {
  protected T target;

  @UiThread
  public EleaLightCanalActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing or the view is not a Button, so all six colors
    // must be present in the layout.
    target.btnRed = Utils.findRequiredViewAsType(source, R.id.btnRed, "field 'btnRed'", Button.class);
    target.btnGreen = Utils.findRequiredViewAsType(source, R.id.btnGreen, "field 'btnGreen'", Button.class);
    target.btnBlue = Utils.findRequiredViewAsType(source, R.id.btnBlue, "field 'btnBlue'", Button.class);
    target.btnWhite = Utils.findRequiredViewAsType(source, R.id.btnWhite, "field 'btnWhite'", Button.class);
    target.btnYellow = Utils.findRequiredViewAsType(source, R.id.btnYellow, "field 'btnYellow'", Button.class);
    target.btnMagenta = Utils.findRequiredViewAsType(source, R.id.btnMagenta, "field 'btnMagenta'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws here, because the last step sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnRed = null;
    target.btnGreen = null;
    target.btnBlue = null;
    target.btnWhite = null;
    target.btnYellow = null;
    target.btnMagenta = null;

    this.target = null;
  }
}
