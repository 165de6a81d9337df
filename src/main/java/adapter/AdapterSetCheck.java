/*
 * Shows settings rows, each with two texts and a switch, and turns switch taps into flags on
 * RegistMedicineActivity. getView inflates a row once, caches its views in a ViewHolder and
 * attaches a single click listener to the switch. Each later bind tags the switch with the current
 * ModelRegistCheck, so a tap updates that model's selected state and, by its id, a static flag
 * shared with the activity. Which texts and switches show depends on the row position.
 */
package adapter;

import Model.ModelRegistCheck;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import jp.co.fenvelin.android.okusurinote.R;
import jp.co.fenvelin.android.okusurinote.RegistMedicineActivity;

public class AdapterSetCheck extends ArrayAdapter<ModelRegistCheck> {

    /**
     * getView reads from this copy by position. It holds the same model objects the caller passed
     * in, so selected states set by taps are visible on them.
     */
    private ArrayList<ModelRegistCheck> countryList;
    private Context mContext;
    /**
     * Layout resource inflated for each new row view.
     */
    private int id;

    public AdapterSetCheck(Context context, int textViewResourceId,
                          ArrayList<ModelRegistCheck> countryList) {
        super(context, textViewResourceId, countryList);
        this.mContext = context;
        this.countryList = new ArrayList<ModelRegistCheck>();
        this.countryList.addAll(countryList);
        this.id = textViewResourceId;
    }

    private class ViewHolder {
        TextView text1;
        TextView text2;
        SwitchCompat tb;
        ImageView iv;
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
            holder.text1 = (TextView) convertView.findViewById(R.id.row_text1);
            holder.text2 = (TextView) convertView.findViewById(R.id.row_text2);
            holder.tb = (SwitchCompat) convertView.findViewById(R.id.toggleButton1);
            holder.iv = (ImageView) convertView.findViewById(R.id.row_image);

            convertView.setTag(holder);


            // Added only when a row view is first inflated. It finds its model through the
            // switch's tag, which getView replaces on every bind, so a recycled view acts on the
            // row it currently shows.
            holder.tb.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    SwitchCompat tb = (SwitchCompat) v ;
                    ModelRegistCheck country = (ModelRegistCheck) tb.getTag();

                    country.setSelected(tb.isChecked());
                    // The model id, not the list position, picks the flag. Id 0 sets check_flag,
                    // id 1 sets alarm_flag and shows or hides seekLinear with it, and id 2 sets
                    // manor_flag. Each flag is 1 when checked and 0 otherwise, and other ids only
                    // update the model.
                    if(country.getId() == 0){
                        if(tb.isChecked()){
                            RegistMedicineActivity.check_flag = 1;
                        } else {
                            RegistMedicineActivity.check_flag = 0;
                        }
                    } else if(country.getId() == 1){
                        if(tb.isChecked()){
                            RegistMedicineActivity.alarm_flag = 1;
                            RegistMedicineActivity.seekLinear.setVisibility(View.VISIBLE);
                        } else {
                            RegistMedicineActivity.alarm_flag = 0;
                            RegistMedicineActivity.seekLinear.setVisibility(View.GONE);
                        }
                    } else if(country.getId() == 2){
                        if(tb.isChecked()){
                            RegistMedicineActivity.manor_flag = 1;
                        } else {
                            RegistMedicineActivity.manor_flag = 0;
                        }
                    }

                }
            });
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ModelRegistCheck country = countryList.get(position);

        holder.text1.setText(country.getText1());
        holder.text2.setText(country.getText2());
        // setChecked does not fire the click listener, so restoring the stored state here leaves
        // the activity flags untouched. The tag is set right after, so the next tap reads this
        // row's model.
        holder.tb.setChecked(country.isSelected());
        holder.tb.setTag(country);

        // 1番目はトグルボタン
        if(position == 0){
            holder.text1.setVisibility(View.VISIBLE);
            holder.text2.setVisibility(View.VISIBLE);
            holder.tb.setVisibility(View.VISIBLE);
            holder.iv.setVisibility(View.GONE);
        }
        // 2番目もトグルボタン
        else if(position == 1){
            holder.text1.setVisibility(View.VISIBLE);
            holder.text2.setVisibility(View.VISIBLE);
            holder.tb.setVisibility(View.VISIBLE);
            holder.iv.setVisibility(View.GONE);
        }
        // 3番目もトグルボタン
        else if(position == 2){
            // The third row hides its second text, unlike the first two.
            holder.text1.setVisibility(View.VISIBLE);
            holder.text2.setVisibility(View.GONE);
            holder.tb.setVisibility(View.VISIBLE);
            holder.iv.setVisibility(View.GONE);
        }
        // Set on every bind, so a recycled view shows no background color.
        holder.linearLayout.setBackgroundColor(Color.TRANSPARENT);

        return convertView;

    }
}
