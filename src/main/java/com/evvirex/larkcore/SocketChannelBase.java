/*
 * Base for socket channels that keeps the observer given at construction for subclasses. Every
 * operation is an empty no-op, and isConnected returns false, until a subclass overrides them.
 */
package com.evvirex.larkcore;

import okio.ByteString;

public abstract class SocketChannelBase {

    protected final SocketChannelObserver mSocketChannelObserver;

    SocketChannelBase(final SocketChannelObserver observer) {
        this.mSocketChannelObserver = observer;
    }

    void connect(final String host, final String path, final int port) {

    }

    void connect() {

    }

    void close() {

    }

    void sendKeepAlive() {

    }

    void send(final ByteString bytes) {

    }

    void send(final String msg) {

    }

    void send(final byte[] msg)
    {
    }

    boolean isConnected() {
        return false;
    }
}
