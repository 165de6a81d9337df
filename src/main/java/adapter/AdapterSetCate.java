/*
 * Renders each ModelSetCate as one line of text in a list row. The constructor copies the given
 * rows into its own list. getView inflates a row view once, keeps its text view in a ViewHolder
 * stored as the view's tag, and on every call fills that text from the row at the requested
 * position.
 */
package adapter;

import Model.ModelSetCate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenvelin.android.okusurinote.R;

public class AdapterSetCate extends ArrayAdapter<ModelSetCate> {

    private ArrayList<ModelSetCate> cateList;

    public AdapterSetCate(Context context, int textViewResourceId,
                      ArrayList<ModelSetCate> cateList) {
        super(context, textViewResourceId, cateList);
        // getView reads rows from this copy by position, so the rows shown are the ones present at
        // construction.
        this.cateList = new ArrayList<ModelSetCate>();
        this.cateList.addAll(cateList);
    }

    private class ViewHolder {
        TextView text1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The fixed line_text_arrow layout is inflated here, so the resource id passed to the
            // constructor does not shape the row view.
            convertView = vi.inflate(R.layout.line_text_arrow, null);

            holder = new ViewHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.row_text1);


            convertView.setTag(holder);

        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ModelSetCate cate = cateList.get(position);
        holder.text1.setText(cate.getText());


        return convertView;

    }

}
