// Stand-in for the Facebook SDK's Profile: the current user's profile; a change is told to the running ProfileTrackers.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Profile {

    static final List<ProfileTracker> trackers = new CopyOnWriteArrayList<>();

    private static volatile Profile current;

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        // Trackers run at once on the calling thread; the SDK tells them through a local
        // broadcast.
        if (old != profile) {
            for (ProfileTracker tracker : trackers) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }
}
