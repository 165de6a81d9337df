/*
 * Shows ModelRegistName rows as two texts each. The constructor copies the rows and keeps the
 * layout id. getView inflates that layout once per row view, caches both text views in a
 * ViewHolder held in the view's tag, and on each call sets them from the row at the given
 * position.
 */
package adapter;

import Model.ModelRegistName;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenvelin.android.okusurinote.R;

public class AdapterSetName extends ArrayAdapter<ModelRegistName> {

    private ArrayList<ModelRegistName> countryList;
    private int id;

    public AdapterSetName(Context context, int textViewResourceId,
                      ArrayList<ModelRegistName> countryList) {
        super(context, textViewResourceId, countryList);
        this.countryList = new ArrayList<ModelRegistName>();
        // getView reads rows from this copy by position, so the rows shown are the ones passed at
        // construction.
        this.countryList.addAll(countryList);
        this.id = textViewResourceId;
    }

    private class ViewHolder {
        TextView text1;
        TextView text2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(id, null);

            holder = new ViewHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.row_text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.row_text2);

            convertView.setTag(holder);
        }
        else {
            // A recycled view brings its holder from the tag, so the view lookups are not
            // repeated.
            holder = (ViewHolder) convertView.getTag();
        }

        ModelRegistName country = countryList.get(position);
        holder.text1.setText(country.getText1());
        holder.text2.setText(country.getText2());



        return convertView;

    }

}
