/*
 * Checks that NpAccountManager reads accounts from the system AccountManager, through a
 * Robolectric shadow, and keeps only those of type com.google, joining several with commas in the
 * order they were added.
 */
package jp.torrevia.neptune.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;

import jp.torrevia.neptune.Device;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void googleAccountsOnly() throws Exception {
        Device device = new Device(false, true);
        NpAccountManager manager = NpAccountManager.getInstance();
        manager.enableDebugLog(true);
        // With no accounts yet, isSetAccount is false and getAccount gives an empty string rather
        // than null.
        assertFalse(manager.isSetAccount(device.activity));
        assertEquals("", manager.getAccount(device.activity));

        ShadowAccountManager accounts = shadowOf(AccountManager.get(device.app));
        accounts.addAccount(new Account("taro@example.com", "com.google"));
        // An account of another type is added beside the Google one, and the next two assertions
        // expect it to be ignored.
        accounts.addAccount(new Account("taro", "com.twitter.android.auth.login"));
        assertTrue(manager.isSetAccount(device.activity));
        assertEquals("taro@example.com", manager.getAccount(device.activity));

        accounts.addAccount(new Account("hanako@example.com", "com.google"));
        assertEquals("taro@example.com,hanako@example.com", manager.getAccount(device.activity));
    }
}
