/*
 * Builds usernames by taking a random name from a raw text resource and appending a random number.
 * The names are loaded once in the constructor, one per line. The number's upper bound comes from
 * the last four digits of the current time.
 */
package com.peldara.sdk.util;

import android.content.Context;

import com.jhs.approcketsdk.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

public class RandomUsernameGenerator {
    private static final String TAG = RandomUsernameGenerator.class.getSimpleName();

    private Context context;
    private Random random = new Random();
    /**
     * Filled by prepareNamesList during construction.
     */
    private String[] usernames;

    public RandomUsernameGenerator(Context context) {
        this.context = context;
        prepareNamesList();
    }

    public String getNewUsername(){
        String name = usernames[random.nextInt(usernames.length)];
        // nextInt needs a positive bound; the time-based number can be 0
        int namePostFix = random.nextInt(Math.max(1, getRandomNumber()));
        // For example, with a time ending in "0042", the bound is 42 and the suffix falls in 0–41.
        return name + namePostFix;
    }

    // Last four digits of the current time in milliseconds
    private int getRandomNumber(){
        Calendar calendar = Calendar.getInstance();
        String time = String.valueOf(calendar.getTimeInMillis());
        int endIndex = time.length();
        // The result is 0–9999 because leading zeros vanish on parsing; "0042" gives 42.
        int startIndex = endIndex - 4;
        return Integer.valueOf(time.substring(startIndex, endIndex));
    }

    private void prepareNamesList(){
        try {
            InputStream is = context.getResources().openRawResource(R.raw.names);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            // The whole resource is decoded with the platform default charset. split drops
            // trailing empty entries.
            usernames = new String(buffer).split("\n");
        } catch (IOException e) {
            // On failure only a log line is written.
            Logger.e(TAG, "error: "+e);
        }
    }
}
