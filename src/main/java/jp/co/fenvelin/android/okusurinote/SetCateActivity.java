/*
 * Lets the user manage the medicine categories kept in the category table: it lists every row,
 * renames a row on tap, deletes one on long press and adds a row with a placeholder name from the
 * top bar. Each change opens its own HelperTable connection, writes, closes it and then calls
 * onCreate(null). That call sets the layout again, rebuilds the top bar and re-reads the table, so
 * the screen always shows what is in the database. cateList is built fresh on each reload and
 * shared with the long-press handler, which uses it to refuse deleting the last category.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.HelperTable;
import Model.ModelSetCate;
import Model.dbBackup;

import adapter.AdapterSetCate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SetCateActivity extends Activity {

	/**
	 * Platform line separator, used twice in the delete prompt to leave a blank line between the
	 * question and the category name.
	 */
	String BR = System.getProperty( "line.separator" );

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_set_cate);

		// Both calls look up views in the layout set on the line above, so setContentView must run
		// first.
		IncludeTopBar();

		displayListView();
	}

	/**
	 * Reads every row of the category table into cateList, with column 0 as the id and column 1
	 * as the name, then binds it to the list. The long-press handler captures this list to count
	 * how many categories exist.
	 */
	private void displayListView() {

		// Declared final so the anonymous long-press listener can read it; a new list on each
		// reload keeps rows from piling up across reloads.
		final ArrayList<ModelSetCate> cateList = new ArrayList<ModelSetCate>();	//お薬カテゴリしゅとく

		HelperTable helperTable = new HelperTable(this);
		SQLiteDatabase db = helperTable.getWritableDatabase();
			String sql = "select * from "+HelperTable.tb_name_cate+";";
			try{
				// The loop runs getCount times after moveToFirst, so an empty table gives zero
				// passes and an empty list.
				SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(sql, null);
				int countcursor = cursor.getCount();
				cursor.moveToFirst();
				for (int i = 0; i < countcursor; i++) {
					// Columns are read by position from select *, so the table must keep the id
					// first and the name second.
					final int cursor_db = cursor.getInt(0);
					final String text = cursor.getString(1);
					cateList.add(new ModelSetCate(cursor_db,text));
					cursor.moveToNext();
				}
				cursor.close();
			}catch(SQLException e){
				Log.e("ERROR", e.toString());
			}
		db.close();

		//--------------------------------------------------
		AdapterSetCate dataAdapter = new AdapterSetCate(this, R.layout.line_text_arrow, cateList);
		ListView listView = (ListView) findViewById(R.id.listView);
		// Assign adapter to ListView
		listView.setAdapter(dataAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter returns the same ModelSetCate objects held in cateList, so the id
				// here is the row's database id.
				ModelSetCate cate = (ModelSetCate) parent.getItemAtPosition(position);
				final int cate_db_id = cate.getId(); //選択ID
				String editText = cate.getText();	//テキスト
				// The field is prefilled with the current name, so pressing OK without edits
				// writes the same name back.
				final EditText editView = new EditText(SetCateActivity.this);
				editView.setText(editText);
				editView.setInputType( InputType.TYPE_CLASS_TEXT );
				AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(SetCateActivity.this);
 				alertDialogBuilder.setTitle("お薬カテゴリ名を編集")
						.setView(editView)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
								String catename = editView.getText().toString();
								// Only an exactly empty string is rejected; a name of spaces such
								// as "  " passes and is saved.
								if (catename.equals("")) {
									new AlertDialog.Builder(SetCateActivity.this)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setTitle("エラー")
											.setMessage("カテゴリ名を入力してください")
											.setPositiveButton("OK", null)
											.show();
								} else {
									HelperTable helperTable = new HelperTable(getApplicationContext());
									SQLiteDatabase db = helperTable.getWritableDatabase();
										ContentValues values = new ContentValues();
										values.put("name",catename);
										// The id is bound as a string parameter, for example 5
										// becomes "5", and only the row with that _id is changed.
										db.update(HelperTable.tb_name_cate, values, "_id = ?", new String[]{cate_db_id + ""});
									db.close();
									// Reloads the whole screen from the database so the list shows
									// the new name before the toast appears.
									onCreate(null);	//onCreateやり直し
									Toast.makeText(getApplicationContext(), "保存しました", Toast.LENGTH_LONG).show();
								}
							}
						})
						.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							// Nothing to undo here; the builder's button closes the dialog and the
							// database is untouched.
							public void onClick(DialogInterface dialog, int whichButton){

							}
						})
						.show();

			}
		});
		//-----------------------------------
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ModelSetCate cate = (ModelSetCate) parent.getItemAtPosition(position);
				final int cate_db_id = cate.getId(); //選択ID
				String text = cate.getText();	//テキスト
				new AlertDialog.Builder(SetCateActivity.this)	
					.setTitle("データ削除")
					.setMessage("選択したデータを削除しますか？"+BR + BR + "カテゴリ名："+text)
					.setIcon(R.drawable.error)
					.setPositiveButton("削除", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							// cateList holds the rows read when the list was last built.
							// Requiring at least two means one category always remains after a
							// delete.
							if (cateList.size() >= 2) {
								HelperTable helperTable = new HelperTable(getApplicationContext());
								SQLiteDatabase db = helperTable.getWritableDatabase();
								// Removes the row whose _id equals the tapped id; no other
								// category rows are touched.
								db.delete(HelperTable.tb_name_cate, "_id = '"+cate_db_id+"'" , null);
								db.close();
								// Runs after the row is removed, clearing backup data tied to the
								// same category id.
								dbBackup DM = new dbBackup(SetCateActivity.this); //dbメイン
								DM.DeleteBackupCate(cate_db_id);	//データベースバックアップ
								onCreate(null);	//onCreateやり直し
							} else{
								new AlertDialog.Builder(SetCateActivity.this)
										.setIcon(android.R.drawable.ic_dialog_info)
										.setTitle("エラー")
										.setPositiveButton("OK", null)
										.setMessage("お薬カテゴリは最低1個以上登録してください")
										.show();
							}
						}
					})
					.setNegativeButton("キャンセル", null)
					.show();
				// Returning true marks the long press as handled, so the tap listener does not
				// also open the rename dialog.
				return true;
			}
		});
	}

	/**
	 * Inflates the shared top bar into include_layout: the left button closes the screen and the
	 * right one adds a category, then reloads.
	 */
	private void IncludeTopBar() {
		LinearLayout ll_1 = (LinearLayout) findViewById(R.id.include_layout);
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; it becomes visible only when added to ll_1 at the end of this
		// method.
		LinearLayout ll = (LinearLayout)layoutInflater.inflate(R.layout.include_upbar_buttons, null);
		Button LeftButton = (Button) ll.findViewById(R.id.ButtonLEFT);
		LeftButton.setText("戻る");
		LeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without setting a result.
				finish();	//閉じる
			}
		});
		Button RightButton = (Button) ll.findViewById(R.id.ButtonRIGHT);
		RightButton.setText("追加");
		RightButton.setOnClickListener(new View.OnClickListener() { //-----------追加------------------
			@Override
			public void onClick(View v) {
				HelperTable helperTable = new HelperTable(getApplicationContext());
				SQLiteDatabase db = helperTable.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("name","新しいお薬カテゴリ");
					// Only the name is set, and repeated taps add more rows with the same
					// placeholder name since no duplicate check is made.
					db.insert(HelperTable.tb_name_cate, null, values);
				db.close();
				// Reload so the new placeholder row appears in the list, ready to be renamed by a
				// tap.
				onCreate(null);	//onCreateやり直し
			}
		});
		TextView CenterText = (TextView) ll.findViewById(R.id.TextCENTER);
		CenterText.setText("カテゴリ管理");
		ll_1.addView(ll);
	}
}
