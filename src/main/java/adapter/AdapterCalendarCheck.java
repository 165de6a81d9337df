/*
 * Binds calendar check rows to list items and turns each checkbox tap into a write on the check
 * table for the date in CalendarActivity.sel_y, sel_m and sel_d. Ticking inserts a record when
 * check_db finds none for that date, medicine and time, keeps the new row id on the model and
 * reselects the day in CalendarView. Unticking deletes through deleteBugAlart and also reselects
 * the day. getView styles the first row as a header, tints rows by sort value and overlays rows
 * whose medicine id is in the trash list.
 */
package adapter;

import Model.DBTrashEntity;
import Model.HelperTable;
import Model.ModelCalendarCheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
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

import jp.co.fenvelin.android.okusurinote.CalendarActivity;
import jp.co.fenvelin.android.okusurinote.R;

import org.torvolor.view.calendar.CalendarView;

public class AdapterCalendarCheck extends ArrayAdapter<ModelCalendarCheck> {

    /**
     * A copy of the rows taken at construction; getView binds from this copy, while the trash
     * check reads through getItem.
     */
    private ArrayList<ModelCalendarCheck> shoujouList = new ArrayList<ModelCalendarCheck>();
    private int id;
    Context context;
    /**
     * Entries whose med id matches a row's db id get the overlay; a null list skips the check.
     */
    private ArrayList<DBTrashEntity> trashList;
    /**
     * Static, so every instance of this adapter shares one value; nothing in this class reads it.
     */
    private static long tmp_dbid;

    public AdapterCalendarCheck(Context context, int resId, ArrayList<ModelCalendarCheck> countryList, ArrayList<DBTrashEntity> trashList) {
        super(context, resId, countryList);
        this.shoujouList.addAll(countryList);
        id = resId;
        this.context = context;
        this.trashList = trashList;
    }

    private class ViewHolder {
        TextView text1;
        TextView text2;
        ImageView iv;
        LinearLayout line_layout;
        CheckBox checkbox;
        View overlay;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;
        ViewHolder holder = null;


