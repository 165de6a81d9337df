/*
 * Lets the user manage the family members kept in the member table: it lists them, renames on tap,
 * deletes on long press and adds a row with a placeholder name from the top bar. Rows are id and
 * name pairs, so the ModelSetCate and AdapterSetCate types of the category screen are reused. Each
 * change opens its own HelperTable connection, writes, closes it and calls onCreate(null), which
 * sets the layout again and re-reads the table. The long-press handler counts memberList to refuse
 * deleting the last member, and a delete also calls dbBackup.DeleteBackupUser with the same id.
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

public class SetMemberActivity extends Activity {

	/**
	 * Platform line separator, used to leave a blank line before the member name in the delete
	 * prompt.
	 */
	String BR = System.getProperty( "line.separator" );

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_set_member);

		// Both calls look up views in the layout set just above, so setContentView must run first.
		IncludeTopBar();

		displayListView();
	}

	/**
	 * Reads every member row into memberList, with column 0 as the id and column 1 as the name.
	 * The long-press handler captures this list to count how many members exist.
	 */
	private void displayListView() {

		// Final so the long-press listener can read it; a new list per reload keeps earlier rows
		// from being listed twice.
		final ArrayList<ModelSetCate> memberList = new ArrayList<ModelSetCate>();	//かぞく取得

		HelperTable helperTable = new HelperTable(this);
		SQLiteDatabase db = helperTable.getWritableDatabase();
		String sql = "select * from "+HelperTable.tb_name_member+";";
		try{
			// The loop runs getCount times after moveToFirst, so an empty table gives zero passes.
			SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(sql, null);
			int countcursor = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < countcursor; i++) {
				// Columns are read by position from select *, so the id must be first and the name
				// second.
				final int cursor_db = cursor.getInt(0);
				final String text = cursor.getString(1);
				memberList.add(new ModelSetCate(cursor_db,text));
				cursor.moveToNext();
			}
			cursor.close();
		}catch(SQLException e){
			Log.e("ERROR", e.toString());
		}
		db.close();

		//--------------------------------------------------
		AdapterSetCate dataAdapter = new AdapterSetCate(this, R.layout.line_text_arrow, memberList);
		ListView listView = (ListView) findViewById(R.id.listView);
		// Assign adapter to ListView
		listView.setAdapter(dataAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ModelSetCate member = (ModelSetCate) parent.getItemAtPosition(position);
				final int member_db_id = member.getId(); //選択ID
				String editText = member.getText();	//テキスト
				// Prefilled with the current name, so OK without edits writes the same name back.
				final EditText editView = new EditText(SetMemberActivity.this);
				editView.setText(editText);
				editView.setInputType( InputType.TYPE_CLASS_TEXT );
				AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(SetMemberActivity.this);
 				alertDialogBuilder.setTitle("お薬カテゴリ名を編集")
						.setView(editView)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
								String member_name = editView.getText().toString();
								// Only an exactly empty string is rejected; spaces alone pass and
								// are saved.
								if (member_name.equals("")) {
									new AlertDialog.Builder(SetMemberActivity.this)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setTitle("エラー")
											.setMessage("かぞく名を入力してください")
											.setPositiveButton("OK", null)
											.show();
								} else {
									HelperTable helperTable = new HelperTable(getApplicationContext());
									SQLiteDatabase db = helperTable.getWritableDatabase();
										ContentValues values = new ContentValues();
										values.put("name",member_name);
										// The id is bound as a string parameter, for example 3
										// becomes "3", so only that member row changes.
										db.update(HelperTable.tb_name_member, values, "_id = ?", new String[]{member_db_id + ""});
									db.close();
									// Reloads the screen from the database so the list shows the
									// new name.
									onCreate(null);	//onCreateやり直し
									Toast.makeText(getApplicationContext(), "保存しました", Toast.LENGTH_LONG).show();
								}
							}
						})
						.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							// No action; the builder's button closes the dialog and the database
							// is untouched.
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
				ModelSetCate member = (ModelSetCate) parent.getItemAtPosition(position);
				final int member_db_id = member.getId(); //選択ID
				String text = member.getText();	//テキスト
				new AlertDialog.Builder(SetMemberActivity.this)
					.setTitle("データ削除")
					.setMessage("選択したデータを削除しますか？"+BR + BR + "かぞく名："+text)
					.setIcon(R.drawable.error)
					.setPositiveButton("削除", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							// memberList holds the rows read when the list was last built.
							// Requiring at least two means one member always remains after a
							// delete.
							if (memberList.size() >= 2) {
								HelperTable helperTable = new HelperTable(getApplicationContext());
								SQLiteDatabase db = helperTable.getWritableDatabase();
								// Removes only the row whose _id equals the long-pressed id.
								db.delete(HelperTable.tb_name_member, "_id = '"+member_db_id+"'" , null);
								db.close();
								// Runs after the row is removed, clearing backup data tied to the
								// same member id.
								dbBackup DM = new dbBackup(SetMemberActivity.this); //dbメイン
								DM.DeleteBackupUser(member_db_id);	//データベースバックアップ
								onCreate(null);	//onCreateやり直し
							} else{
								new AlertDialog.Builder(SetMemberActivity.this)
										.setIcon(android.R.drawable.ic_dialog_info)
										.setTitle("エラー")
										.setPositiveButton("OK", null)
										.setMessage("かぞくは最低1個以上登録してください")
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
	 * Inflates the shared top bar into include_layout: the left button closes the screen, the
	 * right one adds a member and reloads.
	 */
	private void IncludeTopBar() {
		LinearLayout ll_1 = (LinearLayout) findViewById(R.id.include_layout);
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; it appears only once added to ll_1 at the end of this method.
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
					values.put("name","新しいかぞく");
					// Only the name is set; repeated taps add more rows with the same placeholder
					// name.
					db.insert(HelperTable.tb_name_member, null, values);
				db.close();
				// Reload so the new row shows and can be renamed by a tap.
				onCreate(null);	//onCreateやり直し
			}
		});
		TextView CenterText = (TextView) ll.findViewById(R.id.TextCENTER);
		CenterText.setText("かぞく管理");
		ll_1.addView(ll);
	}
}
