package com.torvotro.bookshelf.events.v4;

import android.content.res.Configuration;

/**
 * Sent when the device configuration changes; carries the new configuration.
 */

public class EvtConfigurationChanged {

  private Configuration newConfig;

  /**
   * Stores the Configuration object as passed; it is not copied here.
   */
  public EvtConfigurationChanged(Configuration newConfig) {
    this.newConfig = newConfig;
  }

  public Configuration getNewConfig() {
    return newConfig;
  }
}
