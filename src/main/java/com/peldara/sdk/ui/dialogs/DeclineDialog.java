/*
 * Shows a decline-confirmation dialog for another user's game invite, giving the host a last
 * chance to accept. getInstance stores the username and profile path as fragment arguments,
 * onAttach binds the host context as the Listener, and onCreateDialog builds the view from those
 * arguments. The underlined text button reports a decline and the "let's play" button reports an
 * accept, each then dismissing. Cancelling with back also reports a decline.
 */
package com.peldara.sdk.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;
import com.jhs.approcketsdk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.peldara.sdk.MilkShake;

public class DeclineDialog extends DialogFragment {

    private static final String TAG = "DeclineDialog";

    private static final String EXTRA_USERNAME = "username";
    private static final String EXTRA_PROFILE_PATH = "profilePath";

    /**
     * The host context must implement this. The two buttons and a back-press cancel report the
     * user's choice through it.
     */
    public interface Listener {
        void onDialogAccept();
        void onDialogDeclined();
    }

    /**
     * Set in onAttach, before onCreateDialog runs, so the click handlers and onCancel can use it.
     */
    private Listener listener;

    /**
     * Arguments go in a Bundle rather than fields so the framework can hand them back when it
     * recreates the fragment.
     */
    public static DeclineDialog getInstance(String username, String profilePath){
        DeclineDialog dialog = new DeclineDialog();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_USERNAME, username);
        bundle.putString(EXTRA_PROFILE_PATH, profilePath);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // Only the attaching context is checked, not a parent fragment. A host that does not
            // implement Listener fails at attach time with a clearer message.
            listener = (Listener) context;
        }catch (ClassCastException e){
            throw new ClassCastException("Parent not implementing dialog interface");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_invite_decline, null);
        builder.setView(content);

        String username = getArguments().getString(EXTRA_USERNAME);
        String profilePath = getArguments().getString(EXTRA_PROFILE_PATH);
        RoundedImageView image = content.findViewById(R.id.decline_profile_image);
        // A null path shows the placeholder drawable. Otherwise Glide fetches the
        // StorageReference's bytes through FirebaseImageLoader into the rounded view.
        if(profilePath != null){
            StorageReference reference = MilkShake.getInstance().getProfileReference(profilePath);
            Glide.with(getContext())
                    .using(new FirebaseImageLoader())
                    .load(reference)
                    .into(image);
        }else{
            image.setImageResource(R.drawable.ic_empty_profile_holder);
        }

        TextView textView1 = content.findViewById(R.id.decline_text_1);
        TextView textView2 = content.findViewById(R.id.decline_text_2);
        TextView button = content.findViewById(R.id.decline_text_button);
        // The code point is appended to the pattern before formatting, so it becomes a surrogate
        // pair via Character.toChars. The username fills both placeholders.
        textView1.setText(String.format("You declined %1$s game invite\nthis will make %2$s sad "+new String(Character.toChars(0x1F61E)), username, username));
        textView2.setText(String.format("%s is waiting...", username));
        // Any %s in the decline_message resource receives the username. Html.fromHtml then renders
        // the <u> wrapper as underlined text.
        button.setText(Html.fromHtml(String.format("<u>"+getString(R.string.decline_message)+"</u>", username)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDialogDeclined();
                dismiss();
            }
        });

        Button letsPlayButton = content.findViewById(R.id.decline_lets_play_button);
        letsPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDialogAccept();
                dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // Outside touches no longer cancel, but back still does, and that path reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is reported the same way as the decline button.
        listener.onDialogDeclined();
    }
}
