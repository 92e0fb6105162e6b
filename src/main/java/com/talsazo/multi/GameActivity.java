package com.talsazo.multi;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game screen opened from StartActivity. It holds the Milkshake button and starts the in-game
 * ads.
 */
public class GameActivity extends Activity {

    private AdsHelper adsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        adsHelper = new AdsHelper(this);
        adsHelper.initialize();
    }

    @Override
    public void onBackPressed() {
        adsHelper.showExitAd();
        super.onBackPressed();
    }
}
