/*
 * Connects ConfigActivity's @BindView fields to the views of its inflated layout. The constructor,
 * reached through ButterKnife.bind in onCreate, looks up each id and assigns the view; unbind sets
 * the fields to null again. The fields therefore hold views only between those two calls.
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

public class ConfigActivity_ViewBinding<T extends ConfigActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ConfigActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another type; the quoted text names
    // the field in that error.
    target.btnConnectPasarela = Utils.findRequiredViewAsType(source, R.id.connect_gw_button, "field 'btnConnectPasarela'", Button.class);
    target.btnConfigPasarela = Utils.findRequiredViewAsType(source, R.id.config_gw_button, "field 'btnConfigPasarela'", Button.class);
    target.btnConfigTesa = Utils.findRequiredViewAsType(source, R.id.config_tesa_button, "field 'btnConfigTesa'", Button.class);
    target.tvLockPaired = Utils.findRequiredViewAsType(source, R.id.gw_lock, "field 'tvLockPaired'", TextView.class);
    target.tvEngineConnected = Utils.findRequiredViewAsType(source, R.id.gw_engine, "field 'tvEngineConnected'", TextView.class);
    target.tvRemotePaired = Utils.findRequiredViewAsType(source, R.id.gw_remote, "field 'tvRemotePaired'", TextView.class);
    target.tvInternetConnection = Utils.findRequiredViewAsType(source, R.id.gw_internet, "field 'tvInternetConnection'", TextView.class);
    target.tvPasarela = Utils.findRequiredViewAsType(source, R.id.gw_pasarela, "field 'tvPasarela'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnConnectPasarela = null;
    target.btnConfigPasarela = null;
    target.btnConfigTesa = null;
    target.tvLockPaired = null;
    target.tvEngineConnected = null;
    target.tvRemotePaired = null;
    target.tvInternetConnection = null;
    target.tvPasarela = null;

    this.target = null;
  }
}
