package com.torvotro.bookshelf.events.v4;

/**
 * Signals that the user has just logged out. The boolean tells subscribers whether the
 * logout time should be logged.
 */

public class EvtLogOutUser {

  private boolean shouldLogLogoutTime;

  /**
   * Pass false when subscribers should skip logging the logout time.
   */
  public EvtLogOutUser(boolean shouldLogLogoutTime) {
    this.shouldLogLogoutTime = shouldLogLogoutTime;
  }

  public boolean shouldLogLogoutTime() {
    return shouldLogLogoutTime;
  }
}
