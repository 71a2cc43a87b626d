package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBGeofence;

/**
 * Sent by the ReminderDetailFragment when a new location is added to the database
 */

public class EvtLocationAdded {
  private DBGeofence geofence;

  /**
   * Carries the DBGeofence that was added, stored as the sender passed it.
   */
  public EvtLocationAdded(DBGeofence geofence) {
    this.geofence = geofence;
  }

  public DBGeofence getGeofence() {
    return geofence;
  }
}