        if (view == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(id, null);

            holder = new ViewHolder();

            holder.line_layout = (LinearLayout) view.findViewById(R.id.linear_layout);
            holder.iv = (ImageView) view.findViewById(R.id.row_image);
            holder.checkbox = (CheckBox) view.findViewById(R.id.checkBox1);
            holder.text1 = (TextView) view.findViewById(R.id.row_text1);
            holder.text2 = (TextView) view.findViewById(R.id.row_text2);
            holder.overlay = (View)view.findViewById(R.id.row_overlay);
            view.setTag(holder);

            // The listener is attached once per inflated view. It finds its row through the
            // checkbox tag, which each bind overwrites, so a recycled view acts on the row it
            // currently shows.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    CheckBox checkBox = (CheckBox) v;
                    ModelCalendarCheck rowCheckCalendar = (ModelCalendarCheck)checkBox.getTag();
                    // Keeps the model in step with the box, so a later bind restores the same
                    // checked state.
                    rowCheckCalendar.setSelected(checkBox.isChecked());

                    HelperTable helper = new HelperTable(getContext());
                    SQLiteDatabase db = helper.getWritableDatabase();

                    if( checkBox.isChecked() ) {
                        int med_id = 0;
                        int time_id = 0;
                        int check_time_h = 0;
                        int check_time_m = 0;

                        med_id = rowCheckCalendar.getDbid();
                        // The row's sort value is stored as the time id; for sort 0 the hour and
                        // minute stay 0.
                        time_id = rowCheckCalendar.getSort();

                        if( rowCheckCalendar.getSort() != 0) {
                            check_time_h = rowCheckCalendar.getTimeH();
                            check_time_m = rowCheckCalendar.getTimeM();
                        }

                        // True only when no record matches the selected date, medicine and time,
                        // so repeated ticks do not add duplicates. When it is false nothing is
                        // inserted and the model keeps its earlier check id, though the toast
                        // still shows.
                        boolean check_flag = check_db(rowCheckCalendar, helper, db);
                        System.out.println(check_flag);

                        ContentValues cv = new ContentValues();
                        cv.put("check_date_y", CalendarActivity.sel_y);
                        cv.put("check_date_m", CalendarActivity.sel_m);
                        cv.put("check_date_d", CalendarActivity.sel_d);
                        cv.put("med_dbid", med_id);
                        cv.put("time_dbid", time_id);
                        cv.put("check_flag", 1);
                        cv.put("check_time_h", check_time_h);
                        cv.put("check_time_m", check_time_m);

                        if(check_flag){
                            System.out.println("insert");
                            // The returned row id is cast to int and kept on the model, so an
                            // untick can find the record to delete.
                            int rowid = (int) db.insert(helper.tb_name_check, null, cv);
                            rowCheckCalendar.setDbidC(rowid);
                        }
                        db.close();
                        Toast.makeText(getContext(), "服用しました！", Toast.LENGTH_LONG).show();

                        // The calendar is given sel_m + 1, while the table stores sel_m unchanged.
                        CalendarView.selectCalendar(CalendarActivity.sel_y, CalendarActivity.sel_m+1, CalendarActivity.sel_d);

                    }else{
                        int remove_id = rowCheckCalendar.getDbidC();
                        // Only a row with a stored check id deletes anything; otherwise the tap
                        // just closes the database.
                        if(remove_id > 0){
                            try {
                                System.out.println("delete");
                                deleteBugAlart(helper, db, remove_id);

                                CalendarView.selectCalendar(CalendarActivity.sel_y, CalendarActivity.sel_m+1, CalendarActivity.sel_d);

                            } finally {
                                // The finally closes the database even if the delete or the
                                // calendar refresh throws.
                                db.close();
                            }
                        }else{
                            db.close();
                        }
                    }
                }
            });

        }else {
            holder = (ViewHolder) view.getTag();
        }
        ModelCalendarCheck rowCheckCalendar = shoujouList.get(position);
        holder.checkbox.setChecked(rowCheckCalendar.isSelected());
        holder.checkbox.setTag(rowCheckCalendar);
        holder.text1.setText(rowCheckCalendar.getText1());
        holder.text2.setText(rowCheckCalendar.getText2());

        // A recycled view may show the overlay; only a row of a trashed medicine shows it below.
        holder.overlay.setVisibility(View.INVISIBLE);
        // Row 0 is drawn as a header with no checkbox, first text or image. The background set in
        // either branch is replaced by the sort-based colour further down.
        if(position==0){
            holder.line_layout.setBackgroundColor(0xFF4391e7);
            holder.text2.setTextColor(0xFFffffff);
            holder.checkbox.setVisibility(View.GONE);
            holder.text1.setVisibility(View.GONE);
            holder.iv.setVisibility(View.GONE);
        } else {
            holder.line_layout.setBackgroundColor(0xFFffffff);
            holder.text2.setTextColor(0xFF666666);
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.text1.setVisibility(View.VISIBLE);
            holder.iv.setVisibility(View.VISIBLE);

            // The overlay, hidden above, shows when an entry matches.
            if(trashList != null) {

                // ゴミ箱にある薬はオーバーレイを表示
                for(int i = 0; i < trashList.size(); i++){
                    // For example, with trash med ids 3 and 5 and a row db id of 5, the loop
                    // matches at index 1 and shows the overlay. With no match, reaching the last
                    // index hides it.
                    int tb_dbid = trashList.get(i).getMed_id();
                    if( tb_dbid == getItem(position).getDbid()){
                        holder.overlay.setVisibility(View.VISIBLE);
                        break;
                    } else if(trashList.size()-1 == i){
                        holder.overlay.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        int sort = rowCheckCalendar.getSort();
        // A sort of -1 gives the blue header colour, 0 a pink tint and any other value white,
        // overriding the colours set above.
        if(sort == -1){
            holder.line_layout.setBackgroundColor(0xFF4391e7);
        } else if(sort == 0){
            holder.line_layout.setBackgroundColor(0xFFffcccc);
        }else{
            holder.line_layout.setBackgroundColor(0xFFffffff);
        }

        return view;
    }

    /**
     * Counts the records in the check table for the selected calendar date, with the row's
     * medicine id and its sort value as the time id. Returns true when that count is zero.
     */
    private boolean check_db(ModelCalendarCheck rowCheckCalendar, HelperTable helper, SQLiteDatabase db){

        boolean check_flag = true;

        int med_id = rowCheckCalendar.getDbid();
        int time_id = rowCheckCalendar.getSort();

        SQLiteCursor cursor_check = (SQLiteCursor) db.rawQuery( "select * from " + helper.tb_name_check + " WHERE" +
                " check_date_y = " + CalendarActivity.sel_y + " AND" +
                " check_date_m = " + CalendarActivity.sel_m + " AND" +
                " check_date_d = " + CalendarActivity.sel_d + " AND" +
                " med_dbid = " + med_id + " AND" +
                " time_dbid = " + time_id + ";", null);

        if( cursor_check.getCount() == 0 ) {
            check_flag = true;
        }else {
            check_flag = false;
        }
        cursor_check.close();

        return check_flag;
    }

    /**
     * Reads the record with the given id and takes its date, medicine and time by column position.
     * It then deletes every record sharing those five values, not only that id. If no record has
     * the id, moveToFirst fails and getInt throws.
     */
    private void deleteBugAlart(HelperTable helper, SQLiteDatabase db, int row_id_del){

        int check_date_y = 0;
        int check_date_m = 0;
        int check_date_d = 0;
        int med_dbid = 0;
        int time_dbid = 0;

        SQLiteCursor cursor_check = (SQLiteCursor) db.rawQuery( "select * from " + helper.tb_name_check + " WHERE" +
                " _id = " + row_id_del + ";", null);
        cursor_check.moveToFirst();

        // Positions 1 to 5 must match the table's column order; reordering the schema would read
        // the wrong values.
        check_date_y = cursor_check.getInt(1);
        check_date_m = cursor_check.getInt(2);
        check_date_d = cursor_check.getInt(3);
        med_dbid = cursor_check.getInt(4);
        time_dbid = cursor_check.getInt(5);

        cursor_check.close();

        String sql = "DELETE from " + helper.tb_name_check + " WHERE" +
                " check_date_y = " + check_date_y + " AND" +
                " check_date_m = " + check_date_m + " AND" +
                " check_date_d = " + check_date_d + " AND" +
                " med_dbid = " + med_dbid + " AND" +
                " time_dbid = " + time_dbid + ";";

        System.out.println(sql);


        db.execSQL(sql);
        cursor_check.close();

    }

    public static long getTmp_dbid() {
        return tmp_dbid;
    }
    public static void setTmp_dbid(long tmp_dbid) {
        AdapterCalendarCheck.tmp_dbid = tmp_dbid;
    }
}
