// Stand-in for Doki (dontkillmyapp.com content): the real view loads vendor advice from a web
// service; this one only shows a short notice. Not the real library.
package dev.doubledot.doki.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DokiContentView extends LinearLayout {
    private final TextView message;

    public DokiContentView(Context context) {
        this(context, null);
    }

    public DokiContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setText("Content not available offline.");
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void loadContent(String manufacturer) {
        message.setText("Content not available offline"
                + (manufacturer == null || manufacturer.isEmpty() ? "" : " (" + manufacturer + ")") + ".");
    }

    // There are no action buttons in this stand-in.
    public void setButtonsVisibility(boolean visible) {
    }
}
