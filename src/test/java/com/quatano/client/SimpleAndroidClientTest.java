/*
 * Runs SimpleAndroidClient against a PlatformServer seeded with a group tree, one child server and
 * a set of online device ids. The status listener records every status, and every non-null
 * message, in copy-on-write lists, because client threads add to them while the test thread reads
 * them. Tests log in with openAndLogin, wait with waitFor, and pick messages by class with got.
 * @After closes the client before the server and clears the SdCardPath root.
 */
package com.quatano.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.quatano.utils.SdCardPath;

import SuperSight.Phone.Common.GetChildServersMsg;
import SuperSight.Phone.Common.GetChildsRespMsg;
import SuperSight.Phone.Common.LoginReqMsg;
import SuperSight.Phone.Common.Node;
import SuperSight.Phone.Common.QueryDeviceStatusRespMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SimpleAndroidClientTest {
    PlatformServer server;
    SimpleAndroidClient client;
    final List<StatusTypez> statuses = new CopyOnWriteArrayList<>();
    final List<Object> msgs = new CopyOnWriteArrayList<>();

    static Node node(String id, String name) {
        Node n = new Node(id);
        n.name = name;
        return n;
    }

    @Before
    public void start() throws Exception {
        Map<String, List<Node>> groups = new HashMap<>();
        groups.put("g1", Arrays.asList(node("d1", "Gate"), node("g2", "Yard")));
        // Only d0, d7 and d119 are online; every other polled id is expected back as offline.
        server = new PlatformServer(0, 0, groups, Arrays.asList(node("s1", "North")),
                new HashSet<>(Arrays.asList("d0", "d7", "d119")), 60);
        client = new SimpleAndroidClient(RuntimeEnvironment.getApplication());
        client.addStatusListener((type, msg) -> {
            statuses.add(type);
            if (msg != null) msgs.add(msg);
        });
    }

    @After
    public void stop() throws Exception {
        client.close();
        server.close();
        resetSdCardRoot();
    }

    /** SdCardPath caches its root across tests; each test's external storage is a new folder. */
    static void resetSdCardRoot() throws Exception {
        Field root = SdCardPath.class.getDeclaredField("rootPath");
        root.setAccessible(true);
        // set(null, null) works because rootPath is static. The next getRootPath works the root
        // out again against this test's storage.
        root.set(null, null);
    }

    static void waitFor(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            // Unlike the example helpers, this asserts, so a timeout fails the test with the name
            // of the condition it was waiting for.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    void openAndLogin() throws InterruptedException {
        assertTrue(client.open("127.0.0.1", server.getPort()));
        assertTrue(client.login(new LoginReqMsg("user", "pwd")));
        // Connected arrives asynchronously after login returns true, so the test waits for it.
        waitFor("Connected", 5, () -> statuses.contains(StatusTypez.Connected));
    }

    <T> List<T> got(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object m : msgs) if (type.isInstance(m)) list.add(type.cast(m));
        return list;
    }

    @Test
    public void sessionLogsInReportsCrashLogsKeepsAliveAndReconnects() throws Exception {
        // Storage is mounted and the root reset before the log path is built, so the crash log
        // lands under this test's storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resetSdCardRoot();
        File log = new File(SdCardPath.getRootPath() + "MCCrash/a.txt");
        log.getParentFile().mkdirs();
        // "boom\n" is 5 bytes, the size expected in the server's error record for a.txt.
        Files.writeString(log.toPath(), "boom\n");

        openAndLogin();
        assertEquals(List.of("login user ANDROID"), server.received("login"));
        // After login the client reports each crash log and deletes it, so the file's absence
        // marks the report as done.
        waitFor("log deleted", 5, () -> !log.exists());
        assertEquals(List.of("error a.txt 5"), server.received("error"));
        // The keep-alive carries the session id the server assigned, so the wait is keyed on
        // getSessionId.
        waitFor("keep-alive", 8, () -> !server.received("keep-alive " + client.getSessionId()).isEmpty());

        // Dropping the connection on the server side makes the client report DisConnected,
        // reconnect and log in again, which brings the login count to two.
        server.dropConnections();
        waitFor("DisConnected", 5, () -> statuses.contains(StatusTypez.DisConnected));
        waitFor("ReConnectSuccess", 15, () -> statuses.contains(StatusTypez.ReConnectSuccess));
        assertEquals(2, server.received("login user ANDROID").size());
        assertTrue(client.isAlive());

        // closed while reconnecting, a new login is a plain connect
        statuses.clear();
        server.dropConnections();
        // DisConnected together with !isLogin means the client is between the drop and its next
        // login, which is the moment close() must interrupt.
        waitFor("reconnecting", 5, () -> statuses.contains(StatusTypez.DisConnected) && !client.isLogin());
        client.close();
        openAndLogin();
        assertFalse(statuses.contains(StatusTypez.ReConnectSuccess));
    }

    @Test
    public void browsingAnswersReachListenersAndAlarmsReachServer() throws Exception {
        openAndLogin();
        assertTrue(client.getGroupChild("g1", true));
        assertTrue(client.GetServers("127.0.0.1", server.getPort()));
        client.openAlarm("d1");
        client.closeAlarm("d1");
        waitFor("answers", 5, () -> !got(GetChildsRespMsg.class).isEmpty() && !got(GetChildServersMsg.class).isEmpty());

        List<Node> children = got(GetChildsRespMsg.class).get(0).children;
        // Children arrive in the order the server's group list holds them.
        assertEquals(Arrays.asList("d1", "g2"), Arrays.asList(children.get(0).id, children.get(1).id));
        assertEquals("Yard", children.get(1).name);
        assertEquals("North", got(GetChildServersMsg.class).get(0).servers.get(0).name);

        // Waiting for close-alarm, the later of the two sends, covers open-alarm as well.
        waitFor("alarms", 5, () -> !server.received("close-alarm").isEmpty());
        assertEquals(List.of("open-alarm d1"), server.received("open-alarm"));
        assertEquals(List.of("close-alarm d1"), server.received("close-alarm"));
    }

    @Test
    public void deviceStatusIsPolledInBatchesOfFifty() throws Exception {
        List<String> ids = new ArrayList<>();
        // Ids d0 to d129. After the two adds and the removal, the set is d0 to d119: 120 distinct
        // ids, with the overlap d90 to d99 kept only once.
        for (int i = 0; i < 130; i++) ids.add("d" + i);
        client.addDeviceIds(ids.subList(0, 100));
        client.addDeviceIds(ids.subList(90, 130)); // d90..d99 twice
        client.removeDeviceIds(ids.subList(120, 130));
        openAndLogin();

        waitFor("three batches", 15, () -> got(QueryDeviceStatusRespMsg.class).size() >= 3);
        // 120 ids in batches of at most 50 gives 50, 50 and 20. Counting the overlap twice would
        // have given 130.
        assertEquals(List.of("status 50", "status 50", "status 20"), server.received("status"));
        Map<String, Boolean> online = new HashMap<>();
        for (QueryDeviceStatusRespMsg m : got(QueryDeviceStatusRespMsg.class)) {
            for (Node n : m.nodes) online.put(n.id, n.online);
        }
        // Every registered id is answered, and none of the removed d120 to d129.
        assertEquals(new HashSet<>(ids.subList(0, 120)), online.keySet());
        assertEquals(Boolean.TRUE, online.get("d7"));
        assertEquals(Boolean.TRUE, online.get("d119"));
        // d8 is not in the server's online set, so it comes back false.
        assertEquals(Boolean.FALSE, online.get("d8"));
    }
}
