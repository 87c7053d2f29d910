package com.galberia.applocker;

class WindowChangeDetectingServiceClosure3 implements Runnable {
    final WindowChangeDetectingService service;

    WindowChangeDetectingServiceClosure3(WindowChangeDetectingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (this.service.adView != null) {
            this.service.adView.b();
        }
    }
}
