/*
 * Lists ModelRegistMedicine rows with an optional asterisk and up to three texts, shaping each row
 * by its position and flags. getView inflates a row once and caches its views in a ViewHolder. On
 * every call it binds texts from its own copy of the rows. The aster and mandatory flags come from
 * getItem, which reads the list handed to the superclass. Text sizes and the third text's
 * visibility depend on the position.
 */
package adapter;

import Model.ModelRegistMedicine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenvelin.android.okusurinote.R;

public class AdapterSetMed extends ArrayAdapter<ModelRegistMedicine> {

    private ArrayList<ModelRegistMedicine> rowList;
    private int id;
    private Activity mActivity;
    /**
     * Starts true and is cleared the first time row 0 is bound while it is mandatory.
     */
    private boolean isFisrt = true;

    public AdapterSetMed(Activity _activity, int textViewResourceId,
                      ArrayList<ModelRegistMedicine> _rowList) {
        // The superclass is given the application context, so getContext and the inflater in
        // getView use it rather than the activity.
        super(_activity.getApplicationContext(), textViewResourceId, _rowList);
        this.rowList = new ArrayList<ModelRegistMedicine>();
        this.rowList.addAll(_rowList);
        this.id = textViewResourceId;
        this.mActivity = _activity;
    }

    private static class ViewHolder {
        TextView text1;
        TextView text2;
        TextView text3;
        TextView aster;
        LinearLayout linearLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(id, null);

            holder = new ViewHolder();
            holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.root_view);

            holder.aster = (TextView) convertView.findViewById(R.id.row_aster);
            holder.text1 = (TextView) convertView.findViewById(R.id.row_text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.row_text2);
            holder.text3 = (TextView) convertView.findViewById(R.id.row_text3);


            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ModelRegistMedicine row = rowList.get(position);
        holder.text1.setText(row.getText1());
        holder.text2.setText(row.getText2());
        holder.text3.setText(row.getText3());

        // Only the row at position 2 shows its third text. Both branches set the visibility
        // because a recycled view keeps its last value.
        if(position != 2) {
            holder.text3.setVisibility(View.GONE);
        } else {
            holder.text3.setVisibility(View.VISIBLE);
        }

        // The row at position 3 gets 12sp texts; every other row gets 16sp.
        if(position!=3){
            holder.text1.setTextSize(16);
            holder.text2.setTextSize(16);
        } else {
            holder.text1.setTextSize(12);
            holder.text2.setTextSize(12);
        }

        // getItem reads the superclass's list, not rowList.
        if(getItem(position).isAster()) {
            holder.aster.setVisibility(View.VISIBLE);

        } else {
            holder.aster.setVisibility(View.GONE);
        }

        if(getItem(position).isMandatory()) {
            if(position==0 && isFisrt)
                isFisrt = false;

        } else {
            holder.linearLayout.setBackgroundColor(Color.TRANSPARENT);
        }


        return convertView;

    }

}
