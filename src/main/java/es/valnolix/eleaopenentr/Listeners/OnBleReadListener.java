/*
 * Receives a read result: the bytes read, or null on failure.
 */
package es.valnolix.eleaopenentr.Listeners;

public interface OnBleReadListener {
    public void onResult(Object result);
}
