/*
 * Helpers that put the app's persisted login state in place and tear down its process-wide
 * databases between tests. login writes what AsyncStorage holds after a login, then lets UserData
 * read it. reset must run after each test, because a singleton still open on the previous test's
 * data folder would be reused by the next test.
 */
package com.fenrivia.chinawisdom.testing;

import com.fenrivia.chinawisdom.core.room.AppDatabase;
import com.fenrivia.chinawisdom.storage.RNAsyncStorageWriter;
import com.fenrivia.chinawisdom.userdata.DBStaff;
import com.fenrivia.chinawisdom.userdata.DBUserInfo;
import com.fenrivia.chinawisdom.userdata.UserData;
import com.fenrivia.chinawisdom.userdata.UserSettings;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Robolectric gives each test a new app data folder but keeps statics within a test class: the
 * process-wide database singletons are closed and dropped after each test.
 */
public final class Stores {
    private Stores() {
    }

    /** What the React Native side stores in AsyncStorage at login, and UserData set up to read it. */
    public static void login(String token, String corp, String staff, String aliasId) {
        // Writes into the default AsyncStorage table that the React Native side uses, with the
        // same default Gson for both values.
        RNAsyncStorageWriter writer = new RNAsyncStorageWriter(RuntimeEnvironment.getApplication(), RNAsyncStorageWriter.DEFAULT_TABLE_NAME);
        writer.set("user_settings", new UserSettings(token), RNAsyncStorageWriter.Companion.getDefaultGson());
        // Only the token, one staff entry with corp and staff ids, and the alias id are filled in;
        // every other field is null.
        writer.set("user_info", new DBUserInfo(null, null, Collections.singletonList(new DBStaff(corp, staff, null, null, null, null, null)),
                aliasId, null, null, null, null, null, null, null), RNAsyncStorageWriter.Companion.getDefaultGson());
        // Runs after both writes, so UserData finds the login state when it initialises.
        UserData.initialize(RuntimeEnvironment.getApplication());
    }

    public static void reset() {
        try {
            // AppDatabase keeps its singleton in a private static field named instance, which is
            // reached by reflection.
            Field instance = AppDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            AppDatabase db = (AppDatabase) instance.get(null);
            if (db != null) db.close();
            // Clearing the field makes the next use build a new database in the new test's data
            // folder.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test rather than leaving a stale database in
            // place.
            throw new AssertionError(e);
        }
        ReactDatabaseSupplier.getInstance(RuntimeEnvironment.getApplication()).close();
        // The AsyncStorage supplier is closed and then dropped, so the next login opens a new one.
        ReactDatabaseSupplier.deleteInstance();
    }
}
