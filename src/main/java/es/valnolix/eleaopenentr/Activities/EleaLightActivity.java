/*
 * Inflates the Elea Light device layout, binds its input field and six buttons, and sets a toolbar
 * whose Up arrow closes the screen; EleaApp.setCurrentActivity runs at creation and again on every
 * resume.
 */
package es.valnolix.eleaopenentr.Activities;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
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
 * Elea Light device screen: the device field and its action buttons, which have no action yet.
 */
public class EleaLightActivity extends AppCompatActivity {

    @BindView(R.id.edtLabelDispositivo) TextInputLayout edtDispositivo;
    @BindView(R.id.btnEstado) Button btnEstado;
    @BindView(R.id.btnVincular) Button btnVincular;
    @BindView(R.id.btnFabrica) Button btnFabrica;
    @BindView(R.id.btnDesvincular) Button btnDesvincular;
    @BindView(R.id.btnCfgColores) Button btnCfgColores;
    @BindView(R.id.btnNombre) Button btnNombre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elea_light);
        // ButterKnife.bind has to follow setContentView, because it looks the bound views up in
        // the inflated layout.
        ButterKnife.bind(this);
        EleaApp.setCurrentActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Applied last, once the layout and toolbar are in place, so the helper reaches the whole
        // view tree.
        TypefaceHelper.typeface(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // The item still goes to super, so the returned value is whatever the base class decides,
        // Up included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated here so that coming back to this screen from another one passes it to
        // setCurrentActivity again.
        EleaApp.setCurrentActivity(this);
    }
}
