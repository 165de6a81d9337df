/*
 * Binds medicine rows to list items with two texts, an optional status label and an image. The
 * label depends on the row's interval and flag: an interval of 7 shows 頓服薬 in blue, otherwise a
 * non-zero flag shows 服用中 in red, and with neither the label stays hidden. Images come from the
 * row's URI through AdapterSetImage, or fall back to a bundled drawable.
 */
package adapter;

import Model.ModelMedicineList;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenvelin.android.okusurinote.R;

public class AdapterMedicineList extends ArrayAdapter<ModelMedicineList> {

    /**
     * A copy of the rows taken at construction; getView reads positions from it.
     */
    private ArrayList<ModelMedicineList> countryList = new ArrayList<ModelMedicineList>();
    private int id;
    private Context mContext;

    public AdapterMedicineList(Context context, int resId, ArrayList<ModelMedicineList> countryList) {
        super(context, resId, countryList);
        this.countryList.addAll(countryList);
        id = resId;
        mContext = context;
    }

    private class ViewHolder {
        TextView text1;
        TextView text2;
        TextView text3;
        ImageView iv;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        View view = v;
        ViewHolder holder = null;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(id, null);

            holder = new ViewHolder();
            holder.iv = (ImageView) view.findViewById(R.id.row_image);
            holder.text1 = (TextView) view.findViewById(R.id.row_text1);
            holder.text2 = (TextView) view.findViewById(R.id.row_text2);
            holder.text3 = (TextView) view.findViewById(R.id.row_text3);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        ModelMedicineList shoujou = countryList.get(position);
        holder.text1.setText(shoujou.getText1());
        holder.text2.setText(shoujou.getText2());
        // Hidden first on every bind, so a recycled view does not keep the previous row's label.
        holder.text3.setVisibility(View.GONE);

        int flag = shoujou.getFlag();
        int interval = shoujou.getInterval();

        // The interval test comes first, so a row with interval 7 and a non-zero flag shows only
        // 頓服薬.
        if(interval == 7) {
            holder.text3.setVisibility(View.VISIBLE);
            holder.text3.setText("頓服薬");
            holder.text3.setTextColor(Color.BLUE);
        }else if(flag != 0){
            holder.text3.setVisibility(View.VISIBLE);
            holder.text3.setText("服用中");
            holder.text3.setTextColor(Color.RED);
        }

        holder.iv.setTag(shoujou);
        // 画像を登録しているとき
        if (!shoujou.getImage().isEmpty()) {
            // A non-empty image string is treated as a URI; an empty one shows the no_image
            // drawable.
            Uri uri = Uri.parse(shoujou.getImage());
            AdapterSetImage.setImageView(mContext, uri, holder.iv, 4);
        } else {
            holder.iv.setImageResource(R.drawable.no_image);
        }

        return view;
    }

    /**
     * Same computation as AdapterCheck.ImageResize: 1 when the bounds fit, else the shorter side
     * over its limit, rounded. For example, 600x800 against 300x300 gives round(600/300) = 2.
     */
    public static int ImageResize(BitmapFactory.Options options, int width, int height) {
        final int orgHeight = options.outHeight;
        final int orgWidth = options.outWidth;
        int inImageSize = 1;
        if (orgHeight <= height && orgWidth <= width) return inImageSize;
        if (orgWidth > orgHeight) {
            inImageSize = Math.round((float) orgHeight / (float) height);
        } else {
            inImageSize = Math.round((float) orgWidth / (float) width);
        }
        return inImageSize;
    }
}
