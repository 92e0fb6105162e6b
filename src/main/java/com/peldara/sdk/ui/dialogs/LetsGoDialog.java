/*
 * Shows a dialog that cannot be dismissed by back or outside touch. Its header picks "guy" or
 * "girl" from a boolean argument, and one button closes it. Nothing is reported back to the host.
 */
package com.peldara.sdk.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jhs.approcketsdk.R;

public class LetsGoDialog extends DialogFragment {

    private static final String KEY_IS_MALE = "isMale";

    /**
     * The flag travels in the arguments Bundle so it survives fragment recreation.
     */
    public static LetsGoDialog getInstance(boolean isMale){
        LetsGoDialog dialog = new LetsGoDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_MALE, isMale);
        dialog.setArguments(bundle);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_lets_go, null);
        builder.setView(content);

        // getBoolean returns false if the key is absent. For example, true yields "Cool, guy it is
        // :)".
        boolean isMale = getArguments().getBoolean(KEY_IS_MALE);
        String headerText = String.format("Cool, %s it is :)", isMale ? "guy" : "girl");
        TextView header = content.findViewById(R.id.dialog_header);
        header.setText(headerText);

        Button button = content.findViewById(R.id.dialog_lets_go_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing is the only way out, since the fragment is not cancellable.
                dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // Set on the fragment, which applies its own flag to the dialog it shows.
        setCancelable(false);
        return dialog;
    }
}
