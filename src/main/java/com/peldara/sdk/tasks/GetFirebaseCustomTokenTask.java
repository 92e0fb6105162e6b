package com.peldara.sdk.tasks;

import com.peldara.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the custom auth server for a Firebase custom token for an advertising id. The result is
 * the token, or null on any failure.
 */
public class GetFirebaseCustomTokenTask extends AsyncTaskResult<String, Void, String> {

    private static final String TAG = "GetFirebaseCustomTokenTask";

    private static final int TIMEOUT_MS = 15000;

    /**
     * Address of the custom auth server; the advertising id is sent as the advertisingId query
     * parameter.
     */
    public static String TOKEN_SERVER_URL = "http://localhost:8089/customToken";

    public GetFirebaseCustomTokenTask(TaskResult<String> taskAdapter) {
        super(taskAdapter);
    }

    /**
     * Only the first id is read, so execute must be given at least one.
     */
    @Override
    protected String doInBackground(String... params) {
        String advertisingId = params[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(TOKEN_SERVER_URL + "?advertisingId="
                    + URLEncoder.encode(advertisingId, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.e(TAG, "token server answered " + status);
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            } finally {
                reader.close();
            }
            String token = body.toString().trim();
            return token.isEmpty() ? null : token;
        } catch (IOException e) {
            Logger.w(TAG, "token request failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
