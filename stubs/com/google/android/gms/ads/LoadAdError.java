// Stand-in for Google Mobile Ads: the error handed to onAdFailedToLoad. Not the real library.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    static final String DOMAIN = "com.google.android.gms.ads";

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill", DOMAIN);
    }
}
