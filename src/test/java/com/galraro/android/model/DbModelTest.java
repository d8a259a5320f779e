/*
 * Saves a user through DbModel and reads it back through GlobalCache after clearing its loaded
 * flag, which makes getCurrentUser go back to storage instead of its copy in memory. The JSON user
 * lists two devices, the second with this device's unique id. getCurrentDeviceId must therefore
 * pick 3, not the first entry's 4.
 */
package com.galraro.android.model;

import android.app.Application;

import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.SystemInformation;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The signed-in user the splash reads to choose between its cached login and a new device user. */
@RunWith(RobolectricTestRunner.class)
public class DbModelTest {

    private UserProfileModel startAgain() {
        // Clearing the flag does what a new process would: the next getCurrentUser reloads from
        // storage.
        ReflectionHelpers.setStaticField(GlobalCache.class, "currentUserLoaded", false);
        return GlobalCache.getCurrentUser();
    }

    @Test
    public void savedUserComesBackInANewProcessWithLoginsListsAndThisDevice() {
        Application app = RuntimeEnvironment.getApplication();
        String uniqueId = SystemInformation.getDeviceUniqueId(app);
        UserProfileModel user = new Gson().fromJson("{\"UserId\":7,\"FirstName\":\"Ana\","
                + "\"Logins\":[{\"Type\":\"device\",\"Value\":\"dev-7\"}],"
                + "\"Devices\":[{\"DeviceId\":4,\"UniqueId\":\"other\"},{\"DeviceId\":3,\"UniqueId\":\"" + uniqueId + "\"}],"
                + "\"Followers\":[1,2]}", UserProfileModel.class);
        DbModel.saveCurrentUser(user);

        UserProfileModel loaded = startAgain();
        assertEquals(Integer.valueOf(7), loaded.getUserId());
        assertEquals("Ana", loaded.getFirstName());
        assertEquals("dev-7", loaded.getLogins().get(0).getValue());
        assertEquals(Arrays.asList(1, 2), loaded.getFollowers());
        assertEquals(Integer.valueOf(3), UserProfileModel.getCurrentDeviceId(app));
    }

    @Test
    public void savingNoUserLeavesNoneToLoad() {
        DbModel.saveCurrentUser(new Gson().fromJson("{\"UserId\":8}", UserProfileModel.class));
        // Saving null replaces the earlier user, so the reload finds nothing and returns null.
        DbModel.saveCurrentUser(null);
        assertNull(startAgain());
    }
}
