/*
 * Builds the themed About dialog from main_about. Its button opens the site in a browser and
 * dismisses the dialog, and its two labels show the site name and a version line.
 */
package ru.ixtelor.dubsteponline.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.controls.EffectLabel;

public class AboutDialogCreator {

    public static final Dialog buildDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background_dark);
        View root = View.inflate(context, R.layout.main_about, null);

        root.findViewById(R.id.btn_goto_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://station.example"));
                // Uses the Context passed to buildDialog, which the listener captures, so that
                // Context must be able to start an activity when the button is clicked.
                context.startActivity(intent);
                // Dismissed after the launch, so the dialog is gone when the user comes back from
                // the browser.
                dialog.dismiss();
            }
        });

        Resources res = context.getResources();

        // The casts require the url_label and version_label views in main_about to be EffectLabel
        // instances.
        EffectLabel site_label = (EffectLabel) root.findViewById(R.id.url_label);
        EffectLabel version_label = (EffectLabel) root.findViewById(R.id.version_label);

        site_label.setText("station.example");

        // about_dialog is used as a format string that receives the version name. The app's
        // Resources class is written out in full because android.content.res.Resources is imported
        // under the same simple name.
        version_label.setText(String.format(res.getString(R.string.about_dialog), ru.ixtelor.dubsteponline.Resources.getVersionName()));

        dialog.setContentView(root);
        return dialog;
    }

}
