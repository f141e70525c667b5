/*
 * Fills ConfigTesaActivity's view fields from the layout using findRequiredViewAsType, which finds
 * and casts each view in one step and fails on a missing id. It also routes clicks on the lock
 * container to the activity's toogleLock. unbind reverses this once: it nulls the fields, removes
 * that listener and clears target, and a second call throws.
 */
package es.valnolix.eleaopenentr.Activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import es.valnolix.eleaopenentr.R;

/**
 * Binds eight views of ConfigTesaActivity. No button has its own click handler; the only one is on
 * the lock's container.
 */
public class ConfigTesaActivity_ViewBinding<T extends ConfigTesaActivity> implements Unbinder {
  protected T target;

  /**
   * The lock container is kept here so that unbind can detach its listener after lockContainer on
   * the target is nulled.
   */
  private View viewSource;

  @UiThread
  public ConfigTesaActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.searchLocksButton = Utils.findRequiredViewAsType(source, R.id.tesa_search_button, "field 'searchLocksButton'", Button.class);
    target.scanButton = Utils.findRequiredViewAsType(source, R.id.tesa_scan_button, "field 'scanButton'", Button.class);
    target.scanCard = Utils.findRequiredViewAsType(source, R.id.tesa_scan_card, "field 'scanCard'", CardView.class);
    target.lockContainer = Utils.findRequiredViewAsType(source, R.id.lock_container, "field 'lockContainer'", RelativeLayout.class);
    target.usersContainer = Utils.findRequiredViewAsType(source, R.id.users_contaier, "field 'usersContainer'", CardView.class);
    target.lockName = Utils.findRequiredViewAsType(source, R.id.lock_name, "field 'lockName'", TextView.class);
    target.addUserButton = Utils.findRequiredViewAsType(source, R.id.addUserButton, "field 'addUserButton'", Button.class);
    target.userList = Utils.findRequiredViewAsType(source, R.id.userList, "field 'userList'", ListView.class);
    viewSource = target.lockContainer;
    // A click on the lock shown calls toogleLock.
    viewSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toogleLock();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A cleared target marks the bindings as already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.searchLocksButton = null;
    target.scanButton = null;
    target.scanCard = null;
    target.lockContainer = null;
    target.usersContainer = null;
    target.lockName = null;
    target.addUserButton = null;
    target.userList = null;

    // Detaches the lock's listener so toogleLock cannot run on a released activity.
    viewSource.setOnClickListener(null);
    viewSource = null;

    this.target = null;
  }
}
