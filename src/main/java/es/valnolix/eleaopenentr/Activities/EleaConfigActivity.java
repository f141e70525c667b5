package es.valnolix.eleaopenentr.Activities;

/**
 * Gateway status screen of the Elea configuration build. It works as ConfigActivity does (same
 * layout, rows, connect button and TESA lock entry; ButterKnife finds ConfigActivity's binding),
 * but its gateway configuration opens EleaConfigPasarelaActivity.
 */
public class EleaConfigActivity extends ConfigActivity {

    @Override
    protected Class<?> getPasarelaScreen() {
        return EleaConfigPasarelaActivity.class;
    }
}
