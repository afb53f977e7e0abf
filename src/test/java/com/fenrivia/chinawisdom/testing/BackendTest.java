/*
 * Base class for tests that talk to the BackendServer over HTTP. The server is started once per
 * class and its address is published before any code reads it. Two accounts are added, and the
 * session for TOKEN's account is logged in before each test. After each test the server is cleared
 * and the app's stores are reset.
 */
package com.fenrivia.chinawisdom.testing;

import com.fenrivia.chinawisdom.stub.BackendServer;
import com.syvivel.xyhttp.core.XyHttpUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * Runs against the backend stand-in: started before ApiConfig loads (surefire gives each test class
 * its own JVM), with one known account whose session is logged in for each test.
 */
public abstract class BackendTest {
    protected static final String TOKEN = "tok-1";
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = BackendServer.start();
        // The base URL is read from this system property, so it must be set here, before the app's
        // API configuration is loaded.
        System.setProperty("chinawisdom.baseUrl", backend.baseUrl());
        backend.addUser(TOKEN, "U1", "13800000001", "alias-1");
        backend.addUser("tok-2", "U2", "13800000002", "alias-2");
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    @Before
    public void logIn() {
        XyHttpUtils.init(RuntimeEnvironment.getApplication());
        // Logs in with TOKEN, which was registered above for user U1 and alias-1, so the requests
        // a test makes run as that account.
        Stores.login(TOKEN, "corp", "s1", "alias-1");
    }

    @After
    public void resetStores() {
        backend.clear();
        Stores.reset();
    }
}
