package es.valnolix.eleaopenentr.Managers;

import android.content.Context;

import es.valnolix.eleaopenentr.EleaApp;

import java.util.ArrayList;

public class TESAManager {

    private static TESAManager instance = null;
    private ArrayList<String> topics = new ArrayList<String>() ;

    private Context context;
    private EleaApp eleaApplication;

    public TESAManager(Context context) {
        // Only the application is kept: the static instance outlives the Activity passed in.
        // A context whose application is not an EleaApp throws here.
        this.context = context.getApplicationContext();
        this.eleaApplication = (EleaApp) this.context;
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
