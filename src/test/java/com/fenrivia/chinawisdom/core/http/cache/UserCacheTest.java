/*
 * Checks that UserCache reads the logged-in user from the values React Native keeps in
 * AsyncStorage, and that UserData falls back to defaults when nothing is stored. Stores.login
 * writes a session and Stores.reset clears it after each test, so no test sees another test's
 * user.
 */
package com.fenrivia.chinawisdom.core.http.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrivia.chinawisdom.storage.RNAsyncStorageWriter;
import com.fenrivia.chinawisdom.testing.Stores;
import com.fenrivia.chinawisdom.userdata.UserData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The logged-in user as React Native leaves it in AsyncStorage, read back through UserData. */
@RunWith(RobolectricTestRunner.class)
public class UserCacheTest {

    @After
    public void tearDown() {
        Stores.reset();
    }

    @Test
    public void userTokenAndStaffAreReadFromAsyncStorage() {
        Stores.login("tok-1", "corp-9", "staff-7", "alias-1");
        UserCache.UserEntity user = UserCache.getUser();
        assertEquals("tok-1", user.getToken());
        assertEquals("staff-7", user.getStaff());
        assertEquals("corp-9", user.getCorp());
        // The alias passed to login becomes the user's number, and isMyself compares against it.
        assertEquals("alias-1", user.getUserInfo().getUserNo());
        assertTrue(UserCache.isLogin());
        assertTrue(UserCache.isMyself("alias-1"));
    }

    @Test
    public void withoutAStoredTokenNobodyIsLoggedIn() {
        // Initialising with no stored login leaves no token, so nobody is logged in and the staff
        // value is null.
        UserData.initialize(RuntimeEnvironment.getApplication());
        assertTrue(UserCache.isNotLogin());
        assertNull(UserCache.getUser().getStaff());
        // With no stored choice the language defaults to en-US.
        assertEquals("en-US", UserData.getAppLanguageSync());

        // A value written to the default AsyncStorage table is read back at once by the
        // synchronous getter, and it does not log anyone in.
        new RNAsyncStorageWriter(RuntimeEnvironment.getApplication(), RNAsyncStorageWriter.DEFAULT_TABLE_NAME).setString("app_language", "zh-CN");
        assertEquals("zh-CN", UserData.getAppLanguageSync());
        assertFalse(UserCache.isLogin());
    }

    @Test
    public void nobodyIsMyselfWhenLoggedOut() {
        UserData.initialize(RuntimeEnvironment.getApplication());
        // With nobody logged in, no user number counts as one's own.
        assertFalse(UserCache.isMyself("alias-1"));
    }
}
