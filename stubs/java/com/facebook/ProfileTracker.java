// Stand-in for the Facebook SDK's ProfileTracker: told of each change of the current Profile while tracking.
package com.facebook;

/**
 * Unlike the SDK's tracker, its constructor does not start tracking.
 */
public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!Profile.trackers.contains(this)) {
            Profile.trackers.add(this);
        }
    }

    public void stopTracking() {
        Profile.trackers.remove(this);
    }
}
