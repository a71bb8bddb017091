/*
 * Reaches a target ip and port through a WebSocket proxy on the configured server instead of
 * connecting directly. The URL comes from the shared Base server address. An open transport is not
 * reported as open: the observer's onOpen fires only when the proxy sends the text "200". After
 * that, binary frames are forwarded to the observer, and text frames are read as proxy status
 * messages by onProxyMessage. The constructor and methods are package-private, so only
 * com.evvirex.larkcore code drives this channel.
 */
package com.evvirex.larkcore;

import android.util.Log;

import com.evvirex.larkcore.request.Base;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketProxyChannel extends SocketChannelBase {
    private static final String TAG = WebSocketProxyChannel.class.getSimpleName();
    private WebSocket mWebSocket;
    private OkHttpClient mClient;
    private String mWbSocketUrl =  "";
    private volatile boolean mIsConnected = false;
    private final Object mLock = new Object();

    WebSocketProxyChannel(SocketChannelObserver observer) {
        super(observer);
    }

    private static final String PROXY_PATH = "websocket";

    @Override
    void connect(String ip, String path, int port) {
        synchronized (mLock) {
            if(mWebSocket != null) {
                mWebSocket.close(1000, null);
            }
            // The scheme follows the server setting, so a secure server gives wss and a plain one
            // gives ws.
            boolean useSecurityProtocol = Base.getServerUrl().useSecurityProtocol();
            String scheme = (useSecurityProtocol ? "wss://" : "ws://");
            mWbSocketUrl = scheme + Base.getServerUrl().getUrl().host() + ":" + Base.getServerUrl().getUrl().port() + "/" +PROXY_PATH + "/" + ip+ "/" + port;

            // No timeouts are set, so OkHttp's defaults apply to the handshake.
            mClient = new OkHttpClient.Builder()
                    .build();
            Request request = new Request.Builder()
                    .url(mWbSocketUrl)
                    .build();
            Log.d(TAG, "connect to " + mWbSocketUrl);
            mWebSocket = mClient.newWebSocket(request, mWebSocketListener);
        }
    }

    @Override
    void close() {
        synchronized (mLock) {
            if(mWebSocket != null) {
                mWebSocket.close(1000, null);
                mWebSocket = null;
            }
        }
    }

    @Override
    void sendKeepAlive() {
        send("1000");
    }

    @Override
    void send(ByteString byteString) {
        synchronized (mLock) {
            if(mWebSocket != null && mIsConnected) {
                mWebSocket.send(byteString);
            }
        }

    }

    @Override
    void send(String msg) {
        synchronized (mLock) {
            if(mWebSocket != null && mIsConnected) {
                mWebSocket.send(msg);
            }
        }

    }

    @Override
    void send(byte[] msg) {
        try {
            send(ByteString.of(msg));
        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    @Override
    boolean isConnected() {
        return mIsConnected;
    }

    private final WebSocketListener mWebSocketListener = new WebSocketListener() {
        /** Called under mLock: true for a socket that a later connect has replaced. */
        private boolean replaced(WebSocket webSocket) {
            return mWebSocket != null && webSocket != mWebSocket;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            Log.d(TAG, "on ws open");
            // This flag lets sends go out, but the observer is not told until the proxy replies
            // "200".
            synchronized (mLock) {
                // A socket that a later connect replaced no longer speaks for this channel.
                if (replaced(webSocket)) {
                    return;
                }
                mIsConnected = true;
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            // Text frames carry proxy status, not payload, and are handled separately.
            onProxyMessage(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            WebSocketProxyChannel.this.onMessage(bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            Log.d(TAG, "onClosing " + code);
            // Sends stop once the closing handshake starts; the socket reference stays until
            // onClosed.
            synchronized (mLock) {
                if (replaced(webSocket)) {
                    return;
                }
                mIsConnected = false;
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            Log.d(TAG, "onClosed " + code);
            // The socket is cleared under the lock so a concurrent send cannot use a finished
            // socket.
            synchronized (mLock) {
                if (replaced(webSocket)) {
                    return;
                }
                mIsConnected = false;
                mWebSocket = null;
            }
            if(mSocketChannelObserver != null) {
                mSocketChannelObserver.onClose();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            Log.d(TAG, "onFailure " + t);
            synchronized (mLock) {
                if (replaced(webSocket)) {
                    return;
                }
                mIsConnected = false;
                mWebSocket = null;
            }
            if(mSocketChannelObserver != null) {
                // The observer gets the throwable's localized message, which can be null.
                mSocketChannelObserver.onError(t.getLocalizedMessage());
            }
        }
    };

    /**
     * Maps proxy status texts: "200" means the target link is ready and triggers onOpen. "500"
     * reports a fixed error text. "1000" is the reply to sendKeepAlive. Anything else is only
     * logged.
     */
    private void onProxyMessage(String msg) {
        if("200".equals(msg)) {
            if(mSocketChannelObserver != null) {
                mSocketChannelObserver.onOpen();
            }
        } else if("500".equals(msg)) {

            if(mSocketChannelObserver != null) {
                // The transport stays open here, and mIsConnected is not changed.
                mSocketChannelObserver.onError("[ERROR] 203; WebSocket Proxy Error 500 MSG.");
            }
        } else if("1000".equals(msg)) {
            // keep-alive reply, nothing to do
        } else {
            // Unknown texts go only to the verbose log; the observer is not told.
            Log.v(TAG, "GOT unknown msg from proxy channel " + msg);
        }
    }

    /**
     * The binary payload reaches the observer as a byte array.
     */
    private void onMessage(ByteString bytes) {
        if(mSocketChannelObserver != null) {
            mSocketChannelObserver.onMessage(bytes.toByteArray());
        }
    }

}
