/*
 * Events that Pasarela relays to the UI: discovery start and end, devices found or none,
 * connection progress and outcome, and messages, each tagged with the Commands value it answers or
 * null.
 */
package es.valnolix.eleaopenentr.Listeners;

import es.valnolix.eleaopenentr.Bluetooth.EleaBluetooth;
import es.valnolix.eleaopenentr.Managers.Pasarela;
import es.valnolix.eleaopenentr.Models.Device;

import java.util.List;

public interface PasarelaListener {
    void onDiscoveryStarted();
    void onDiscoveryFinished();
    void onNoDevicesFound();
    void onDevicesFound(List<Device> deviceList, EleaBluetooth.ConnectionCallback connectionCallback);
    void onDisconnected();
    void onConnectionFailed(Device dev);
    void onConnected(Device dev);
    void onConnecting(Device dev);
    void onMessageReceived(Pasarela.Commands cmd, String data);
}
