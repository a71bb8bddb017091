package com.evvirex.larkcore;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketChannel extends SocketChannelBase {
    private static final String TAG = WebSocketChannel.class.getSimpleName();
    private WebSocket mWebSocket;
    private OkHttpClient mClient;
    private String mWbSocketUrl =  "";
    private volatile boolean mIsConnected = false;
    private final Object mLock = new Object();

    public WebSocketChannel(SocketChannelObserver observer) {
        super(observer);
    }

    @Override
    public void connect(String ip, String path, int port) {
        synchronized (mLock) {
            // Before a new session replaces the old one, the old socket gets a normal closure with
            // status 1000, the standard WebSocket code for that.
            if(mWebSocket != null) {
                mWebSocket.close(1000, null);
            }
            mWbSocketUrl = "ws://" + ip + ":" + port + "/" + path + "/";
            // Each connect builds a new client with a 2-second connect timeout; a handshake that
            // takes longer reports through onFailure.
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(mWbSocketUrl)
                    .build();
            Log.d(TAG, "connect to " + mWbSocketUrl);
            // The handshake runs in the background, and the outcome arrives through
            // mWebSocketListener.
            mWebSocket = mClient.newWebSocket(request, mWebSocketListener);
        }
    }

    @Override
    public void close() {
        synchronized (mLock) {
            if(mWebSocket != null) {
                mWebSocket.close(1000, null);
                // Clearing the reference makes later sends drop at once. The observer's onClose
                // still comes later from the listener's onClosed.
                mWebSocket = null;
            }
        }
    }

    @Override
    public void sendKeepAlive() {
        // The keep-alive is the text "1000", sent through send(String), so it is dropped while not
        // connected.
        send("1000");
    }

    @Override
    public void send(ByteString byteString) {
        synchronized (mLock) {
            // A frame goes out only when a socket exists and its open handshake has finished.
            // Otherwise it is discarded without error, and the boolean returned by OkHttp's send
            // is ignored.
            if(mWebSocket != null && mIsConnected) {
                mWebSocket.send(byteString);
            }
        }

    }

    @Override
    public void send(String msg) {
        synchronized (mLock) {
            if(mWebSocket != null && mIsConnected) {
                mWebSocket.send(msg);
            }
        }

    }

    @Override
    public void send(byte[] msg) {
        try {
            // Any exception from wrapping or sending the array is printed and swallowed, so the
            // caller never sees a failure.
            send(ByteString.of(msg));
        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    @Override
    public boolean isConnected() {
        // This is read without the lock; it reflects the last listener callback, not a live check.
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
            synchronized (mLock) {
                // A socket that a later connect replaced no longer speaks for this channel.
                if (replaced(webSocket)) {
                    return;
                }
                mIsConnected = true;
            }
            if(mSocketChannelObserver != null) {
                mSocketChannelObserver.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Text frames end here and never reach the observer.
            super.onMessage(webSocket, text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            WebSocketChannel.this.onMessage(bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            // Sends stop during the closing handshake, but the socket reference stays until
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

    private void onMessage(ByteString bytes) {
        if(mSocketChannelObserver != null) {
            mSocketChannelObserver.onMessage(bytes.toByteArray());
        }
    }
}
