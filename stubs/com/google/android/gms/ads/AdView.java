// Stand-in for the Google Mobile Ads SDK: a banner that loads with no network and shows a plain
// bar in place of the ad; a click opens the ad, which stays until FullScreenAd.closeOnScreen.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.function.Consumer;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The SDK throws IllegalStateException when size or unit id is unset here; this stub instead
     * fails the load later for a missing id.
     */
    public void loadAd(AdRequest request) {
        FullScreenAd.answerLoad(adUnitId, new Runnable() {
            @Override
            public void run() {
                setBackgroundColor(Color.rgb(255, 193, 7));
                listener.onAdLoaded();
            }
        }, listener::onAdFailedToLoad);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        listener.onAdClicked();
        listener.onAdOpened();
        FullScreenAd.putOnScreen(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean watchedToEnd) {
                listener.onAdClosed();
            }
        });
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.height * density), heightMeasureSpec));
    }
}
