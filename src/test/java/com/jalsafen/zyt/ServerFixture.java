/*
 * A JUnit rule that starts a StubServer before each test, points the app at it, and stops it
 * afterwards. stub() and ledger() give the test the running server and its ledger between those
 * two calls.
 */
package com.jalsafen.zyt;

import com.jalsafen.stubserver.Ledger;
import com.jalsafen.stubserver.StubServer;
import com.jalsafen.utils.http.HttpUtil;

import org.junit.rules.ExternalResource;

/** A test's stand-in back end on loopback with the app pointed at it (a JUnit rule); stopped after the test. */
public final class ServerFixture extends ExternalResource {
    private StubServer server;

    @Override
    protected void before() {
        server = StubServer.start();
        server.pointAppHere();
    }

    @Override
    protected void after() {
        server.stop();
        // Clears the base URL after the server has stopped, so a later test does not reach a
        // closed port.
        HttpUtil.serverBase = null;
    }

    public StubServer stub() {
        return server;
    }

    public Ledger ledger() {
        return server.ledger();
    }
}
