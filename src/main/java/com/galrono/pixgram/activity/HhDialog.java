/*
 * Consent dialog that must be answered with a button or the back key, since taps outside it do
 * nothing. The cancel button and the back key both go through cancel, so they reach the listener's
 * onCancel by one path, while confirm dismisses the dialog first and then calls onConfirm. The two
 * link rows start a page screen on top of the dialog's activity, chosen by that activity's type,
 * and leave the dialog open.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vlog.makers.R;

/**
 * First-launch consent dialog. Its two links open the terms (flg 1) and the privacy policy (flg 2)
 * in the web page screen: VActivity from CzActivity, SvActivity from EvkActivity.
 */
public class HhDialog extends Dialog {

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private final Activity activity;
    /**
     * Optional; with no listener set the buttons still close the dialog but report nothing.
     */
    private Listener listener;

    public HhDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_consent);
        setCanceledOnTouchOutside(false);

        findViewById(R.id.consent_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(1);
            }
        });
        findViewById(R.id.consent_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(2);
            }
        });
        findViewById(R.id.consent_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before onConfirm, so a listener that opens another screen finds the
                // dialog already gone; dismiss does not fire the cancel listener.
                dismiss();
                if (listener != null)
                    listener.onConfirm();
            }
        });
        findViewById(R.id.consent_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // The back key cancels as the cancel button does.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.onCancel();
            }
        });
    }

    private void openPage(int flg) {
        // EvkActivity or any subclass of it gets SvActivity; every other activity gets VActivity.
        Class<?> page = activity instanceof EvkActivity ? SvActivity.class : VActivity.class;
        Intent intent = new Intent(activity, page);
        intent.putExtra("flg", flg);
        activity.startActivity(intent);
    }
}
