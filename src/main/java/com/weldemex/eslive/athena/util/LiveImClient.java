/*
 * Keeps a single process-wide WebSocket session and turns its frames into broadcasts. start stores
 * the client identity, ignore list and hosts, then calls connect, which opens a socket with a
 * fresh listener. That listener's frames pass through receive, and its close or failure passes
 * through lost, which schedules connect for the next host. mListener marks the current socket, so
 * callbacks from a replaced or destroyed socket are dropped. isConnected and isStopped are shared
 * between OkHttp's threads, the main thread and ChatRoom.send, which reads them to decide whether
 * a frame may go out.
 */
package com.weldemex.eslive.athena.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.weldemex.kuozhi.imserver.SendEntity;
import com.weldemex.kuozhi.imserver.entity.MessageEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The room's IM connection: a WebSocket to the first of the given servers that answers. Every
 * frame is a JSON object with a "cmd". What arrives is sent, on the main thread, as the broadcast
 * IM_MESSAGE with the MessageEntity in EXTRA_MESSAGE; a change of the connection state is sent as
 * the same broadcast with EXTRA_STATE (Constants.NetworkState). "connected" first calls the
 * OnConnectedCallback. A lost connection is tried again on the next server after a pause, except
 * after "replace" (this account entered elsewhere) or destroy.
 */
public class LiveImClient {

    public static final String ACTION_IM_MESSAGE = "com.weldemex.kuozhi.push.action.IM_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_STATE = "state";
    private static final String TAG = "LiveImClient";
    /**
     * Milliseconds between a lost connection and the attempt on the next host.
     */
    private static final long RECONNECT_DELAY = 3000;

    /**
     * Read and written only under the class lock, in getIMClient and destroy.
     */
    private static LiveImClient sLiveImClient;

    private final Context mContext;
    /**
     * Broadcasts, the connected callback and reconnects all go through this handler, so destroy
     * cancels every pending one with a single call.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * OkHttp pings every 30 seconds; a missing pong fails the socket, which ends in lost.
     */
    private final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build();
    private final Gson mGson = new Gson();
    private OnConnectedCallback mOnConnectedCallback;
    private WebSocket mWebSocket;
    // the current connection's listener: frames can arrive before newWebSocket has returned
    private volatile WebSocketListener mListener;
    private List<String> mHosts = new ArrayList<>();
    /**
     * Compared as strings with the frame's convNo in receive, so 7 matches "7" but not "07".
     */
    private List<Integer> mIgnoreConvNos = new ArrayList<>();
    /**
     * Grows by one on each lost connection and is taken modulo the host count in connect; with
     * three hosts, index 4 picks hosts[1].
     */
    private int mHostIndex;
    private int mClientId;
    private String mClientName;
    private volatile boolean isConnected;
    private volatile boolean isStopped;

    public interface OnConnectedCallback {
        void onConnected();
    }

    private LiveImClient(Context context) {
        // Holds the application context, so the long-lived singleton keeps no Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot each build an instance; once one exists, the context
     * passed in later calls is ignored.
     */
    public static synchronized LiveImClient getIMClient(Context context) {
        if (sLiveImClient == null) {
            sLiveImClient = new LiveImClient(context);
        }
        return sLiveImClient;
    }

    public void setOnConnectedCallback(OnConnectedCallback onConnectedCallback) {
        mOnConnectedCallback = onConnectedCallback;
    }

    /**
     * Connects as clientId to hosts (WebSocket URLs, tried in turn); messages of the conversations
     * in ignoreConvNos are dropped.
     */
    public void start(int clientId, String clientName, List<Integer> ignoreConvNos, List<String> hosts) {
        mClientId = clientId;
        mClientName = clientName;
        // The lists are copied, so later changes by the caller do not affect filtering or host
        // rotation.
        mIgnoreConvNos = new ArrayList<>(ignoreConvNos);
        mHosts = new ArrayList<>(hosts);
        mHostIndex = 0;
        // Clears a stop left by an earlier "replace" or destroy.
        isStopped = false;
        connect();
    }

    private void connect() {
        // Without hosts nothing opens; an empty list would otherwise make the modulo below divide
        // by zero.
        if (isStopped || mHosts.isEmpty()) {
            return;
        }
        String host = mHosts.get(mHostIndex % mHosts.size());
        // Each socket gets its own listener, which becomes the only one receive and lost accept;
        // the previous socket's late callbacks then fail the identity checks.
        mListener = new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (this == mListener) {
                    receive(text);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // the server closes: answer its close frame
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                lost(this);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.d(TAG, "onFailure: " + t);
                lost(this);
            }
        };
        // The socket opens in the background; isConnected turns true only on the server's
        // "connected" frame, not when the socket opens.
        mWebSocket = mOkHttpClient.newWebSocket(new Request.Builder().url(host).build(), mListener);
    }

