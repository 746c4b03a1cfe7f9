/*
 * Replaces Toast.makeText under Robolectric so that every toast carries the platform's
 * transient_notification view with its message set. shownText() reads the latest toast's text back
 * off that view, the same view ToastManager changes.
 */
package com.drarono.cheguwen;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's toast, as a device gives it at the app's target SDK: Toast.makeText carries the platform's
 * transient_notification view (Robolectric's own toast has none, and utils/ToastManager works on that view).
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The layout is looked up by name in the system resources, since its id is internal to the
        // platform.
        View view = LayoutInflater.from(context).inflate(
                Resources.getSystem().getIdentifier("transient_notification", "layout", "android"), null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        toast.setView(view);
        return toast;
    }

    /** The text the latest toast shows, read off its view (ToastManager sets it there). */
    public static String shownText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // If the view has no android.R.id.message, the first child is tried. With neither, the
        // text Robolectric recorded for the toast is used.
        TextView message = (TextView) toast.getView().findViewById(android.R.id.message);
        if (message == null) {
            View child = ((android.view.ViewGroup) toast.getView()).getChildAt(0);
            message = child instanceof TextView ? (TextView) child : null;
        }
        return message == null ? getTextOfLatestToast() : message.getText().toString();
    }
}
