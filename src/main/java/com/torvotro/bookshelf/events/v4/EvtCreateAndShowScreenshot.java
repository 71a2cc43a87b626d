/*
 * Event payload describing a screenshot to show: whether it hides itself, how long it stays, which
 * WaitingScreenshotBuilder progress bar type it uses, and a Runnable for after it is gone. The
 * class is final and only stores these four values. It never runs the callback itself; calling it
 * is left to whichever receiver handles the event.
 */
package com.torvotro.bookshelf.events.v4;

import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;

/**
 * Sent when a specific screenshot with custom characteristics should be created and shown.
 * The screenshot type and time presence are defined by this event.
 */

public final class EvtCreateAndShowScreenshot {

  private boolean shouldHideAutomatically;
  private int presenceTimeInMs;
  private WaitingScreenshotBuilder.ScreenshotProgressBarType progressbarType;
  /**
   * Stored as given by the sender and handed out unchanged through the getter.
   */
  private Runnable callbackToRunAfterScreenShotGone;

  public EvtCreateAndShowScreenshot(boolean shouldHideAutomatically, int presenceTimeInMs,
                                    WaitingScreenshotBuilder.ScreenshotProgressBarType progressbarType,
                                    Runnable callbackToRunAfterScreenShotGone) {
    this.shouldHideAutomatically = shouldHideAutomatically;
    this.presenceTimeInMs = presenceTimeInMs;
    this.progressbarType = progressbarType;
    this.callbackToRunAfterScreenShotGone = callbackToRunAfterScreenShotGone;
  }

  public boolean isShouldHideAutomatically() {
    return shouldHideAutomatically;
  }

  public int getPresenceTimeInMs() {
    return presenceTimeInMs;
  }

  public WaitingScreenshotBuilder.ScreenshotProgressBarType getProgressbarType() {
    return progressbarType;
  }

  public Runnable getCallbackToRunAfterScreenShotGone() {
    return callbackToRunAfterScreenShotGone;
  }
}
