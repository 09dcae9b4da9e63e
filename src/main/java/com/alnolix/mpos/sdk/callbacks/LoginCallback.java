package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.UserProfile;

/**
 * Receives the login outcome; userProfile is null on failure, so check it before use.
 */
public interface LoginCallback {
    /**
     * @param responseCode 0 when the login succeeded
     * @param userProfile  profile of the logged in user, null on failure
     */
    void done(Integer responseCode, UserProfile userProfile);
}
