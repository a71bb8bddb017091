/*
 * Callbacks a socket channel raises for open, close, error and incoming messages.
 */
package com.evvirex.larkcore;

public interface SocketChannelObserver {

    void onOpen();

    void onClose();

    void onError(final String msg);

    void onMessage(final byte[] msg);

    void onMessage(final String msg);
}
