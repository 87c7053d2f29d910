package com.galberia.applocker;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

class WindowChangeDetectingServiceClosure2 implements Runnable {
    final WindowChangeDetectingService service;

    WindowChangeDetectingServiceClosure2(WindowChangeDetectingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (this.service.adView == null) {
            this.service.adView = (AdView) this.service.mainView.findViewById(R.id.adView);
            this.service.adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (errorCode == 2) {
                        service.adView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void b() {
                    super.b();
                    service.adView.setVisibility(View.VISIBLE);
                }
            });
        }
        this.service.adView.a();
        AdRequest adRequest = new AdRequest.Builder().build();
        this.service.adView.loadAd(adRequest);
    }
}
