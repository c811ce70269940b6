// Stand-in for Firebase's InstanceIdResult (firebase-iid; the served client needs Google's push
// server, which can't be reached here): the install's push token.
package com.google.firebase.iid;

/**
 * Has no getId(), unlike the real interface.
 */
public interface InstanceIdResult {
    String getToken();
}
