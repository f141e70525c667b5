/*
 * Lists users in a plain one-line row layout, each row labelled with the user's name.
 */
package es.valnolix.eleaopenentr.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melvelia.multilocksdk.objects.User;

import java.util.List;

/**
 * One row per user of the connected lock, showing the user's name.
 */
public class UsersAdapter extends ArrayAdapter<User> {

    public UsersAdapter(Activity context, List<User> users) {
        super(context, android.R.layout.simple_list_item_1, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row from super.getView, new or recycled, is relabelled with getUserName in place of
        // the item's toString text.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getUserName());
        return row;
    }
}
