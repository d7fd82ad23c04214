// Stand-in for the Amobee SDK's postitial ad (an ad service, not rebuilt; not served). A request
// answers through the listener: no fill, unless a test's own call to setFill says otherwise. A fill
// shows in the holder as an ad view and a close button; a click on the ad, the close button and the
// keys pressed on the ad reach the listener as the SDK reports them. Only the members the plug-in
// calls.
package com.amobee.adsdk;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class AmobeePostitial {
    private static boolean fill;
    private AmobeePostitialListener listener;

    public AmobeePostitial(Context context) {
    }

    public static void setFill(boolean fill) {
        AmobeePostitial.fill = fill;
    }

    public void setListener(AmobeePostitialListener listener) {
        this.listener = listener;
    }

    public void getPostitial(ViewGroup holder) {
        getPostitial(holder, null);
    }

    public void getPostitial(ViewGroup holder, String adSpace) {
        if (!fill) {
            listener.postitialFailed(this);
            return;
        }
        TextView ad = new TextView(holder.getContext());
        ad.setText("Ad");
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.postitialClicked(AmobeePostitial.this);
            }
        });
        ad.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    listener.postitialOnKey(keyCode);
                }
                return false;
            }
        });
        Button close = new Button(holder.getContext());
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.postitialClosed(AmobeePostitial.this);
            }
        });
        holder.addView(ad);
        holder.addView(close);
        listener.postitialRecieved(this);
    }
}
