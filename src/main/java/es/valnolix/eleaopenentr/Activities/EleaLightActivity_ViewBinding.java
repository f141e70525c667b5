/*
 * Finds the device field and six buttons of EleaLightActivity's layout and stores them in its
 * fields, without attaching any listener. unbind sets those fields to null again.
 */
package es.valnolix.eleaopenentr.Activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import es.valnolix.eleaopenentr.R;

public class EleaLightActivity_ViewBinding<T extends EleaLightActivity> implements Unbinder {
  protected T target;

  @UiThread
  public EleaLightActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws when its id is missing from source or the view has another type, so the
    // layout must contain all seven views.
    target.edtDispositivo = Utils.findRequiredViewAsType(source, R.id.edtLabelDispositivo, "field 'edtDispositivo'", TextInputLayout.class);
    target.btnEstado = Utils.findRequiredViewAsType(source, R.id.btnEstado, "field 'btnEstado'", Button.class);
    target.btnVincular = Utils.findRequiredViewAsType(source, R.id.btnVincular, "field 'btnVincular'", Button.class);
    target.btnFabrica = Utils.findRequiredViewAsType(source, R.id.btnFabrica, "field 'btnFabrica'", Button.class);
    target.btnDesvincular = Utils.findRequiredViewAsType(source, R.id.btnDesvincular, "field 'btnDesvincular'", Button.class);
    target.btnCfgColores = Utils.findRequiredViewAsType(source, R.id.btnCfgColores, "field 'btnCfgColores'", Button.class);
    target.btnNombre = Utils.findRequiredViewAsType(source, R.id.btnNombre, "field 'btnNombre'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is set to null at the end of unbind, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.edtDispositivo = null;
    target.btnEstado = null;
    target.btnVincular = null;
    target.btnFabrica = null;
    target.btnDesvincular = null;
    target.btnCfgColores = null;
    target.btnNombre = null;

    this.target = null;
  }
}
