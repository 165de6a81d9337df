/*
 * Shows a one-row list for the missed-dose alert, labelled with the delay stored under
 * "REMINDER_TIME_NUM" through WrapperShared. Tapping the row opens a single-choice dialog whose
 * taps write check_number at once. OK logs the choice, saves it and rebuilds the screen, while
 * Cancel or the back key puts back the earlier value. ITEMS, TERMS and GA_ACTION are parallel
 * arrays: index i of each describes the same choice, with TERMS holding minutes and 0 meaning no
 * alert.
 */
package jp.co.fenvelin.android.okusurinote;

import Model.ModelSetAlert;

import adapter.AdapterSetAlert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.library.core.PRAnalytics;

import java.util.ArrayList;

import org.torvolor.util.WrapperShared;

public class SetReminderActivity extends Activity {

	/**
	 * Minutes used when nothing is stored yet. 30 matches TERMS index 5, shown as "30分後".
	 */
	public static final int DEFAULT_TIME_NUM = 30;

	private final CharSequence[] ITEMS = {"アラートで通知しない", "5分後", "10分後", "15分後", "20分後", "30分後", "1時間後", "2時間後", "3時間後"};
	private final int[] TERMS = {0, 5, 10, 15, 20, 30, 60, 120, 180};
	private final CharSequence[] GA_ACTION = {"通知しない", "5分後", "10分後", "15分後", "20分後", "30分後", "1時間後", "2時間後", "3時間後"};
	
	/**
	 * Holds a minute value from TERMS, not a list index, and is shared between the list row and
	 * the dialog listeners.
	 */
	private int check_number;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_set_reminder);
		IncludeTopBar();
		displayListView();
	}
	
	// Listview設定 //
	private void displayListView() {

		ArrayList<ModelSetAlert> alertList = new ArrayList<ModelSetAlert>();

		WrapperShared wShared = new WrapperShared(this);
		check_number = wShared.getInt("REMINDER_TIME_NUM", DEFAULT_TIME_NUM);
		String text2 = getCheckText(check_number);
		ModelSetAlert alert = new ModelSetAlert(0, "お薬飲み忘れアラート", text2);
		alertList.add(alert);
		
		AdapterSetAlert dataAdapter = new AdapterSetAlert(this, R.layout.line_set_alert, alertList);
		final ListView listView = (ListView) findViewById(R.id.listView);

		listView.setAdapter(dataAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				// Each tap in the dialog writes check_number at once. This copy lets Cancel, or
				// the back key, restore the value held before the dialog opened.
				final int old_check_number = check_number;
				// The dialog needs an index, so the stored minutes are mapped back to one; 60
				// gives index 6.
				int checked_index = getCheckIndex(check_number);
				
				new AlertDialog.Builder(SetReminderActivity.this)
					.setTitle("通知したい時間を選択してください")
					.setSingleChoiceItems(ITEMS, checked_index, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final int item = TERMS[which];
							System.out.println("item:" + item);
							// Stores minutes, not the tapped index: tapping the eighth entry
							// (which 7) sets 120.
							check_number = item;
						}
					})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							System.out.println("id:" + check_number);
							sendGA(check_number);
							WrapperShared wShared = new WrapperShared(getApplicationContext());
							wShared.saveInt("REMINDER_TIME_NUM", check_number);
							// Running onCreate again sets a fresh content view and rereads the
							// stored value, so the row text shows the new choice.
							onCreate(null);
						}
					})
					.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							check_number = old_check_number;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							check_number = old_check_number;
						}
					})
					.show();
			}
		});
	}
	
	/**
	 * Linear search of TERMS. A value that is not found, such as 45, falls back to index 0, so "no
	 * alert" is preselected.
	 */
	private int getCheckIndex(int _num){
		for (int i = 0; i < TERMS.length; i++){
			if (_num == TERMS[i]){
				return i;
			}
		}
		return 0;
	}

	/**
	 * Same lookup as getCheckIndex but returns the label; an unknown value is labelled as
	 * ITEMS[0].
	 */
	private String getCheckText(int _num){
		for (int i = 0; i < TERMS.length; i++){
			if (_num == TERMS[i]){
				return ITEMS[i].toString();
			}
		}
		return ITEMS[0].toString();
	}
	
	// ActionBar設定 //
	private void IncludeTopBar(){

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.include_layout);
		
		LayoutInflater layoutInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dynamicLayout = (LinearLayout) layoutInflater.inflate(R.layout.include_upbar_button_left, null);
		
		Button button1 = (Button) dynamicLayout.findViewById(R.id.ButtonLEFT);
		button1.setText("戻る");
		button1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView textView = (TextView) dynamicLayout.findViewById(R.id.TextCENTER);
		textView.setText("お薬飲み忘れアラート");
		
		linearLayout.addView(dynamicLayout);
		
	}
	
	/**
	 * Sends one analytics event named with the matching GA_ACTION label; a value not in TERMS
	 * sends nothing.
	 */
	private void sendGA(int _time){
		for (int i = 0; i < TERMS.length; i++){
			if (_time == TERMS[i]){
				//GA//
				PRAnalytics.getInstance().log(
						"ユーザー操作", 
						"飲み忘れアラート" + "_" + GA_ACTION[i],
						"");
				break;
			}
		}
	}
}
