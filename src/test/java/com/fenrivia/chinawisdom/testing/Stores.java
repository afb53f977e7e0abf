package com.fenrivia.chinawisdom.testing;

import com.fenrivia.chinawisdom.core.room.AppDatabase;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new app data folder but keeps statics within a test class: the
 * process-wide database singletons are closed and dropped after each test.
 */
public final class Stores {
    private Stores() {
    }

    public static void reset() {
        try {
            Field instance = AppDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            AppDatabase db = (AppDatabase) instance.get(null);
            if (db != null) db.close();
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ReactDatabaseSupplier.getInstance(RuntimeEnvironment.getApplication()).close();
        ReactDatabaseSupplier.deleteInstance();
    }
}
