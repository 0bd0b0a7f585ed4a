/*
 * Checks DeviceInfo against Robolectric's shadowed Android services: the first test sets up a
 * usable device and expects each value to be read back, the second takes away the permission, a
 * usable account, telephony or the SIM and expects null or false.
 */
package com.elvalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * DeviceInfo's public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * The Robolectric application, whose content resolver, account manager, package manager and
     * telephony service the tests shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsDeviceHashAccountEmailAndSim() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String hash = DeviceInfo.getDeviceHash(app);
        // The hash is expected to be 16 to 32 lower-case hex digits, the same on each call for one
        // ANDROID_ID and different once the ID changes.
        assertTrue(hash, hash.matches("[0-9a-f]{16,32}"));
        assertEquals(hash, DeviceInfo.getDeviceHash(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        assertNotEquals(hash, DeviceInfo.getDeviceHash(app));

        // The account is only readable once GET_ACCOUNTS is granted; the second test checks the
        // opposite.
        shadowOf(app).grantPermissions("android.permission.GET_ACCOUNTS");
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane@example.com", "com.google"));
        assertEquals("jane@example.com", DeviceInfo.getAccountEmail(app));

        assertTrue(DeviceInfo.isValidEmail("jane.doe+news@mail.example.co.uk"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(DeviceInfo.hasTelephony(app));

        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        // A ready SIM is what lets the operator code and name be reported.
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSimOperator("23410");
        sim.setSimOperatorName("O2");
        assertEquals("23410", DeviceInfo.getSimOperator(app));
        assertEquals("O2", DeviceInfo.getSimOperatorName(app));
    }

    @Test
    public void accountEmailAndSimAreWithheldWhenNotUsable() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane@example.com", "com.google"));
        assertNull(DeviceInfo.getAccountEmail(app));
        shadowOf(app).grantPermissions("android.permission.GET_ACCOUNTS");
        // Only the googlemail.com account remains, and even with the permission it is expected to
        // yield null.
        AccountManager.get(app).removeAccountExplicitly(new Account("jane@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane@googlemail.com", "com.google"));
        assertNull(DeviceInfo.getAccountEmail(app));

        assertFalse(DeviceInfo.isValidEmail("jane@"));
        assertFalse(DeviceInfo.isValidEmail(null));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertFalse(DeviceInfo.hasTelephony(app));

        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        // With the SIM absent both values are expected to be null, although an operator code is
        // set.
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        sim.setSimOperator("23410");
        assertNull(DeviceInfo.getSimOperator(app));
        assertNull(DeviceInfo.getSimOperatorName(app));
    }
}
