package com.melvelia.multilocksdk.objects;

/**
 * The type of the control unit.
 */
public enum ControlUnitType {
    /**
     * Adding or reordering constants changes their ordinal() and values() order.
     */
    Mobile, RemoteControl, WallReader, IntegUnit
}