    private void receive(String text) {
        final MessageEntity message;
        try {
            // Gson throws on malformed JSON and returns null for empty text; both cases are
            // dropped.
            message = mGson.fromJson(text, MessageEntity.class);
        } catch (RuntimeException e) {
            Log.d(TAG, "not a message: " + text);
            return;
        }
        if (message == null || message.getCmd() == null) {
            return;
        }
        // Only "message" frames are filtered; other commands for an ignored conversation still
        // pass.
        if ("message".equals(message.getCmd()) && message.getConvNo() != null) {
            for (Integer convNo : mIgnoreConvNos) {
                if (message.getConvNo().equals(String.valueOf(convNo))) {
                    return;
                }
            }
        }
        if ("replace".equals(message.getCmd())) {
            // Set on the socket thread, so a lost callback that runs after this frame sees the
            // stop and schedules no reconnect.
            isStopped = true;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback and the CONNECTED broadcast come before the "connected" frame's own
                // message broadcast.
                if ("connected".equals(message.getCmd())) {
                    isConnected = true;
                    if (mOnConnectedCallback != null) {
                        mOnConnectedCallback.onConnected();
                    }
                    broadcastState(Constants.NetworkState.CONNECTED);
                }
                Intent intent = new Intent(ACTION_IM_MESSAGE);
                intent.putExtra(EXTRA_MESSAGE, message);
                mContext.sendBroadcast(intent);
            }
        });
    }

    private void lost(WebSocketListener listener) {
        // destroy sets mListener to null, so after it no close or failure matches.
        if (listener != mListener) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // DISCONNECTED goes out only if CONNECTED did, so repeated failures while
                // connecting stay silent.
                if (isConnected) {
                    isConnected = false;
                    broadcastState(Constants.NetworkState.DISCONNECTED);
                }
                if (!isStopped) {
                    // Advances before the pause; after the last host the modulo in connect wraps
                    // back to the first.
                    mHostIndex++;
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, RECONNECT_DELAY);
                }
            }
        });
    }

    /**
     * Uses the same action as messages; receivers tell the two apart by which extra is present.
     */
    private void broadcastState(int state) {
        Intent intent = new Intent(ACTION_IM_MESSAGE);
        intent.putExtra(EXTRA_STATE, state);
        mContext.sendBroadcast(intent);
    }

    public ChatRoom getChatRoom(String convNo) {
        return new ChatRoom(convNo);
    }

    /**
     * Closes the connection for good and forgets this client; the next getIMClient makes a new one.
     */
    public void destroy() {
        isStopped = true;
        isConnected = false;
        // Cancels pending broadcasts and any scheduled reconnect before the socket closes.
        mMainHandler.removeCallbacksAndMessages(null);
        // Cleared before close, so the resulting onClosed and any frame still in flight fail the
        // identity checks.
        mListener = null;
        if (mWebSocket != null) {
            mWebSocket.close(1000, "destroy");
            mWebSocket = null;
        }
        synchronized (LiveImClient.class) {
            // Only clears the shared instance if it is still this one, so destroying an older
            // client leaves a newer one in place.
            if (sLiveImClient == this) {
                sLiveImClient = null;
            }
        }
    }

    /**
     * A conversation of the IM server; send writes the frame
     * {"cmd":"send","convNo","fromId","fromName","msg"}, false when not connected.
     */
    public class ChatRoom {

        private final String mConvNo;

        ChatRoom(String convNo) {
            mConvNo = convNo;
        }

        public boolean send(SendEntity sendEntity) {
            JSONObject frame = new JSONObject();
            try {
                frame.put("cmd", sendEntity.getCmd());
                frame.put("convNo", mConvNo);
                // The entity's fromId wins; without one the id from start is sent, so clientId 42
                // gives "42".
                frame.put("fromId", sendEntity.getFromId() != null ? sendEntity.getFromId() : String.valueOf(mClientId));
                frame.put("fromName", mClientName);
                frame.put("msg", sendEntity.getMsg());
            } catch (JSONException e) {
                return false;
            }
            // Read once into a local, so a concurrent destroy cannot null the field between the
            // check and send.
            WebSocket webSocket = mWebSocket;
            // OkHttp's send also returns false while the socket is closing or its outgoing queue
            // is full.
            return isConnected && webSocket != null && webSocket.send(frame.toString());
        }
    }
}
