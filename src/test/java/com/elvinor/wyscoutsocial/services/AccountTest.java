package com.elvinor.wyscoutsocial.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.elvinor.wyscoutsocial.activities.LoginActivity;
import com.elvinor.wyscoutsocial.utils.NoiseFeedAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The system finds AuthenticatorService for the app's account type, and its binder answers as the Authenticator. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void authenticatorServiceBindsAuthenticatorForTheAppsAccounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NoiseFeedAccountManager.createAccount(app, "demo", "demo1234");
        Account account = NoiseFeedAccountManager.getAccounts(app)[0];

        // The service the system binds for account authenticators declares the type of the app's accounts
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(AuthenticatorService.class.getName(), found.get(0).serviceInfo.name);
        XmlResourceParser xml = found.get(0).serviceInfo.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals(account.type, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));

        // Bound as the system does: adding an account opens Login, a token is the account's password
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind));
        Bundle[] result = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(message);
            }
        };
        authenticator.addAccount(response, account.type, null, null, new Bundle());
        Intent login = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        authenticator.getAuthToken(response, account, "", new Bundle());
        assertEquals("demo1234", result[0].getString(AccountManager.KEY_AUTHTOKEN));
    }
}
