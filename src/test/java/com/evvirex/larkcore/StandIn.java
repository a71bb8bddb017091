package com.evvirex.larkcore;

import static org.junit.Assert.assertNotNull;

import com.evvirex.larkcore.request.Base;
import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.stubs.StandInServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Test helpers: the server stand-in, started once in-process, and a queue of callback events. */
public final class StandIn {
    private static StandInServer sServer;

    private StandIn() {
    }

    /** The stand-in, with Base pointed at its web address. */
    public static synchronized StandInServer server() throws Exception {
        if (sServer == null) {
            sServer = StandInServer.start("127.0.0.1", 0, 0);
        }
        Base.setServerAddr(sServer.webAddress());
        return sServer;
    }

    /** A Config for a task of the stand-in's data, filled as start info fills it. */
    public static EnterAppliInfo.Config config(String taskId) throws Exception {
        JSONObject task = server().task(taskId);
        EnterAppliInfo.Config config = new EnterAppliInfo.Config();
        config.taskId = taskId;
        config.appServer = task.getString("renderServerIp");
        config.appPort = task.getInt("renderServerPort");
        config.appilId = task.getString("appliId");
        config.regionId = task.getString("regionId");
        config.preferPubOutIp = task.getString("preferPublicIp");
        config.wsProxy = Integer.parseInt(task.getString("wsProxy"));
        config.nickname = "tester";
        return config;
    }

    /** Events in the order callbacks report them. */
    public static final class Events {
        private final BlockingQueue<String> mQueue = new LinkedBlockingQueue<>();

        public void add(String event) {
            mQueue.add(event);
        }

        public String next() throws InterruptedException {
            String event = mQueue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event came", event);
            return event;
        }

        public String poll(long ms) throws InterruptedException {
            return mQueue.poll(ms, TimeUnit.MILLISECONDS);
        }
    }
}
