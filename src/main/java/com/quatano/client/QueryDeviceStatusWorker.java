/*
 * Polls device status in the background. Every 10 seconds it snapshots the client's device ID list
 * and sends status query requests carrying at most batchSize IDs each, pausing 500 ms between
 * requests. The loop ends once the client is no longer connected or its queryThread no longer
 * refers to this thread.
 */
package com.quatano.client;

import SuperSight.Phone.Common.Node;
import SuperSight.Phone.Common.QueryDeviceStatusReqMsg;

import com.quatano.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询设备状态工作
 * 
 */
class QueryDeviceStatusWorker implements Runnable {

    final SimpleAndroidClient client;

    /**
     * 初始化
     * 
     * @param client
     */
    QueryDeviceStatusWorker(SimpleAndroidClient client) {
        this.client = client;
    }

    public void run() {
        Thread thread = client.queryThread;

        List nodes = new ArrayList();

        // Clearing or replacing client.queryThread stops this loop, though only after the current
        // 10-second sleep.
        while (client.connected.get() && thread != null && thread.equals(client.queryThread)) {
            ThreadUtils.sleep(10000);
            String[] ids = null;
            synchronized (client.deviceIds) {
                // The snapshot is taken under the list's lock, so later addDeviceIds or
                // removeDeviceIds calls cannot disturb iteration.
                ids = (String[]) client.deviceIds.toArray(new String[0]);
            }

            // 分批发送，每批最多 batchSize 个设备
            for (int i = 0; ids != null && i < ids.length; ++i) {

                nodes.add(new Node(ids[i]));

                // Sends when a batch fills or at the last ID. With 120 IDs and batchSize 50,
                // requests carry 50, 50 and 20 nodes. A copy is sent because nodes is cleared
                // right after.
                if (nodes.size() >= client.batchSize || i >= ids.length - 1) {
                    List copy = new ArrayList();
                    copy.addAll(nodes);
                    client.sendQueryDeviceStatus(new QueryDeviceStatusReqMsg(copy, client.sessionId));
                    nodes.clear();
                    ThreadUtils.sleep(500);
                }
            }

        }

    }

}
