package es.valnolix.eleaopenentr.Managers;

import android.app.Activity;
import android.content.Context;

import es.valnolix.eleaopenentr.EleaApp;

import java.util.ArrayList;

public class TESAManager {

    private static TESAManager instance = null;
    private ArrayList<String> topics = new ArrayList<String>() ;

    private Context context;
    private EleaApp eleaApplication;

    public TESAManager(Context context) {
        this.context = context;
        // Both casts require an Activity context whose application is an EleaApp; any other
        // context throws here.
        this.eleaApplication = (EleaApp) ((Activity) this.context).getApplication();
    }

    public static TESAManager getInstance(Context context) {
        // Only the first context is ever used; later calls return that same instance and ignore
        // their argument.
        if (instance == null) {
            instance = new TESAManager(context);
        }
        return instance;
    }

    public void searchLocks() {
    }
}
