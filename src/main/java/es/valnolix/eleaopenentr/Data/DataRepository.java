/*
 * Stores and reads back the gateway ("pasarela") device, its pairing flags, the owner password and
 * an ID title/code, one Preferences key per value. Callers share one instance through getInstance.
 * setPasarelaDevice and savePasarela write the same address and name keys. getPasarelaDevice and
 * loadPasarela treat a missing address as "nothing saved" and return null. clearPasarelaData
 * resets only the pairing flags and keeps the saved device.
 */
package es.valnolix.eleaopenentr.Data;

import android.content.Context;

import es.valnolix.eleaopenentr.EleaApp;
import es.valnolix.eleaopenentr.Managers.Pasarela;
import es.valnolix.eleaopenentr.Models.Device;
import es.valnolix.eleaopenentr.Utils.Constants;
import es.valnolix.eleaopenentr.Utils.Preferences;

import io.realm.Realm;

import java.util.ArrayList;

public class DataRepository {
    private static DataRepository instance = null;
    private String TAG = DataRepository.class.getSimpleName();
    private Context context;
    Realm alertListInstance;
    private EleaApp eleaApplication;
    private ArrayList<String> topics = new ArrayList<String>();

    public DataRepository(Context context) {
        this.context = context;

        addTestingData();
    }

    private void addTestingData() {
    }

    /**
     * Lazy and unsynchronized. Only the context given on the first call is kept; contexts passed
     * on later calls are ignored.
     */
    public static DataRepository getInstance(Context context) {

        if (instance == null) {
            instance = new DataRepository(context);
        }
        return instance;
    }

    /**
     * Device saved
     */

    public boolean isGateWaySetted() {
        // Of the methods shown, only setPasarelaDevice sets this flag. savePasarela and
        // clearPasarelaData leave it unchanged.
        return Preferences.loadBoolean(Constants.GATEWAY_SETTED);
    }

    /**
     * device must be non-null. This writes the same two keys as savePasarela, so either method
     * overwrites the address and name saved by the other. A saved device marks the gateway as set.
     */
    public void setPasarelaDevice(Device device) {
        Preferences.saveString(Constants.PASARELA_DEVICE_ADDR, device.getAddress());
        Preferences.saveString(Constants.PASARELA_DEVICE_NAME, device.getName());
        Preferences.saveBoolean(Constants.GATEWAY_SETTED, true);
    }

    /**
     * Returns null when no address is stored. A stored address with no name still gives a Device,
     * with the name defaulted to "".
     */
    public Device getPasarelaDevice() {
        Device result = null;
        String address = Preferences.loadString(Constants.PASARELA_DEVICE_ADDR);
        String name = Preferences.loadString(Constants.PASARELA_DEVICE_NAME);
        if (address != null) {
            if (name == null)
                name = "";
            result = new Device(name, address, true);
        }

        return result;
    }

    /**
     * Pasarela data
     */

    public void savePasarela(Pasarela pasarela) {
        // A null argument writes null to all five keys instead of removing them, and leaves
        // GATEWAY_SETTED untouched. A non-null pasarela must have a non-null device, because its
        // address and name are read directly.
        if (pasarela != null) {
            Preferences.saveString(Constants.PASARELA_DEVICE_ADDR, pasarela.getDevice().getAddress());
            Preferences.saveString(Constants.PASARELA_DEVICE_NAME, pasarela.getDevice().getName());
            Preferences.saveBoolean(Constants.PASARELA_LOCK_PAIRED, pasarela.isLockPaired());
            Preferences.saveBoolean(Constants.PASARELA_MOTOR_PAIRED, pasarela.isEngineConnected());
            Preferences.saveBoolean(Constants.PASARELA_ENOCEAN_PAIRED, pasarela.isRemoteControlPaired());
        } else {
            Preferences.saveString(Constants.PASARELA_DEVICE_ADDR, null);
            Preferences.saveString(Constants.PASARELA_DEVICE_NAME, null);
            Preferences.saveBoolean(Constants.PASARELA_LOCK_PAIRED, null);
            Preferences.saveBoolean(Constants.PASARELA_MOTOR_PAIRED, null);
            Preferences.saveBoolean(Constants.PASARELA_ENOCEAN_PAIRED, null);
        }
    }

    public Pasarela loadPasarela() {
        Pasarela result = null;
        String address = Preferences.loadString(Constants.PASARELA_DEVICE_ADDR);
        String name = Preferences.loadString(Constants.PASARELA_DEVICE_NAME);
        // Unlike getPasarelaDevice, a missing name is not replaced with "", so the Device may be
        // built with a null name.
        if (address != null) {
            result = new Pasarela();
            Device device = new Device(name, address, true);
            result.setDevice(device);
            result.setLockPaired(Preferences.loadBoolean(Constants.PASARELA_LOCK_PAIRED));
            result.setEngineConnected(Preferences.loadBoolean(Constants.PASARELA_MOTOR_PAIRED));
            result.setRemoteControlPaired(Preferences.loadBoolean(Constants.PASARELA_ENOCEAN_PAIRED));
        }
        return result;
    }

    public void clearPasarelaData() {
        String address = Preferences.loadString(Constants.PASARELA_DEVICE_ADDR);
        // Acts only when an address is saved. It stores false rather than null and keeps the
        // address and name, so loadPasarela afterwards still returns a Pasarela, with all three
        // flags false.
        if (address != null) {
            Preferences.saveBoolean(Constants.PASARELA_LOCK_PAIRED, false);
            Preferences.saveBoolean(Constants.PASARELA_MOTOR_PAIRED, false);
            Preferences.saveBoolean(Constants.PASARELA_ENOCEAN_PAIRED, false);
        }
    }

    public Boolean hasPreferenceKey(String key) {
        return Preferences.hasKey(key);
    }

    public String getOwnerPassword() {
        return Preferences.loadString(Constants.OWNER_PASSWORD);
    }

    public void setOwnerPassword(String ownerPass) {
        Preferences.saveString(Constants.OWNER_PASSWORD, ownerPass);
    }

    /**
     * The title is stored under ID_VALUE, and getIDTitle reads that same key back.
     */
    public void saveIDTitle(String idValue) {
        Preferences.saveString(Constants.ID_VALUE, idValue);
    }

    public void saveIDCode(String codeValue) {
        Preferences.saveString(Constants.CODE_VALUE, codeValue);
    }

    public String getIDTitle() {
        return Preferences.loadString(Constants.ID_VALUE);
    }

    public String getIDCode() {
        return Preferences.loadString(Constants.CODE_VALUE);
    }

}
