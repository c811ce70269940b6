/*
 * Wraps the Android AccountManager for one fixed account type. It creates an account with a name
 * and password, lists the accounts of that type, and removes the first one found.
 */
package com.elvinor.wyscoutsocial.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

public class NoiseFeedAccountManager {

    private static String accountType = "com.appfactory.noisefeed.NOISEFEEDACCOUNT";
    public static void createAccount (Context context, String name, String pass)
    {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(name, accountType);
        accountManager.setPassword(account, pass);
        // Returns false when the account cannot be added, for example when one with the same name
        // and type already exists. A log line is the only record of the result.
        boolean resultFlag = accountManager.addAccountExplicitly(account, pass, null);
        if (resultFlag) {
            Logger.log("NOISEFEED", "Account created");
        } else {
            Logger.log("NOISEFEED", "Account creation failed. Look at previous logs to investigate");
        }
    }

    public static Account[] getAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        return accounts;
    }

    public static void removeAccount (Context context){
        AccountManager manager = AccountManager.get(context);
        // Only the first account of the type is removed. The null callbacks let the removal finish
        // asynchronously without reporting a result.
        if (getAccounts(context).length > 0) {
            Account account = getAccounts(context)[0];
            // The four-argument removeAccount exists from API 22, and older devices use the
            // three-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                manager.removeAccount(account, null, null, null);
            } else {
                manager.removeAccount(account, null, null);
            }
        }
    }

}
