/*
 * Callback for the outcome of a write, passed as an Object.
 */
package es.valnolix.eleaopenentr.Listeners;

public interface OnBleWriteListener {
    public void onResult(Object result);
}
