/*
 * Wires EleaConfigPasarelaActivity's two buttons at bind time: each view is looked up in source,
 * cast into the activity's field, and given a debouncing click listener that calls the matching
 * activity method with the clicked view. unbind undoes all of it in one pass.
 */
package es.valnolix.eleaopenentr.Activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import es.valnolix.eleaopenentr.R;

/**
 * Binds the two buttons of EleaConfigPasarelaActivity to their fields and click methods. Each
 * clicked view is kept so unbind can detach its listener.
 */
public class EleaConfigPasarelaActivity_ViewBinding<T extends EleaConfigPasarelaActivity> implements Unbinder {
  protected T target;

  private View openConfigGwView;

  private View getSerialView;

  @UiThread
  public EleaConfigPasarelaActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method, and ButterKnife reports it when the
    // layout has no such id, so the layout must contain both buttons.
    view = Utils.findRequiredView(source, R.id.btnConfigGw, "field 'btnConfigGw' and method 'openConfigGw'");
    target.btnConfigGw = Utils.castView(view, R.id.btnConfigGw, "field 'btnConfigGw'", Button.class);
    openConfigGwView = view;
    // A debouncing listener lets a quick double tap call openConfigGw only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openConfigGw(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnGetSerial, "field 'btnGetSerial' and method 'getSerial'");
    target.btnGetSerial = Utils.castView(view, R.id.btnGetSerial, "field 'btnGetSerial'", Button.class);
    getSerialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getSerial(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second call stops here instead of reaching the
    // views already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnConfigGw = null;
    target.btnGetSerial = null;

    openConfigGwView.setOnClickListener(null);
    openConfigGwView = null;
    getSerialView.setOnClickListener(null);
    getSerialView = null;

    this.target = null;
  }
}
