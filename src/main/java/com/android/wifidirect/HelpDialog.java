/*
 * Alert dialog that shows the help layout with a title, an info icon and a single OK button whose
 * listener does nothing beyond the dialog's own dismissal.
 */
package com.android.wifidirect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class HelpDialog extends AlertDialog {
    private final Context mContext;

    public HelpDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        View view = getLayoutInflater().inflate(R.layout.wifi_p2p_help_dialog, null);
        setView(view);
        setTitle(R.string.wifi_p2p_help_dialog_title);
        setIcon(android.R.drawable.ic_dialog_info);
        setButton(BUTTON_NEUTRAL, mContext.getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Called last so that the view, title, icon and button set above are in place when
        // AlertDialog builds its content.
        super.onCreate(savedInstanceState);
    }
}
