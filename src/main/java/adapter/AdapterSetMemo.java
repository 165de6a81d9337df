/*
 * Shows two kinds of memo row and feeds typed memo text to RegistMedicineActivity. getView
 * inflates a row once, caches its layouts and fields in a ViewHolder and adds a text watcher. Each
 * bind records the position in the holder, fills the texts, and shows layout1 for row 0 or layout2
 * for row 1. The watcher copies the edit field into the shared static memo while its view is bound
 * to row 1.
 */
package adapter;

import Model.ModelRegistMemo;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenvelin.android.okusurinote.R;
import jp.co.fenvelin.android.okusurinote.RegistMedicineActivity;

public class AdapterSetMemo extends ArrayAdapter<ModelRegistMemo> {

    private ArrayList<ModelRegistMemo> countryList;
    private int id;

    public AdapterSetMemo(Context context, int textViewResourceId,
                          ArrayList<ModelRegistMemo> countryList) {
        super(context, textViewResourceId, countryList);
        this.countryList = new ArrayList<ModelRegistMemo>();
        this.countryList.addAll(countryList);
        this.id = textViewResourceId;
    }

    private class ViewHolder {
        LinearLayout layout1;
        LinearLayout layout2;
        TextView text1;
        TextView text2;
        EditText text3;
        int position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(id, null);

            holder = new ViewHolder();
            holder.layout1 = (LinearLayout) convertView.findViewById(R.id.row_layout1);
            holder.layout2 = (LinearLayout) convertView.findViewById(R.id.row_layout2);
            holder.text1 = (TextView) convertView.findViewById(R.id.row_text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.row_text2);
            holder.text3 = (EditText) convertView.findViewById(R.id.row_memo);

            convertView.setTag(holder);
            final ViewHolder watched = holder;

            // This watcher is added once per inflated view and reads the position the view is
            // bound to now from its holder, so a view reused at another position follows it.
            holder.text3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only row 1 writes. Every change, including a programmatic setText, replaces
                    // memo with the field's full current text.
                    if(watched.position==1)
                        RegistMedicineActivity.memo = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ModelRegistMemo country = countryList.get(position);
        // Must be set before the setText calls below. setText fires onTextChanged, so binding row
        // 1 copies its stored third text into RegistMedicineActivity.memo, while binding row 0
        // does not touch it.
        holder.position = position;
        holder.text1.setText(country.getText1());
        holder.text2.setText(country.getText2());
        holder.text3.setText(country.getText3());

        // Row 0 uses layout1 with 16sp texts; row 1 swaps to layout2.
        if(position == 0){
            holder.layout1.setVisibility(View.VISIBLE);
            holder.layout2.setVisibility(View.GONE);
            holder.text1.setTextSize(16);
            holder.text2.setTextSize(16);
        } else if(position == 1){
            holder.layout1.setVisibility(View.GONE);
            holder.layout2.setVisibility(View.VISIBLE);
        }

        return convertView;

    }
}
