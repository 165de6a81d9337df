/*
 * Lets the user enter a dose amount and its unit, prefilled from the starting intent's "QUANTITY"
 * and "UNIT" extras. Pressing the top-bar button hands both back to the caller with RESULT_OK, as
 * "value_1" (a float) and "value_2" (a string). button1 to button5 each overwrite the unit field
 * with a fixed unit word.
 */
package jp.co.fenvelin.android.okusurinote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SetQuantityActivity extends Activity {
	/**
	 * et1 is the amount field and et2 the unit field. They are assigned after the click listener
	 * that reads them is built, which works because that listener can only run once onCreate has
	 * returned.
	 */
	EditText et1;
	EditText et2;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_setquantity);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.include_layout);
				
		LayoutInflater layoutInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The bar is inflated without a parent and only attached further down, into
		// include_layout.
		LinearLayout dynamicLayout = (LinearLayout) layoutInflater.inflate(R.layout.include_upbar_button_left, null);
		
		Button button = (Button) dynamicLayout.findViewById(R.id.ButtonLEFT);
		button.setTextSize(12);
		button.setText("お薬登録");
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// An empty amount field is returned as -1, the same value used as the "QUANTITY"
				// default. Any other text goes through Float.parseFloat, and text that is no
				// number, such as a lone ".", is returned as -1 too.
				float quantity = -1;
				if (!et1.getText().toString().equals("")){
					try {
						quantity = Float.parseFloat(et1.getText().toString());
					} catch (NumberFormatException e) {
						quantity = -1;
					}
				}
				String unit = et2.getText().toString();
				
				Intent intent = new Intent();
				intent.putExtra("value_1", quantity);
				intent.putExtra("value_2", unit);
				// This is the only place a result is set, so leaving by the back key gives the
				// caller the activity's default RESULT_CANCELED with no data.
				setResult(RESULT_OK, intent);		
				finish();
			}
		});
		
		TextView textView = (TextView) dynamicLayout.findViewById(R.id.TextCENTER);
		textView.setText("服薬量");
		
		linearLayout.addView(dynamicLayout);
		
	    
	    Intent intent = getIntent();
	    Float quantity = intent.getFloatExtra("QUANTITY", -1);
	    String unit = intent.getStringExtra("UNIT");

	    et1 = (EditText)findViewById(R.id.editText1);
		et2 = (EditText)findViewById(R.id.editText2);
		
		// Only a positive amount is shown, so the -1 default or a stored 0 leaves the field empty.
		// A value of 2 is shown as "2.0" by String.valueOf.
		if (quantity > 0){
			et1.setText(String.valueOf(quantity));
		}
		et2.setText(unit);
		
		// Asks for the soft keyboard to stay shown, so typing can start at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	public void button1(View v){
		et2.setText("錠");
	}

	public void button2(View v){
		et2.setText("包");
	}
	
	public void button3(View v){
		et2.setText("mg");
	}
	
	public void button4(View v){
		et2.setText("ml");
	}

	public void button5(View v){
		et2.setText("滴");
	}


}
