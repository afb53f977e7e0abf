package com.fenrivia.chinawisdom.stub;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stands in for the part of Android's runtime start (RuntimeInit) that gives every app process a
 * default handler for uncaught exceptions, which a plain JVM lacks. SDKs that chain to the default
 * handler (the analytics SDK's crash tracker calls System.exit when there is none) then reach this
 * one, which reports the crash as Android's log does ("FATAL EXCEPTION: thread") on standard error.
 * Surefire registers it as a JUnit listener, so it is in place before any test creates the app.
 */
public class AndroidRuntimeInit extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        // Prints only; Android's handler then kills the process, while this leaves the JVM
        // running.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            error.printStackTrace();
        });
    }
}
