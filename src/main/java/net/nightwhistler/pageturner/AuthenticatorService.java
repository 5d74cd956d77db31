/*
 * Binds each client to a newly built CustomAuthenticator and hands back that authenticator's
 * binder.
 */
package net.nightwhistler.pageturner;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    CustomAuthenticator authenticator = new CustomAuthenticator(this);
    return authenticator.getIBinder();
  }
}
