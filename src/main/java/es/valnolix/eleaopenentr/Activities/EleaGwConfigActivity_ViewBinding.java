/*
 * Binds the views of EleaGwConfigActivity's layout to its fields and routes their events to its
 * methods. The check and save buttons and the Ethernet and Wi-Fi radio buttons call
 * checkConnection, save, ethernetSelected and wifiSelected on click. The DHCP and open Wi-Fi
 * checkboxes pass their new checked state to dhcpSelected and wifiOpenSelected. The constructor
 * does all the binding and unbind undoes it, so unbind must come after construction and may run
 * only once.
 */
package es.valnolix.eleaopenentr.Activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import es.valnolix.eleaopenentr.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class EleaGwConfigActivity_ViewBinding<T extends EleaGwConfigActivity> implements Unbinder {
  protected T target;

  /**
   * Each view that gets a listener is also kept here, so unbind can remove that listener after the
   * activity's own fields have been set to null.
   */
  private View checkConnectionView;

  private View saveView;

  private View ethernetSelectedView;

  private View wifiSelectedView;

  private View dhcpSelectedView;

  private View wifiOpenSelectedView;

  @UiThread
  public EleaGwConfigActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The lookup throws when the id is missing from source or the view has another type, and the
    // quoted text names the field in that error, so the layout must contain every bound id.
    target.groupConnectionType = Utils.findRequiredViewAsType(source, R.id.groupConnectionType, "field 'groupConnectionType'", SegmentedGroup.class);
    view = Utils.findRequiredView(source, R.id.btnCheck, "field 'btnCheck' and method 'checkConnection'");
    target.btnCheck = Utils.castView(view, R.id.btnCheck, "field 'btnCheck'", Button.class);
    checkConnectionView = view;
    // The debouncing listener ignores a click that comes before the previous one has been handled,
    // so a quick double tap runs checkConnection once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkConnection(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSave, "field 'btnSave' and method 'save'");
    target.btnSave = Utils.castView(view, R.id.btnSave, "field 'btnSave'", Button.class);
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.save(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rdEthernet, "field 'rdEthernet' and method 'ethernetSelected'");
    target.rdEthernet = Utils.castView(view, R.id.rdEthernet, "field 'rdEthernet'", RadioButton.class);
    ethernetSelectedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.ethernetSelected(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rdWifi, "field 'rdWifi' and method 'wifiSelected'");
    target.rdWifi = Utils.castView(view, R.id.rdWifi, "field 'rdWifi'", RadioButton.class);
    wifiSelectedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.wifiSelected(p0);
      }
    });
    // These input layouts get no listeners, so their values are only read through the activity's
    // fields.
    target.edtIp = Utils.findRequiredViewAsType(source, R.id.edtLabelIp, "field 'edtIp'", TextInputLayout.class);
    target.edtMask = Utils.findRequiredViewAsType(source, R.id.edtLabelMask, "field 'edtMask'", TextInputLayout.class);
    target.edtPuertaEnlace = Utils.findRequiredViewAsType(source, R.id.edtLabelPuerta, "field 'edtPuertaEnlace'", TextInputLayout.class);
    target.edtSsid = Utils.findRequiredViewAsType(source, R.id.edtLabelSsid, "field 'edtSsid'", TextInputLayout.class);
    target.edtPassword = Utils.findRequiredViewAsType(source, R.id.edtLabelPassword, "field 'edtPassword'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.chkDhcp, "field 'chkDhcp' and method 'dhcpSelected'");
    target.chkDhcp = Utils.castView(view, R.id.chkDhcp, "field 'chkDhcp'", CheckBox.class);
    // A checked-change listener runs whenever the state changes, including changes made in code,
    // and only the new boolean reaches the activity, not the view.
    dhcpSelectedView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.dhcpSelected(p1);
        }
      });
    view = Utils.findRequiredView(source, R.id.chkWifiOpen, "field 'chkWifiOpen' and method 'wifiOpenSelected'");
    target.chkWifiOpen = Utils.castView(view, R.id.chkWifiOpen, "field 'chkWifiOpen'", CheckBox.class);
    wifiOpenSelectedView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.wifiOpenSelected(p1);
        }
      });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is set to null at the end, so a second unbind fails here instead of clearing
    // listeners twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.groupConnectionType = null;
    target.btnCheck = null;
    target.btnSave = null;
    target.rdEthernet = null;
    target.rdWifi = null;
    target.edtIp = null;
    target.edtMask = null;
    target.edtPuertaEnlace = null;
    target.edtSsid = null;
    target.edtPassword = null;
    target.chkDhcp = null;
    target.chkWifiOpen = null;

    // The stored views still point at the real widgets, so their listeners can be removed even
    // though the activity fields are already null.
    checkConnectionView.setOnClickListener(null);
    checkConnectionView = null;
    saveView.setOnClickListener(null);
    saveView = null;
    ethernetSelectedView.setOnClickListener(null);
    ethernetSelectedView = null;
    wifiSelectedView.setOnClickListener(null);
    wifiSelectedView = null;
    ((CompoundButton) dhcpSelectedView).setOnCheckedChangeListener(null);
    dhcpSelectedView = null;
    ((CompoundButton) wifiOpenSelectedView).setOnCheckedChangeListener(null);
    wifiOpenSelectedView = null;

    this.target = null;
  }
}
