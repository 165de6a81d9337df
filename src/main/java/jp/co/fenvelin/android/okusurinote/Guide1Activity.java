/*
 * Shows the lo_guide1 layout; buttonClose takes a View, as an XML onClick handler must, and
 * finishes the activity.
 */
package jp.co.fenvelin.android.okusurinote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The usage guide page.
 */
public class Guide1Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_guide1);
	}

	public void buttonClose(View view) {
		finish();
	}
}
