// Stand-in for the maker's own library com.feedss.lib (not served): simple confirm dialogs.
package com.feedss.lib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    /** Message with a positive button (the listener) and a cancel button. */
    public static AlertDialog showDialog(Context context, String title, String message, String positiveText,
                                         DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Message with OK and cancel buttons, both reported to the listener. */
    public static AlertDialog showDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).show();
    }
}
