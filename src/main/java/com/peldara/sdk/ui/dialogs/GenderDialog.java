/*
 * Shows a dialog built from the dialog_gender layout and reports the choice through Listener,
 * which onAttach takes from the host Context. The listener must be set before any click, so
 * onAttach has to run before the dialog is shown. Each of the two buttons reports its choice and
 * then dismisses the dialog.
 */
package com.peldara.sdk.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.jhs.approcketsdk.R;

/**
 * Asks a new user for a gender. The host Context must implement Listener. It cannot be cancelled,
 * so one of the two buttons must be chosen.
 */
public class GenderDialog extends DialogFragment {

    /**
     * Receives true from the guy button and false from the girl button.
     */
    public interface Listener {
        void onGenderChosen(boolean isMale);
    }

    private Listener listener;

    public static GenderDialog getInstance() {
        GenderDialog dialog = new GenderDialog();
        // If this were left out, a back press or an outside tap could close the dialog with no
        // choice reported.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement Listener fails here, when the fragment attaches, and
            // not later on a click.
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent not implementing dialog interface");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The root is null because the AlertDialog gives the view its parent when setView attaches
        // it.
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_gender, null);
        builder.setView(content);

        Button guyButton = content.findViewById(R.id.dialog_gender_guy_button);
        guyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is reported before dismiss, so the host learns of it while the dialog
                // is still attached.
                listener.onGenderChosen(true);
                dismiss();
            }
        });

        Button girlButton = content.findViewById(R.id.dialog_gender_girl_button);
        girlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGenderChosen(false);
                dismiss();
            }
        });

        return builder.create();
    }
}
