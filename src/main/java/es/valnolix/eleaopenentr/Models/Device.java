package es.valnolix.eleaopenentr.Models;

/**
 * A Bluetooth device offered or chosen as the gateway: its name, its address and whether it is
 * paired.
 */
public class Device {
    private String name;
    private String address;
    private boolean paired;

    public Device(String name, String address, boolean paired) {
        this.name = name;
        this.address = address;
        this.paired = paired;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
