/*
 * Lists the content layouts MyAccountDetailsFragment can show for a details object.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

enum MyAccountDetailsView {
    RECYCLER_VIEW,
    WEB_VIEW,
    NOTIFICATION_SETTINGS_VIEW,
    LOCATION_SETTINGS_VIEW,
    STUDY_PLANS_VIEW
}
