/*
 * Lists ModelSetMedCate rows as a checkbox beside a text and stores each tick in the row's model.
 * A row view is inflated once, with a single click listener on its checkbox. Every bind restores
 * the model's checked state, tags the checkbox with that model and sets the text, so the listener
 * always writes to the row the view currently shows.
 */
package adapter;

import Model.ModelSetMedCate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.co.fenvelin.android.okusurinote.R;

import java.util.ArrayList;

public class AdapterSetMedCate extends ArrayAdapter<ModelSetMedCate> {

    private ArrayList<ModelSetMedCate> cateList;
    private int id;

    public AdapterSetMedCate(Context context, int resId,
                               ArrayList<ModelSetMedCate> cateList) {
        super(context, resId, cateList);
        this.cateList = new ArrayList<ModelSetMedCate>();
        // Copy read by position in getView. It holds the caller's model objects, so selections set
        // here can be read from them.
        this.cateList.addAll(cateList);
        this.id = resId;
    }

    private class ViewHolder {
        TextView text1;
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
            // This layout uses the id text for its label, unlike the row_text ids in the other
            // rows.
            holder.text1 = (TextView) convertView.findViewById(R.id.text);

            convertView.setTag(holder);


            holder.checkbox.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v ;
                    ModelSetMedCate cate = (ModelSetMedCate) cb.getTag();

                    cate.setSelected(cb.isChecked());
                }
            });
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ModelSetMedCate cate = cateList.get(position);

        // setChecked does not fire the click listener, so binding leaves the model unchanged.
        holder.checkbox.setChecked(cate.isSelected());
        holder.checkbox.setTag(cate);
        holder.text1.setText(cate.getText1());


        return convertView;

    }

}
