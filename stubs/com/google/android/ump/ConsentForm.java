// Stand-in for Google UMP consent: only the dismissal listener; no form is ever shown. Not the real library.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
