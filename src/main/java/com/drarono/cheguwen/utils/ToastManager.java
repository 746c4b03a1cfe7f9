/*
 * Shows toasts through one shared instance whose handler reuses the current Toast when the
 * requested layout style matches, so quick messages replace the text instead of stacking.
 * showMessage packs the duration into arg1 and the style into arg2 of a what=1 message. The
 * handler compares arg2 with the tag stored on the toast's view to choose between reuse and
 * rebuild. Any other what value cancels the current toast.
 */
package com.drarono.cheguwen.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.feedss.lib.util.DensityUtils;

public class ToastManager {
    static  ToastManager instance;
    Toast toast;
    Toast previousToast;
    /**
     * Points at whichever TextView the current toast displays, so the reuse path can change its
     * text.
     */
    private TextView messageView;

    /**
     * the context used to show the toast
     */
    Context context;
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (previousToast != null) {
                    previousToast.cancel();
                }
                // The tag holds the arg2 the toast was built with, so a matching style changes
                // only the text and duration.
                if (toast != null && Integer.parseInt(toast.getView().getTag().toString()) == msg.arg2) {
                    messageView.setText(msg.obj.toString());
                    toast.setDuration(msg.arg1 == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(context, msg.obj.toString(), msg.arg1 == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    if (msg.arg2 == 1) {
                        // Custom style: the default first child is removed and a 230dp-wide
                        // single-line TextView with 2px margins takes its place.
                        toastLayout.removeViewAt(0);
                        messageView = new TextView(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dp2px(context,230), LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(2, 2, 2, 2);
                        messageView.setLayoutParams(params);
                        messageView.setText(msg.obj.toString());
                        messageView.setSingleLine();
                        toastLayout.addView(messageView);
                    } else {
                        // Default style: the toast's own first child is kept so later reuse can
                        // update its text.
                        messageView = (TextView) toastLayout.getChildAt(0);
                    }

                    // Records the style used to build this toast, for the reuse check above.
                    toastLayout.setTag(msg.arg2);
                }

                toast.show();
            } else {
                if (toast != null) {
                    toast.cancel();
                }
            }
        }
    };

    private ToastManager(Context context) {
        // The application context is kept, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized  ToastManager getInstance(Context context) {
        if (instance == null) {
            instance = new ToastManager(context);
        }
        return instance;
    }

    /**
     * show the specific message with the specific length
     * @param message the specific message to show
     * @param showLongDuration show in long duration if true
     * @param enableMultiline if true, show the message in a fixed-width single-line text view; use the default toast view otherwise
     */
    public void showMessage(String message, boolean showLongDuration, boolean enableMultiline) {
        // what=1 means show. arg1 is 1 for a long duration, and arg2 is 1 for the custom
        // single-line view. All view work then runs on the handler's thread.
        Message msg = handler.obtainMessage(1, showLongDuration ? 1 : 0, enableMultiline ? 1 : 0, message);
        handler.sendMessage(msg);
    }

    public void show(String message) {
        // A null message is shown as the literal text "null".
        showMessage(message == null ? "null" : message, false, false);
    }
}
