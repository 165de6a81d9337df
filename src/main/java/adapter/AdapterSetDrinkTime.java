/*
 * Lists ModelSetDrinkTime rows, each with a checkbox and two texts, and keeps the checked state in
 * the models. A row view is inflated once, with its views cached in a ViewHolder. getView then
 * binds the checkbox state and texts by position and tags the checkbox with the row's model. The
 * one click listener added at inflation writes the new checked state back to whichever model that
 * tag holds.
 */
package adapter;

import Model.ModelSetDrinkTime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.co.fenvelin.android.okusurinote.R;

import java.util.ArrayList;

public class AdapterSetDrinkTime extends ArrayAdapter<ModelSetDrinkTime> {

    private ArrayList<ModelSetDrinkTime> drinkTimeList;
    private int id;

    public AdapterSetDrinkTime(Context context, int resId,
                           ArrayList<ModelSetDrinkTime> drinkTimeList) {
        super(context, resId, drinkTimeList);
        this.drinkTimeList = new ArrayList<ModelSetDrinkTime>();
        // Rows are read from this copy by position. It holds the caller's model objects, so
        // selections made through the checkboxes can be read from them.
        this.drinkTimeList.addAll(drinkTimeList);
        this.id = resId;
    }

    private class ViewHolder {
        TextView text1;
        TextView text2;
        CheckBox checkbox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(id, null);

            holder = new ViewHolder();
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.text1 = (TextView) convertView.findViewById(jp.co.fenvelin.android.okusurinote.R.id.row_text1);
            holder.text2 = (TextView) convertView.findViewById(jp.co.fenvelin.android.okusurinote.R.id.row_text2);

            convertView.setTag(holder);


            holder.checkbox.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v ;
                    ModelSetDrinkTime drinkTime = (ModelSetDrinkTime) cb.getTag();

                    // Reads the model from the tag rather than a captured position, because this
                    // listener stays with a view that may be rebound to another row.
                    drinkTime.setSelected(cb.isChecked());
                }
            });
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ModelSetDrinkTime drinkTime = drinkTimeList.get(position);

        // Setting the checked state does not trigger the click listener, so binding never changes
        // a model. The tag must follow, so a tap updates this row's model.
        holder.checkbox.setChecked(drinkTime.isSelected());
        holder.checkbox.setTag(drinkTime);
        holder.text1.setText(drinkTime.getText1());
        holder.text2.setText(drinkTime.getText2());


        return convertView;

    }

}
