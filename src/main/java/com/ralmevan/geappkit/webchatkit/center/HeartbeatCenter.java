/*
 * Keeps the chat socket alive by sending a heartbeat every 30 seconds and reconnecting when the
 * replies stop. The broadcast receivers drive a shared Timer: startReceiver creates a new one and
 * schedules HeartbeatTask, while the stop, pause and reconnect receivers cancel it. Each heartbeat
 * reply event refreshes lastHeartbeat, and HeartbeatTask compares it with the current time before
 * each send. resumeReceiver and reconnectReceiver ask ChatSocketManager to reconnect when the
 * socket is down.
 */
package com.ralmevan.geappkit.webchatkit.center;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ralmevan.geappkit.network.Connectivity;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.socket.ChatSocketManager;
import com.ralmevan.geappkit.webchatkit.socket.handler.HeartBeatMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.HeartbeatRequest;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;

public final class HeartbeatCenter {
    private static HeartbeatCenter instance;
    private static final Object lock = new Object();

    /**
     * startReceiver replaces this on every start. A cancelled java.util.Timer accepts no new
     * tasks, so after a cancel the next start must supply a fresh one.
     */
    private Timer timer;
    /**
     * Time of the last heartbeat reply, or of the last start; HeartbeatTask measures the silence
     * from this value.
     */
    private int lastHeartbeat;

    public static HeartbeatCenter getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new HeartbeatCenter();
            }
            return instance;
        }
    }

    private HeartbeatCenter() {
        timer = new Timer();
    }

    @Subscribe
    public final void onHeartBeatMessageEvent(HeartBeatMessage.Event heartbeatMessageEvent) {
        lastHeartbeat = DateUtil.currentTimestamp();
    }

    public BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Reset on start so the first task does not see an old reply time and reconnect at
            // once.
            lastHeartbeat = DateUtil.currentTimestamp();

            timer = new Timer();
            // A delay of 0 sends the first heartbeat at once, then one every 30000 ms.
            timer.schedule(new HeartbeatTask(), 0, 30000);
        }
    };

    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            timer.cancel();
            timer.purge();
        }
    };

    public BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            timer.cancel();
            timer.purge();

            // A reconnect is scheduled only when the intent carries a reason extra; without one
            // the timer is just stopped.
            String reason = intent.getStringExtra("reason");
            if (reason != null) {
                // Posted on the main looper after 1000 ms. The connection is checked again when
                // the task runs, so a socket that is already connected is not reconnected.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public final void run() {
                        if (!ChatSocketManager.getInstance().connection.isConnected()) {
                            ChatSocketManager.getInstance().reconnect(false);
                        }
                    }
                }, 1000);
            }
        }
    };

    public BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            timer.cancel();
            timer.purge();
        }
    };

    public BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // All four checks must hold: the network is available, and the socket is started, not
            // connected and closed.
            if (Connectivity.isConnected() && ChatSocketManager.getInstance().connection.isStarted()
                    && !ChatSocketManager.getInstance().connection.isConnected()
                    && ChatSocketManager.getInstance().connection.isClosed()) {
                ChatSocketManager.getInstance().reconnect(false);
            }
        }
    };

    final class HeartbeatTask extends TimerTask {
        @Override
        public final void run() {
            // No heartbeat reply for 90 seconds: stop the timer and reconnect.
            if (DateUtil.currentTimestamp() - lastHeartbeat > 90) {
                // Example: with lastHeartbeat at 1000, a run at 1091 gives 91 > 90 and reconnects,
                // while a run at 1090 still sends a heartbeat. Cancelling from inside the task
                // stops any further runs on this timer.
                timer.cancel();
                timer.purge();
                ChatSocketManager.getInstance().reconnect(false);
                return;
            }

            HeartbeatRequest heartbeatMessage = new HeartbeatRequest();
            ChatSocketManager.getInstance().send(heartbeatMessage);
        }
    }
}
