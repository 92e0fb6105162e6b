/*
 * Entry screen. onCreate initializes MilkShake, inflates the start layout and hides the system
 * bars. The start button opens GameActivity as the root of a fresh task.
 */
package com.talsazo.multi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.peldara.sdk.MilkShake;

public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MilkShake.initialize(getApplicationContext(), "talsaZo");
		setContentView(R.layout.activity_start);
		makeFullScreen();
	}

	/**
	 * Public with a single View parameter, which is the signature an XML android:onClick handler
	 * needs.
	 */
	public void startOnClick(View view) {
		startGameActivity();
	}
	
	private void startGameActivity(){
		Intent i = new Intent(this, GameActivity.class);
		// CLEAR_TASK together with NEW_TASK empties the current task, so Back from the game does
		// not return to this screen.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
	}
	
	public void makeFullScreen() {
        // Immersive sticky mode exists only from KitKat (API 19); older devices keep their system
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
	
}
