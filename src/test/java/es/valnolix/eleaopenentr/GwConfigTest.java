package es.valnolix.eleaopenentr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import es.valnolix.eleaopenentr.Activities.EleaConfigActivity;
import es.valnolix.eleaopenentr.Activities.EleaConfigPasarelaActivity;
import es.valnolix.eleaopenentr.Activities.EleaGwConfigActivity;

import org.junit.Test;

/**
 * The gateway's network setup, from the configuration screen with the stand-in gateway
 * answering; and the form's rules: the fields shown follow the choices, save checks each one.
 */
public class GwConfigTest extends GatewayTestBase {

    /** The user connects from the configuration screen and opens the network setup. */
    private EleaGwConfigActivity openNetworkSetup() {
        final EleaConfigActivity config = GatewayTest.connectFrom(EleaConfigActivity.class);
        waitFor(() -> shows(config, R.string.str_pasarela_connected));

        // The configuration build opens its own gateway screen.
        EleaConfigPasarelaActivity pasarela = GatewayTest.opened(config, EleaConfigPasarelaActivity.class);
        click(pasarela, R.id.btnConfigGw);
        return follow(pasarela, EleaGwConfigActivity.class);
    }

    /** A tap; the next one comes a frame later, as a user's would (the buttons ignore a second tap in one frame). */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(20);
    }

    private static TextInputLayout field(Activity a, int id, String text) {
        TextInputLayout field = a.findViewById(id);
        field.getEditText().setText(text);
        return field;
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void savesAWifiSetupAndChecksTheConnection() throws Exception {
        final EleaGwConfigActivity gw = openNetworkSetup();

        click(gw, R.id.btnCheck);
        waitFor(() -> shows(gw, R.string.gw_config_not_online));

        click(gw, R.id.rdWifi);
        click(gw, R.id.chkDhcp);
        field(gw, R.id.edtLabelSsid, "Casa");
        field(gw, R.id.edtLabelPassword, "secreta1");
        field(gw, R.id.edtLabelIp, "192.168.1.50");
        field(gw, R.id.edtLabelMask, "255.255.255.0");
        field(gw, R.id.edtLabelPuerta, "192.168.1.1");
        click(gw, R.id.btnSave);
        waitFor(() -> shows(gw, R.string.gw_config_saved));
        assertEquals("wifi_private_static|||Casa|||secreta1|||192.168.1.50|||255.255.255.0|||192.168.1.1",
                gateway.received.get(gateway.received.size() - 1));

        click(gw, R.id.btnCheck);
        waitFor(() -> shows(gw, R.string.gw_config_online));
    }

    @Test
    public void fieldsFollowTheChoicesAndSaveChecksEachOne() throws Exception {
        final EleaGwConfigActivity gw = openNetworkSetup();
        int[] addresses = {R.id.edtLabelIp, R.id.edtLabelMask, R.id.edtLabelPuerta};
        int[] wifi = {R.id.edtLabelSsid, R.id.edtLabelPassword, R.id.chkWifiOpen};

        // Ethernet with DHCP needs no field.
        for (int id : addresses) assertEquals(View.GONE, shown(gw, id));
        for (int id : wifi) assertEquals(View.GONE, shown(gw, id));
        click(gw, R.id.chkDhcp);
        for (int id : addresses) assertEquals(View.VISIBLE, shown(gw, id));
        click(gw, R.id.rdWifi);
        for (int id : wifi) assertEquals(View.VISIBLE, shown(gw, id));
        click(gw, R.id.chkWifiOpen);
        assertEquals(View.GONE, shown(gw, R.id.edtLabelPassword));

        // Open WiFi, static: an empty SSID and mask, a malformed IP; nothing goes out.
        int sent = gateway.received.size();
        TextInputLayout ssid = field(gw, R.id.edtLabelSsid, " ");
        TextInputLayout ip = field(gw, R.id.edtLabelIp, "192.168.1");
        TextInputLayout mask = field(gw, R.id.edtLabelMask, "");
        TextInputLayout defaultGateway = field(gw, R.id.edtLabelPuerta, "10.0.0.1");
        click(gw, R.id.btnSave);
        assertEquals(gw.getString(R.string.empty_value), ssid.getError());
        assertEquals(gw.getString(R.string.gw_config_invalid_address), ip.getError());
        assertEquals(gw.getString(R.string.empty_value), mask.getError());
        assertNull(defaultGateway.getError());

        // A private network needs its password.
        click(gw, R.id.chkWifiOpen);
        click(gw, R.id.chkDhcp);
        field(gw, R.id.edtLabelSsid, "Casa");
        TextInputLayout password = field(gw, R.id.edtLabelPassword, "");
        click(gw, R.id.btnSave);
        assertEquals(gw.getString(R.string.empty_value), password.getError());
        assertNull(ssid.getError());
        assertEquals(sent, gateway.received.size());

        // The gateway refuses what it cannot read: an SSID holding the field separator.
        field(gw, R.id.edtLabelSsid, "Casa|||2");
        field(gw, R.id.edtLabelPassword, "secreta1");
        click(gw, R.id.btnSave);
        waitFor(() -> shows(gw, R.string.gw_config_not_saved));
    }
}

