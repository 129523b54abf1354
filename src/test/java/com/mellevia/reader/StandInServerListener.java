/*
 * Registered as a JUnit run listener, it starts StandInServer once per run, before any test opens
 * a connection.
 */
package com.mellevia.reader;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import standin.StandInServer;

/** Starts the stand-in API server before the first test, so that every app start in the run talks to it. */
public class StandInServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer.start();
    }
}
