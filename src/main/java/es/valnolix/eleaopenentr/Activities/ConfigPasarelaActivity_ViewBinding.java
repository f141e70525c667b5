/*
 * Connects ConfigPasarelaActivity's six button fields to the layout and sends each button's click
 * to its handler method through Butter Knife's debouncing listener. The constructor runs on the UI
 * thread against the inflated view tree. unbind undoes it: it clears the fields, detaches each
 * listener and drops the target, and a second call throws.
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
 * Keeps its own View reference for each button, so unbind can still remove the listeners after the
 * activity's fields are nulled.
 */
public class ConfigPasarelaActivity_ViewBinding<T extends ConfigPasarelaActivity> implements Unbinder {
  protected T target;

  private View pairLockView;

  private View connectMotorView;

  private View pairEnoceanView;

  private View unPairEnoceanView;

  private View openConfigGwView;

  private View getSerialView;

  @UiThread
  public ConfigPasarelaActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is missing from the layout. The description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.btnPairLock, "field 'btnPairLock' and method 'pairLock'");
    target.btnPairLock = Utils.castView(view, R.id.btnPairLock, "field 'btnPairLock'", Button.class);
    pairLockView = view;
    // The debouncing listener guards against a quick double tap running the handler, and so
    // sending a command, twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pairLock(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnConnectEngine, "field 'btnConnectEngine' and method 'connectMotor'");
    target.btnConnectEngine = Utils.castView(view, R.id.btnConnectEngine, "field 'btnConnectEngine'", Button.class);
    connectMotorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.connectMotor(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPairRemote, "field 'btnPairRemote' and method 'pairEnocean'");
    target.btnPairRemote = Utils.castView(view, R.id.btnPairRemote, "field 'btnPairRemote'", Button.class);
    pairEnoceanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pairEnocean(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnUnpairRemote, "field 'btnUnpairRemote' and method 'unPairEnocean'");
    target.btnUnpairRemote = Utils.castView(view, R.id.btnUnpairRemote, "field 'btnUnpairRemote'", Button.class);
    unPairEnoceanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.unPairEnocean(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnConfigGw, "field 'btnConfigGw' and method 'openConfigGw'");
    target.btnConfigGw = Utils.castView(view, R.id.btnConfigGw, "field 'btnConfigGw'", Button.class);
    openConfigGwView = view;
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
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnPairLock = null;
    target.btnConnectEngine = null;
    target.btnPairRemote = null;
    target.btnUnpairRemote = null;
    target.btnConfigGw = null;
    target.btnGetSerial = null;

    // Listeners are removed through the saved views, because the target's fields were nulled
    // above.
    pairLockView.setOnClickListener(null);
    pairLockView = null;
    connectMotorView.setOnClickListener(null);
    connectMotorView = null;
    pairEnoceanView.setOnClickListener(null);
    pairEnoceanView = null;
    unPairEnoceanView.setOnClickListener(null);
    unPairEnoceanView = null;
    openConfigGwView.setOnClickListener(null);
    openConfigGwView = null;
    getSerialView.setOnClickListener(null);
    getSerialView = null;

    this.target = null;
  }
}
