/*
 * Inflates the Elea Light channel layout, binds six colour buttons and sets a toolbar whose Up
 * arrow finishes the screen; like the device screen, it passes itself to
 * EleaApp.setCurrentActivity on creation and on each resume.
 */
package es.valnolix.eleaopenentr.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norbsoft.typefacehelper.TypefaceHelper;

import es.valnolix.eleaopenentr.EleaApp;
import es.valnolix.eleaopenentr.R;

/**
 * Elea Light channel screen: one button per colour, which have no action yet.
 */
public class EleaLightCanalActivity extends AppCompatActivity {

    @BindView(R.id.btnRed) Button btnRed;
    @BindView(R.id.btnGreen) Button btnGreen;
    @BindView(R.id.btnBlue) Button btnBlue;
    @BindView(R.id.btnWhite) Button btnWhite;
    @BindView(R.id.btnYellow) Button btnYellow;
    @BindView(R.id.btnMagenta) Button btnMagenta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elea_light_canal);
        // Has to come after setContentView, since ButterKnife finds the buttons in the inflated
        // layout.
        ButterKnife.bind(this);
        EleaApp.setCurrentActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Runs after the layout and toolbar are set, so the typeface helper covers every view.
        TypefaceHelper.typeface(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity and returns to whichever screen started it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called again so that this screen is passed on whenever it comes back to the front.
        EleaApp.setCurrentActivity(this);
    }
}
