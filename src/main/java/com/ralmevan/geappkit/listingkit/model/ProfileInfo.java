package com.ralmevan.geappkit.listingkit.model;

import java.util.Date;

/** What a user's header shows: name, join date and the profile's flags. */
public interface ProfileInfo {
    String getUsername();

    Date getDateJoined();

    String getProfileName();

    boolean isProfileActive();

    boolean isProfileVisible();

    boolean isProfileVerified();
}
