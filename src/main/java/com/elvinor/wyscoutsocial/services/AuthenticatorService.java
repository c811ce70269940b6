/*
 * Answers each bind request with the binder of a newly created Authenticator, so separate binds do
 * not share one instance.
 */
package com.elvinor.wyscoutsocial.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    Authenticator authenticator = new Authenticator(this);
    return authenticator.getIBinder();
  }
}
