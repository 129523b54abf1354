/*
 * Full-screen themed help overlay where type 1, 10 or 11 selects one of three help layouts; a
 * close view tagged per layout dismisses it, and for type 1 it also sends a broadcast. The
 * five-argument constructor additionally sizes and positions the type 1 help image.
 */
package com.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xunkanxiaoshuo.mfxssc.R;

public class HelpDialog extends Dialog implements View.OnClickListener {

    private View closeButton;
    Context context;
    private View helpWrapper;
    private ImageView helpImage;
    private int type = 1;

    public HelpDialog(Context context, int type) {
        super(context, R.style.AppReadTheme);
        this.context = context;
        this.type = type;
        // Only types 1, 10 and 11 inflate a layout and find closeButton, which the listener setup
        // below needs.
        switch (type) {
            case 1:
                setContentView(R.layout.dlg_help_main_1);
                closeButton = findViewById(R.id.close);
                closeButton.setTag("shelfMan");
                helpWrapper = findViewById(R.id.help_wrapper);
                helpImage = (ImageView) findViewById(R.id.help_img);
                break;
            case 10:
                setContentView(R.layout.dlg_help_read_1);
                closeButton = findViewById(R.id.close);
                closeButton.setTag("read_1");
                break;
            case 11:
                setContentView(R.layout.dlg_help_read_2);
                closeButton = findViewById(R.id.close);
                closeButton.setTag("read_2");
                break;
        }
        closeButton.setOnClickListener(this);
    }

    public HelpDialog(Context context, int type, int helpImageY, int helpImageWidth, int helpImageHeight) {
        this(context, type);
        this.context = context;
        // helpImage and helpWrapper are found only for type 1, so other types skip the resizing;
        // sizes and the Y offset are in pixels.
        if (type == 1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(helpImageWidth, helpImageHeight);
            helpImage.setLayoutParams(params);
            helpWrapper.setY(helpImageY);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag set in the constructor tells type 1 apart; its close sends the
        // help_main_1_closed_broadcast action before every type dismisses.
        if (v.getTag().equals("shelfMan")) {
            Intent intent = new Intent("help_main_1_closed_broadcast");
            context.sendBroadcast(intent);
        }
        dismiss();
    }
}
