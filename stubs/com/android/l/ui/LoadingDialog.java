// Replaces the maker's SDK loading dialog: a plain Dialog that shows one line of text.
package com.android.l.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
    private final TextView text;

    public LoadingDialog(Context context) {
        super(context);
        text = new TextView(context);
        text.setPadding(48, 48, 48, 48);
        setContentView(text);
    }

    public void show(String msg) {
        text.setText(msg);
        show();
    }
}
