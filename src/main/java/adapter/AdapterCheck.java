/*
 * Binds check rows to list items with each row's texts, image and checked state, and writes a
 * record to the check table whenever a box is ticked. The date comes from the row's packed sort
 * date or, when that is 0, from CheckActivity.sel_y, sel_m and sel_d. The inserted row id is kept
 * on the model, so unticking can delete that record by id and then remove its backup through
 * dbBackup. ImageResize is a standalone helper that picks a bitmap sample size.
 */
package adapter;

import Model.HelperTable;
import Model.ModelCheck;
import Model.dbBackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.fenvelin.android.okusurinote.CheckActivity;
import jp.co.fenvelin.android.okusurinote.R;

public class AdapterCheck extends ArrayAdapter<ModelCheck> {

    /**
     * A copy of the rows made at construction; getView binds from this copy.
     */
    private ArrayList<ModelCheck> shoujouList = new ArrayList<ModelCheck>();
    private int id;
    private Context context;

    public AdapterCheck(Context context, int resId, ArrayList<ModelCheck> countryList) {
        super(context, resId, countryList);
        this.shoujouList.addAll(countryList);
        id = resId;
        this.context = context;
    }

    private class ViewHolder {
        TextView text1;
        TextView text2;
        ImageView iv;
        LinearLayout back_ll;
        CheckBox checkbox;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;
        AdapterCheck.ViewHolder holder = null;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(id, null);

            holder = new AdapterCheck.ViewHolder();
            holder.iv = (ImageView) view.findViewById(R.id.row_image);
            holder.checkbox = (CheckBox) view.findViewById(R.id.checkBox1);
            holder.text1 = (TextView) view.findViewById(R.id.row_text1);
            holder.text2 = (TextView) view.findViewById(R.id.row_text2);
            holder.back_ll = (LinearLayout) view.findViewById(R.id.linear_layout);
            view.setTag(holder);

            // Attached once per inflated view. The row model comes from the checkbox tag, which
            // each bind resets, so recycled views act on the current row.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckBox checkBox = (CheckBox) v;
                    ModelCheck rowCheck = (ModelCheck)checkBox.getTag();
                    rowCheck.setSelected(checkBox.isChecked());

                    HelperTable helper = new HelperTable(getContext());
                    SQLiteDatabase db = helper.getWritableDatabase();

                    if( checkBox.isChecked() ){

                        int med_id = 0;
                        int time_id = 0;
                        int check_time_h = 0;
                        int check_time_m = 0;
                        int check_date_y = 0;
                        int check_date_m = 0;
                        int check_date_d = 0;

                        med_id = rowCheck.getDbid();
                        // The sort value doubles as the time id; a sort of 0 leaves the stored
                        // hour and minute at 0.
                        time_id = rowCheck.getSort();

                        if( rowCheck.getSort() != 0) {
                            check_time_h = rowCheck.getTimeH();
                            check_time_m = rowCheck.getTimeM();
                        }

                        if(rowCheck.getSortDate() != 0) {
                            // The sort date packs year, month and day as decimal digits; for
                            // example, 120304 gives year 12, month 3 and day 4.
                            check_date_y = rowCheck.getSortDate() / 10000;
                            check_date_m = rowCheck.getSortDate() % 10000 / 100;
                            check_date_d = rowCheck.getSortDate() % 100;

                        } else {
                            check_date_y = CheckActivity.sel_y;
                            check_date_m = CheckActivity.sel_m;
                            check_date_d = CheckActivity.sel_d;
                        }

                        ContentValues cv = new ContentValues();
                        cv.put("check_date_y", check_date_y);
                        cv.put("check_date_m", check_date_m);
                        cv.put("check_date_d", check_date_d);
                        cv.put("med_dbid", med_id);
                        cv.put("time_dbid", time_id);
                        cv.put("check_flag", 1);
                        cv.put("check_time_h", check_time_h);
                        cv.put("check_time_m", check_time_m);

                        // No existing record is looked up first, so each tick inserts. The
                        // returned id, cast to int, replaces the model's check id.
                        int rowid = (int) db.insert(helper.tb_name_check, null, cv);
                        rowCheck.setDbidC(rowid);

                        db.close();

                        Toast.makeText(getContext(), "服用しました！", Toast.LENGTH_LONG).show();

                    }else{

                        // 未選択に戻す処理
                        int remove_id = rowCheck.getDbidC();
                        System.out.println("デリート準備中");
                        if(remove_id > 0){
                            // Deletes only the record with this id, which is bound as a query
                            // argument.
                            String whereClause = String.valueOf(remove_id);
                            try {
                                db.delete(helper.tb_name_check, "_id = ?",
                                        new String[]{whereClause});
                            } finally {
                                // If the delete throws, the finally still closes the database and
                                // the backup removal below is skipped.
                                db.close();
                            }

                            // バックアップも削除
                            dbBackup db_backup = new dbBackup(context);
                            db_backup.DeleteBackupCheck(remove_id);

                            System.out.println("デリートしました");

                        }else{
                            db.close();
                        }
                    }
                }
            });

        }else {
            holder = (AdapterCheck.ViewHolder) view.getTag();
        }
        ModelCheck rowCheck = shoujouList.get(position);
        holder.checkbox.setChecked(rowCheck.isSelected());
        holder.checkbox.setTag(rowCheck);
        holder.text1.setText(rowCheck.getText1());
        holder.text2.setText(rowCheck.getText2());
        holder.iv.setTag(rowCheck);

        // 画像を登録しているとき
        rowCheck.getImage();
        // An empty image string falls back to the bundled no_image drawable; any other value is
        // parsed as a URI and loaded through AdapterSetImage.
        if (!rowCheck.getImage().isEmpty()) {
            Uri uri = Uri.parse(rowCheck.getImage());
            AdapterSetImage.setImageView(context, uri, holder.iv, 4);
        } else {
            holder.iv.setImageResource(R.drawable.no_image);
        }

        // Rows with sort 0 get a pink tint and all others white; both colours are set on every
        // bind because views are recycled.
        if(rowCheck.getSort() == 0){
            holder.back_ll.setBackgroundColor(0xFFffcccc);
        }else{
            holder.back_ll.setBackgroundColor(0xFFffffff);
        }

        return view;
    }

    /**
     * Returns a downscale factor from the decoded bounds in options: 1 when the image already fits
     * both limits, otherwise the shorter side divided by its matching limit, rounded. For example,
     * 4000x3000 against 400x300 divides 3000 by 300 and gives 10, while 1000x100 against 500x500
     * rounds 0.2 down to 0.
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
