/*
 * A preference whose dialog shows its configured message in a custom layout and, when the user
 * confirms, clears both the forum session cache and the cache that Utility.clearCache handles.
 */
package com.galnovio.gfan.common;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.common.SessionManager;
import com.galnovio.gfan.bbs.common.Utility;

public class ClientDialogPreference extends DialogPreference {

    public ClientDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so the dialog supplies the layout parameters.
        View content = inflater.inflate(R.layout.preference_dialog_view, null);
        TextView text = (TextView) content.findViewById(R.id.dialog_text);
        text.setText(getDialogMessage());
        return content;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button clears anything; cancelling or dismissing the dialog leaves
        // both caches untouched.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                SessionManager.getInstance().clearCache();
                Utility.clearCache(getContext());
                break;
            default:
        }
    }
}
