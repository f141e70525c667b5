/*
 * Application class holding state shared across the process in static fields: the current
 * activity, the gateway, the Bluetooth manager, the loading dialog and its auto-close timer.
 * onCreate starts crash reporting, the lock SDK, preferences, the BLE client, the data repository,
 * the Bluetooth manager and the fonts. Screens store themselves with setCurrentActivity before
 * calling Loading or CheckPermissions, because both act on that stored activity. initPasarela
 * builds the gateway lazily, preferring one saved in the repository.
 */
package es.valnolix.eleaopenentr;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.melvelia.multilocksdk.app.EntrLockSdk;
import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;
import com.polidea.rxandroidble.RxBleClient;

import dmax.dialog.SpotsDialog;

import es.valnolix.eleaopenentr.Data.DataRepository;
import es.valnolix.eleaopenentr.Managers.EleaBluetoothManager;
import es.valnolix.eleaopenentr.Managers.Pasarela;
import es.valnolix.eleaopenentr.Managers.PermissionManager;
import es.valnolix.eleaopenentr.Utils.Constants;
import es.valnolix.eleaopenentr.Utils.Preferences;

import io.fabric.sdk.android.Fabric;

public class EleaApp extends MultiDexApplication {
    /**
     * Set by each screen on create and resume; Loading and CheckPermissions use it, so it must be
     * set before they run.
     */
    private static Activity mCurrentActivity = null;
    private SensorManager mSensorManager;

    private static Context ctx;

    public DataRepository repository;

    public RxBleClient rxBleClient;
    private static SpotsDialog loading_dialog;
    private static Dialog loading;

    /**
     * Created by initPasarela, not by onCreate, so it stays null until a screen calls that method.
     */
    public static Pasarela pasarela;

    private static String TAG = EleaApp.class.getSimpleName();

    public static EleaBluetoothManager bm;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Stored statically so that code without an activity can still reach the application
        // context.
        ctx = getApplicationContext();
        EntrLockSdk.getInstance().init(getApplicationContext());
        Preferences.register(this);

        rxBleClient = RxBleClient.create(this);
        repository = DataRepository.getInstance(this);

        // Created in onCreate, so every screen can use bm without null checks.
        bm = new EleaBluetoothManager(this);
        loadFonts();
    }

    private void loadFonts() {
        TypefaceCollection mSourceSansProTypeface = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Regular.otf"))
                .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Bold.otf"))
                .set(Typeface.ITALIC, Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-LightIt.otf"))
                .set(Typeface.BOLD_ITALIC, Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-SemiboldIt.otf"))
                .create();

        //Init Typeface Helper
        TypefaceHelper.init(mSourceSansProTypeface);

    }

    /**
     * Runs only while pasarela is null. A gateway saved in the repository is reused and given this
     * activity as its context; otherwise a new instance is created.
     */
    public static void initPasarela(Activity ctx) {
        if (pasarela == null) {
            pasarela = DataRepository.getInstance(ctx).loadPasarela();
            if (pasarela == null) {
                pasarela = Pasarela.getInstance(ctx);
            } else {
                pasarela.setContext(ctx);
            }
        }
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static void setCurrentActivity(Activity mCurrentActivity) {
        EleaApp.mCurrentActivity = mCurrentActivity;
    }


    /**
     * Shows a new dialog when active is true and closes the current one otherwise. The dialog is
     * built on the stored current activity; context is not used to build it.
     */
    public static void Loading(Context context, boolean active, String text) {
        // A wait's timer ends with it, and is not left to close a later dialog.
        if (countdown != null)
            countdown.cancel();
        if (active) {
            loading_dialog = new SpotsDialog(mCurrentActivity, text);
            loading_dialog.show();
        } else {
            if (loading_dialog != null && loading_dialog.isShowing())
                loading_dialog.dismiss();
        }
    }

    /**
     * Like the three-argument form, but with timeout true the dialog also closes by itself after
     * SECONDS_AUTOCLOSE seconds.
     */
    public static void Loading(Context context, boolean active, String text, boolean timeout) {
        if (countdown != null)
            countdown.cancel();
        if (active) {
            if (timeout) {
                // With SECONDS_AUTOCLOSE at 30, the timer runs 30 * 1000 = 30000 ms, ticking every
                // 1000 ms.
                countdown = new CountDownTimer((SECONDS_AUTOCLOSE * 1000), 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    // This closes the dialog shown with this timer; a later call cancels the
                    // timer.
                    public void onFinish() {
                        if (loading_dialog != null && loading_dialog.isShowing())
                            loading_dialog.dismiss();

                        // Clearing the field stops later Loading calls from cancelling a timer
                        // that has already ended.
                        if (countdown != null) {
                            countdown.cancel();
                            countdown = null;
                        }
                    }
                };

                countdown.start();
            }

            // The dialog is shown whether or not a timer was started; with timeout false, no timer
            // closes it.
            loading_dialog = new SpotsDialog(mCurrentActivity, text);
            loading_dialog.show();
        } else {
            if (loading_dialog != null && loading_dialog.isShowing())
                loading_dialog.dismiss();
        }
    }

    /**
     * Public and not final: a new value applies to timers created after the change.
     */
    public static int SECONDS_AUTOCLOSE = 30;
    /**
     * At most one timer is active: each Loading call cancels the previous one before anything
     * else.
     */
    public static CountDownTimer countdown;

    /**
     * Asks for coarse location when it has not been granted, because BLE scanning needs it.
     */
    public static void CheckPermissions() {
        // Runtime permissions exist only from Android 6.0 (API 23); below that, nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both branches below use the request code MY_PERMISSIONS_GROUP_LOCATION. With
            // ActivityCompat.requestPermissions, the answer goes to the current activity's
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(mCurrentActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Denied once: BLE scanning still needs it, so it is asked again.
                    PermissionManager.requestPermission(mCurrentActivity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            Constants.MY_PERMISSIONS_GROUP_LOCATION);
                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(
                            mCurrentActivity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            Constants.MY_PERMISSIONS_GROUP_LOCATION);
                }
            }
        }

    }
}
