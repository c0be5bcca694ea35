/*
 * Runs the wrapper's polling loop about every 100 ms for as long as the ad-loaded flag stays set.
 * The constructor prepares the background image and canvas. run then shows the ad, applies a
 * timeout, forwards buffered key and pointer input, repaints, and finally hands control to the
 * wrapped application. All state is read and written through static WrapperMIDlet accessors.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Main application loop thread.
 * 
 */
final class MainLoopThread extends Thread {

    /**
     * Creates ticker thread.
     */
    public MainLoopThread() {
        super();
        // Set first so the run loop starts; the loop ends as soon as this flag is cleared.
        WrapperMIDlet.setAdLoaded(true);

        // With ads blocked, the first loop pass starts the wrapped application.
        if (!WrapperMIDlet.isAdBlocked()) {
            try {
                // A missing or unreadable background image is ignored.
                if (WrapperMIDlet.getBgImageName() != null)
                    WrapperMIDlet.setBgImage(Image.createImage(ResourceManager
                            .checkResource(WrapperMIDlet.getBgImageName())));

            } catch (Exception e) {
            }

            WrapperMIDlet.enablePaint(true);
            WrapperMIDlet.setReturnFromAd(false);

            if (WrapperMIDlet.getCanvas() == null)
                WrapperMIDlet.setCanvas(new WrapperCanvas(WrapperMIDlet
                        .getInstance()));
        } else
            WrapperMIDlet.setReturnFromAd(true);
    }

    /**
     * Ticker thread's entry point.
     */
    public final void run() {
        WrapperMIDlet.setTriggerTime(System.currentTimeMillis());
        WrapperMIDlet.setStartTime(System.currentTimeMillis());

        WrapperMIDlet.reloadAdData(false);
        while (WrapperMIDlet.isAdLoaded()) {
            if (WrapperMIDlet.isStarted()
                    && WrapperMIDlet.getRecordValue() != null
                    && !WrapperMIDlet.isAdBlocked()
                    && WrapperMIDlet.isTimerBlocked()) {
                // Clearing started means the ad is shown only once until the flag is set again.
                WrapperMIDlet.setStarted(false);
                WrapperMIDlet.showAdNowStatic();
            }

            if (WrapperMIDlet.isWrapperActive()
                    && !WrapperMIDlet.isCustomAdOff()
                    && !WrapperMIDlet.isMenuEnabled()
                    && WrapperMIDlet.getTimeoutSeconds() != 0) {
                // Timeout is in seconds: a value of 10 fires once more than 10000 ms have passed
                // since the trigger time.
                if (System.currentTimeMillis() - WrapperMIDlet.getTriggerTime() > WrapperMIDlet
                        .getTimeoutSeconds() * 1000) {
                    // Offline-graceful, main-started or paused states return quietly; otherwise
                    // the e1/e2 error alert is shown and the loop is ended.
                    if (WrapperMIDlet.isNoNetGraceful()
                            || WrapperMIDlet.isMainStarted()
                            || WrapperMIDlet.isPaused())
                        WrapperMIDlet.setReturnFromAd(true);
                    else {
                        WrapperMIDlet.showErrorAlert(WrapperMIDlet.getStrings()
                                .getText("e1"), WrapperMIDlet.getStrings()
                                .getText("e2"));
                        WrapperMIDlet.setAdLoaded(false);
                    }
                }
            }

            if (!(WrapperMIDlet.isWrappedPending() && !WrapperMIDlet
                    .isPaused()) && !WrapperMIDlet.isAdBlocked()) {
                if (WrapperMIDlet.getLastKeyCode() != 0)
                    WrapperMIDlet.keyPressedDo();

                if (WrapperMIDlet.getReleaseY() != 0
                        || WrapperMIDlet.getReleaseX() != 0)
                    WrapperMIDlet.pointerReleasedDo(WrapperMIDlet
                            .getReleaseX(), WrapperMIDlet.getReleaseY());

                // Painting is driven from this thread, with a null Graphics argument.
                if (WrapperMIDlet.getCanvas() != null)
                    WrapperMIDlet.getCanvas().paint(null);
            }

            yield();

            try {
                sleep(100);
            } catch (InterruptedException ex) {
            }

            // Return-from-ad or blocked ads start the wrapped application and end the loop in the
            // same pass.
            if (WrapperMIDlet.isReturnFromAd()
                    || WrapperMIDlet.isAdBlocked()) {
                WrapperMIDlet.startWrappedApplication();
                WrapperMIDlet.setAdLoaded(false);
            }

            if (WrapperMIDlet.isPremiumDisabled())
                WrapperMIDlet.setAdLoaded(false);
        }

        // After the loop the background image is released. A disabled premium state terminates the
        // MIDlet, and the ticker reference is cleared in every case.
        if (WrapperMIDlet.getBgImage() != null)
            WrapperMIDlet.setBgImage(null);

        if (WrapperMIDlet.isPremiumDisabled())
            WrapperMIDlet.terminate();

        WrapperMIDlet.setTicker(null);
    }
}
