/*
 * Lists selection items in a plain one-line row layout, each row labelled with the item's text.
 */
package es.valnolix.eleaopenentr.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.valnolix.eleaopenentr.Models.ItemSelect;

import java.util.List;

/**
 * One row per item of a selection dialog, showing the item's text.
 */
public class ItemSelectDialogAdapter extends ArrayAdapter<ItemSelect> {

    public ItemSelectDialogAdapter(Activity context, List<ItemSelect> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row TextView and fills it from toString; that text
        // is then replaced with getText.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getText());
        return row;
    }
}
