/*
 * Binds alert setting rows to list items, filling two text views per row from each model's two
 * texts.
 */
package adapter;

import Model.ModelSetAlert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenvelin.android.okusurinote.R;

public class AdapterSetAlert extends ArrayAdapter<ModelSetAlert> {

    /**
     * Filled once in the constructor with a copy of the given rows; getView reads from it by
     * position.
     */
    private ArrayList<ModelSetAlert> alertList = new ArrayList<ModelSetAlert>();

    private class ViewHolder {
        TextView text1;
        TextView text2;
    }

    public AdapterSetAlert(Context context, int resourceId, ArrayList<ModelSetAlert> alertList) {
        super(context, resourceId, alertList);
        this.alertList.addAll(alertList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder = null;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always inflates line_set_alert; the resource id given to the constructor is only
            // passed to the superclass.
            view = vi.inflate(R.layout.line_set_alert, null);

            holder = new ViewHolder();
            holder.text1 = (TextView) view.findViewById(R.id.row_text1);
            holder.text2 = (TextView) view.findViewById(R.id.row_text2);
            // The holder stored as the tag lets a recycled view skip the lookups, through the else
            // branch.
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        ModelSetAlert alert = alertList.get(position);
        holder.text1.setText(alert.getText1());
        holder.text2.setText(alert.getText2());

        return view;
    }
}
