/*
 * Fills HomeActivity's view fields from a root view by looking each one up by id, with a check
 * that it exists and has the expected widget type. unbind sets those fields back to null, and it
 * can be called only once for each binding.
 */
package es.valnolix.eleaopenentr.Activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import es.valnolix.eleaopenentr.R;

public class HomeActivity_ViewBinding<T extends HomeActivity> implements Unbinder {
  /**
   * The target is held from construction until unbind; null afterwards marks the bindings as
   * cleared.
   */
  protected T target;

  @UiThread
  public HomeActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted field description is used in the exception message when the id is missing or the
    // view is of another type.
    target.btnOpenDoor = Utils.findRequiredViewAsType(source, R.id.btnOpenDoor, "field 'btnOpenDoor'", Button.class);
    target.btnCloseDoor = Utils.findRequiredViewAsType(source, R.id.btnCloseDoor, "field 'btnCloseDoor'", Button.class);
    target.btnOpenSettings = Utils.findRequiredViewAsType(source, R.id.btnOpenSettings, "field 'btnOpenSettings'", Button.class);
    target.homeDescription = Utils.findRequiredViewAsType(source, R.id.home_description, "field 'homeDescription'", TextView.class);
    target.homeDescriptionBT = Utils.findRequiredViewAsType(source, R.id.home_description_bt, "field 'homeDescriptionBT'", TextView.class);
    target.imgOpenDoor = Utils.findRequiredViewAsType(source, R.id.imgOpenDoor, "field 'imgOpenDoor'", ImageView.class);
    target.imgCloseDoor = Utils.findRequiredViewAsType(source, R.id.imgCloseDoor, "field 'imgCloseDoor'", ImageView.class);
    target.homeTitleBox = Utils.findRequiredViewAsType(source, R.id.home_id_title_box, "field 'homeTitleBox'", LinearLayout.class);
    target.homeCodeBox = Utils.findRequiredViewAsType(source, R.id.home_id_code_box, "field 'homeCodeBox'", LinearLayout.class);
    target.editTitleBox = Utils.findRequiredViewAsType(source, R.id.home_id_title_edit, "field 'editTitleBox'", EditText.class);
    target.editCodeBox = Utils.findRequiredViewAsType(source, R.id.home_id_code_edit, "field 'editCodeBox'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnOpenDoor = null;
    target.btnCloseDoor = null;
    target.btnOpenSettings = null;
    target.homeDescription = null;
    target.homeDescriptionBT = null;
    target.imgOpenDoor = null;
    target.imgCloseDoor = null;
    target.homeTitleBox = null;
    target.homeCodeBox = null;
    target.editTitleBox = null;
    target.editCodeBox = null;

    // Clearing the target is what makes any later unbind fail with "Bindings already cleared."
    this.target = null;
  }
}
