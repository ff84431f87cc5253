/*
 * Shows a dialog with two station items tagged 0 and 1. Clicking an item saves that index through
 * StreamProvider, checks the item's radio indicator and closes the dialog. When the dialog opens,
 * the indicator of the currently saved stream is checked.
 */
package ru.ixtelor.dubsteponline.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import ru.albera.radio.R;

public class StreamChooser {

    public static final Dialog buildDialog(Context context) {
        View layout = View.inflate(context, R.layout.stream_chooser, null);

        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        final View.OnClickListener selection_listener = new View.OnClickListener() {
            public void onClick(View v) {
                // The tag must be the Integer set below; unboxing a missing tag would throw.
                int new_station = (Integer) v.getTag();
                StreamProvider.saveSelectedStream(new_station);//Save
                ((RadioButton) v.findViewById(R.id.station_switch_indicator)).setChecked(true);
                dialog.dismiss();
            }
        };

        View station_1_item = layout.findViewById(R.id.station_item_1);
        // These tags are the stream indices that are saved on click and matched in the switch
        // below.
        station_1_item.setTag(Integer.valueOf(0));
        station_1_item.setOnClickListener(selection_listener);

        View station_2_item = layout.findViewById(R.id.station_item_2);
        station_2_item.setTag(Integer.valueOf(1));
        station_2_item.setOnClickListener(selection_listener);

        // A saved value other than 0 or 1 falls to the default case and leaves both indicators
        // unchecked.
        int current_station = StreamProvider.getSelectedStream();
        switch (current_station) {
            case 0:
                ((RadioButton) station_1_item.findViewById(R.id.station_switch_indicator)).setChecked(true);
                break;
            case 1:
                ((RadioButton) station_2_item.findViewById(R.id.station_switch_indicator)).setChecked(true);
                break;
            default:
                break;
        }//switch

        // Sets the same dark background as the About dialog before the content is attached.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background_dark);
        dialog.setContentView(layout);


        return dialog;
    }
}
