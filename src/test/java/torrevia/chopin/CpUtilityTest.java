/*
 * Checks CpUtility's device queries: package info, the locale string, free storage from a shadowed
 * StatFs, and the advertising ID, which is read through device.call, must stay the same across
 * calls, and comes back as a message instead of a throw when Play services are missing.
 */
package torrevia.chopin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Locale;

import jp.torrevia.neptune.Device;
import jp.torrevia.neptune.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CpUtilityTest {

    @Test
    public void packageInfoLocaleAndFreeSpace() throws Exception {
        Device device = new Device(false, true);
        assertEquals(MainActivity.class.getName(), CpUtility.GetPackageInfo(device.activity).activities[0].name);
        // The locale is language and country joined by an underscore, so Locale.JAPAN gives ja_JP.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("ja_JP", CpUtility.GetLocale());
        ShadowStatFs.registerStats("/sdcard", 1000000, 700000, 600000);
        // Free space counts available blocks, not free ones: 600000 of the registered stats times
        // ShadowStatFs.BLOCK_SIZE.
        assertEquals(600000L * ShadowStatFs.BLOCK_SIZE, CpUtility.GetStrageFreeSpace("/sdcard"));
    }

    @Test
    public void advertisingIdFromUnitysThreadIsKept() throws Exception {
        Device device = new Device(false, true);
        String id = device.call(() -> CpUtility.GetAdvertisingId(device.activity));
        // The ID has the 36-character lowercase hex-and-dash form of a UUID, and a second call
        // returns the same value.
        assertTrue(id, id.matches("[0-9a-f-]{36}"));
        assertEquals(id, device.call(() -> CpUtility.GetAdvertisingId(device.activity)));
    }

    @Test
    public void advertisingIdWithoutPlayServices() throws Exception {
        Device device = new Device(false, false);
        // Without Play services the exception's simple class name is returned in a bracketed
        // string.
        assertEquals("[Exception] GooglePlayServicesNotAvailableException",
                device.call(() -> CpUtility.GetAdvertisingId(device.activity)));
    }
}
