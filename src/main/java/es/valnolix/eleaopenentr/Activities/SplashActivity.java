/*
 * Shows a logo screen with one of two logos hidden according to BuildConfig.VERSION_APP, then
 * after Constants.SPLASH_TIME opens the start screen for that variant and finishes itself. The
 * delay is posted on each resume and cancelled on each pause.
 */
package es.valnolix.eleaopenentr.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import es.valnolix.eleaopenentr.BuildConfig;
import es.valnolix.eleaopenentr.R;
import es.valnolix.eleaopenentr.Utils.Constants;

public class SplashActivity extends AppCompatActivity {
    /**
     * The Handler is created while the activity is being constructed, which binds it to the main
     * thread's looper, so the posted navigation runs on the UI thread.
     */
    private Handler handler = new Handler();

    private ImageView ivelea, ivtesa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // VERSION_APP is CONFIGURACION in this build, so only the ivelea logo stays visible;
        // INVISIBLE keeps the hidden logo's space in the layout.
        switch (BuildConfig.VERSION_APP){
            case Constants.CONFIGURACION: {
                this.setContentView(R.layout.activity_splash);

                this.ivtesa = (ImageView) this.findViewById(R.id.ivtesa);
                this.ivelea = (ImageView) this.findViewById(R.id.ivelea);
                this.ivtesa.setVisibility(View.INVISIBLE);
                break;
            }
            default: {
                this.setContentView(R.layout.activity_splash);
                this.ivtesa = (ImageView) this.findViewById(R.id.ivtesa);
                this.ivelea = (ImageView) this.findViewById(R.id.ivelea);
                this.ivelea.setVisibility(View.INVISIBLE);
            }
        }
        // The action bar is hidden after the content view is set, in both branches.
        getSupportActionBar().hide();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ALQUILER opens ConfigActivity, and any variant other than ALQUILER or CONFIGURACION
        // opens HomeActivity; each branch finishes the splash.
        Runnable uiThread = new Runnable() {
            @Override
            public void run() {
                // CONFIGURACION opens EleaConfigActivity, and finish removes the splash so Back
                // does not return to it.
                switch (BuildConfig.VERSION_APP){
                    case Constants.ALQUILER: {
                        SplashActivity.this.startActivity(new Intent(SplashActivity.this, ConfigActivity.class));
                        SplashActivity.this.finish();
                        break;
                    }
                    case Constants.CONFIGURACION: {
                        SplashActivity.this.startActivity(new Intent(SplashActivity.this, EleaConfigActivity.class));
                        SplashActivity.this.finish();
                        break;
                    }
                    default: {
                        SplashActivity.this.startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                        SplashActivity.this.finish();
                    }
                }
            }
        };
        // The full delay starts again on every resume, so a pause followed by a resume waits the
        // whole SPLASH_TIME again.
        handler.postDelayed(uiThread, Constants.SPLASH_TIME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending runnable and message, so leaving the splash before
        // the delay ends cancels the navigation.
        handler.removeCallbacksAndMessages(null);
    }

}
