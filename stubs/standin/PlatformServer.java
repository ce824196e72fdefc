// Stand-in for the video platform (it commands cameras and can't be had here). Over JMF2 it
// answers a login with a fresh session id, keep-alives, play requests (with a play id and the URL
// of its own HTTP stream: an H.264 ES stream in std packets for "id@H264_ES@stream", else a JPEG
// image stream), group children, child servers and device status from what it was started with,
// and crash-log reports (as saved). It prints logins, keep-alives, plays, PTZ, alarms, status
// queries and error reports. Its streams send a moving test picture it encodes itself, at 25
// frames a second for at most maxSeconds.
package standin;

import SuperSight.JMF2.AbstractMsgBuilder;
import SuperSight.JMF2.IMsg;
import SuperSight.Phone.Common.ClientErrorMsg;
import SuperSight.Phone.Common.ClientErrorRet;
import SuperSight.Phone.Common.CloseAlarmMsg;
import SuperSight.Phone.Common.ErrorMsg;
import SuperSight.Phone.Common.GetChildServersMsg;
import SuperSight.Phone.Common.GetChildsReqMsg;
import SuperSight.Phone.Common.GetChildsRespMsg;
import SuperSight.Phone.Common.KeepAliveMsg;
import SuperSight.Phone.Common.LoginReqMsg;
import SuperSight.Phone.Common.LoginRespMsg;
import SuperSight.Phone.Common.Node;
import SuperSight.Phone.Common.OpenAlarmMsg;
import SuperSight.Phone.Common.PlayReqMsg;
import SuperSight.Phone.Common.PlayRespMsg;
import SuperSight.Phone.Common.PtzMsg;
import SuperSight.Phone.Common.QueryDeviceStatusReqMsg;
import SuperSight.Phone.Common.QueryDeviceStatusRespMsg;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlatformServer extends JmfStandIn {
    private final Map<String, List<Node>> groups;
    private final List<Node> servers;
    private final Set<String> online;
    private final int maxSeconds;
    private final Map<String, String> plays = new HashMap<>();
    private final HttpStandIn streams;

    /** groups: group id to its children; online: the ids of the devices that are online. */
    public PlatformServer(int port, int streamPort, Map<String, List<Node>> groups, List<Node> servers,
                          Set<String> online, int maxSeconds) throws IOException {
        super(port, new Builder());
        this.groups = groups;
        this.servers = servers;
        this.online = online;
        this.maxSeconds = maxSeconds;
        streams = new HttpStandIn(streamPort) {
            @Override
            protected void answer(String target, byte[] body, OutputStream out) throws IOException {
                stream(target, out);
            }
        };
    }

    @Override
    public void close() {
        streams.close();
        super.close();
    }

    @Override
    protected void handle(Socket socket, IMsg msg) throws IOException {
        if (msg instanceof LoginReqMsg) {
            LoginReqMsg req = (LoginReqMsg) msg;
            log("login " + req.userName + " " + req.clientType);
            send(socket, new LoginRespMsg(true, UUID.randomUUID().toString()));
        } else if (msg instanceof KeepAliveMsg) {
            log("keep-alive " + ((KeepAliveMsg) msg).sessionId);
            send(socket, new KeepAliveMsg(((KeepAliveMsg) msg).sessionId));
        } else if (msg instanceof PlayReqMsg) {
            String url = ((PlayReqMsg) msg).url;
            String playId = UUID.randomUUID().toString();
            synchronized (plays) {
                plays.put(playId, url);
            }
            log("play " + url);
            send(socket, new PlayRespMsg(playId, "http://127.0.0.1:" + streams.getPort() + "/live?id=" + playId));
        } else if (msg instanceof PtzMsg) {
            log("ptz " + ((PtzMsg) msg).action + " " + ((PtzMsg) msg).playId);
        } else if (msg instanceof GetChildsReqMsg) {
            GetChildsRespMsg resp = new GetChildsRespMsg();
            resp.groupId = ((GetChildsReqMsg) msg).groupId;
            resp.children = groups.getOrDefault(resp.groupId, new ArrayList<>());
            log("children " + resp.groupId);
            send(socket, resp);
        } else if (msg instanceof GetChildServersMsg) {
            GetChildServersMsg resp = new GetChildServersMsg();
            resp.servers = servers;
            log("servers");
            send(socket, resp);
        } else if (msg instanceof QueryDeviceStatusReqMsg) {
            QueryDeviceStatusRespMsg resp = new QueryDeviceStatusRespMsg();
            for (Node n : ((QueryDeviceStatusReqMsg) msg).nodes) {
                n.online = online.contains(n.id);
                resp.nodes.add(n);
            }
            log("status " + resp.nodes.size());
            send(socket, resp);
        } else if (msg instanceof ClientErrorMsg) {
            for (ErrorMsg e : ((ClientErrorMsg) msg).errors) {
                log("error " + e.name + " " + e.log.length());
            }
            send(socket, new ClientErrorRet(true));
        } else if (msg instanceof OpenAlarmMsg) {
            log("open-alarm " + ((OpenAlarmMsg) msg).id);
        } else if (msg instanceof CloseAlarmMsg) {
            log("close-alarm " + ((CloseAlarmMsg) msg).id);
        }
    }

    private void stream(String target, OutputStream out) throws IOException {
        String playId = target.replaceAll(".*[?&]id=([^&]*).*", "$1");
        String url;
        synchronized (plays) {
            url = plays.get(playId);
        }
        if (url == null) {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean es = url.contains("@H264_ES@");
        HttpStandIn.head(out, "Content-Type: application/octet-stream");
        VideoSource video = new VideoSource(320, 240);
        long start = System.currentTimeMillis();
        if (es) {
            out.write(StdStreamWriter.head("H264", start));
        }
        try {
            for (int i = 0; i < maxSeconds * 25; i++) {
                if (es) {
                    byte[] frame = video.nextH264();
                    int type = video.lastWasKeyFrame() ? StdStreamWriter.IFRAME : StdStreamWriter.PFRAME;
                    out.write(StdStreamWriter.frame(type, i + 1, start + i * 40L, frame));
                } else {
                    byte[] jpeg = video.nextJpeg();
                    StringBuilder h = new StringBuilder("Content-Type: image/jpeg\r\nContent-Length: " + jpeg.length);
                    while (h.length() < 56) {
                        h.append(' ');
                    }
                    out.write(h.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
                    out.write(jpeg);
                    out.write(new byte[] {'\r', '\n'});
                }
                out.flush();
                Thread.sleep(40);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /** The messages a client sends, by their MsgType. */
    static class Builder extends AbstractMsgBuilder {
        Builder() {
            creators.put(LoginReqMsg.MsgType, LoginReqMsg::new);
            creators.put(KeepAliveMsg.MsgType, KeepAliveMsg::new);
            creators.put(PlayReqMsg.MsgType, PlayReqMsg::new);
            creators.put(PtzMsg.MsgType, PtzMsg::new);
            creators.put(GetChildsReqMsg.MsgType, GetChildsReqMsg::new);
            creators.put(GetChildServersMsg.MsgType, GetChildServersMsg::new);
            creators.put(QueryDeviceStatusReqMsg.MsgType, QueryDeviceStatusReqMsg::new);
            creators.put(ClientErrorMsg.MsgType, ClientErrorMsg::new);
            creators.put(OpenAlarmMsg.MsgType, OpenAlarmMsg::new);
            creators.put(CloseAlarmMsg.MsgType, CloseAlarmMsg::new);
        }

        @Override
        public IMsg getKeepAliveMsg() {
            return null;
        }

        @Override
        public boolean isKeepAliveMsg(IMsg msg) {
            return msg instanceof KeepAliveMsg;
        }

        @Override
        public void setSessionId(String sessionId) {
        }
    }
}
