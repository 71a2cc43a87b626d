package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBGeofence;

/**
 * Sent by the SingleReminderNotificationBuilder when a location is deleted from the database
 */

public class EvtLocationDeleted {
  private DBGeofence geofence;

  /**
   * Carries the deleted DBGeofence object itself rather than only an identifier.
   */
  public EvtLocationDeleted(DBGeofence geofence) {
    this.geofence = geofence;
  }

  public DBGeofence getGeofence() {
    return geofence;
  }
}
