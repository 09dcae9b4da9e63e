/*
 * Receives the MCMResponse for one request made through MCMRequestDelegate.
 */
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.utils.MCMResponse;

public interface MCMResponseCallback {
    void done(MCMResponse response);
}
