package es.valnolix.eleaopenentr.Managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Clase que se encarga de solicitar permisos al usuario
 */
public class PermissionManager {

    /**
     * Método que verifica si se tiene o no permiso
     * @param ctx Context
     * @param permission String
     * @return Boolean
     */
    public static Boolean hasPermission(Context ctx, String permission){
        // True only for PERMISSION_GRANTED; any other state gives false.
        return (ContextCompat.checkSelfPermission(ctx, permission)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Método que pide permisos al usuario
     * @param ctx Activity
     * @param permissions String[]
     * @param requestCode int
     */
    public static void requestPermission(Activity ctx, String[] permissions, int requestCode){
        // This call is asynchronous. The user's answer arrives in the Activity's
        // onRequestPermissionsResult with the same requestCode.
        ActivityCompat.requestPermissions(ctx, permissions, requestCode);
    }
}
