// Stand-in for the record server (it serves a camera system's recordings and can't be had here):
// JSON over HTTP POST at /cgi/record.do?record (a search: the records of the asked channel whose time overlaps the asked range) and
// /cgi/record.do?playback (the record's bytes from the asked Offset, with Content-Range and the
// request's Session-Id). It holds one record per channel it is started with, made when it starts:
// a moving test picture it encodes itself, in std packets, seconds long. It prints each search and
// playback request.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class RecordServer extends HttpStandIn {
    private final List<JSONObject> records = new ArrayList<>();
    private final List<byte[]> files = new ArrayList<>();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public RecordServer(int port, int seconds, int... channels) throws IOException {
        super(port);
        long begin = System.currentTimeMillis() / 1000 * 1000 - 3600 * 1000;
        for (int channel : channels) {
            VideoSource video = new VideoSource(320, 240);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(StdStreamWriter.head("H264", begin));
            for (int i = 0; i < seconds * 25; i++) {
                byte[] frame = video.nextH264();
                int type = video.lastWasKeyFrame() ? StdStreamWriter.IFRAME : StdStreamWriter.PFRAME;
                file.write(StdStreamWriter.frame(type, i + 1, begin + i * 40L, frame));
            }
            JSONObject r = new JSONObject();
            r.put("ChannelNo", channel);
            r.put("BeginTime", begin);
            r.put("EndTime", begin + seconds * 1000L);
            r.put("Path", "D:\\record\\ch" + channel + "_" + begin + ".ssv");
            r.put("HeaderLength", 0);
            r.put("file_length", file.size());
            records.add(r);
            files.add(file.toByteArray());
        }
    }

    /** A command's time, in the machine's time zone. */
    private static long millis(String time) {
        return LocalDateTime.parse(time, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Override
    protected void answer(String target, byte[] body, OutputStream out) throws IOException {
        JSONObject cmd = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        if (target.endsWith("?record")) {
            log("search channel " + cmd.getIntValue("Channel") + " " + cmd.getString("TimeFrom") + " - " + cmd.getString("TimeTo"));
            List<JSONObject> found = new ArrayList<>();
            long from = millis(cmd.getString("TimeFrom")), to = millis(cmd.getString("TimeTo"));
            for (JSONObject r : records) {
                if (r.getIntValue("ChannelNo") == cmd.getIntValue("Channel")
                        && r.getLongValue("BeginTime") <= to && r.getLongValue("EndTime") >= from) {
                    found.add(r);
                }
            }
            JSONObject ret = new JSONObject();
            ret.put("Records", found);
            byte[] json = ret.toJSONString().getBytes(StandardCharsets.UTF_8);
            head(out, "Content-Type: application/json", "Content-Length: " + json.length);
            out.write(json);
        } else if (target.endsWith("?playback")) {
            long offset = cmd.getLongValue("Offset");
            log("playback " + cmd.getString("FilePath") + " from " + offset);
            for (int i = 0; i < records.size(); i++) {
                byte[] file = files.get(i);
                if (records.get(i).getString("Path").equals(cmd.getString("FilePath")) && offset < file.length) {
                    head(out, "Content-Range: bytes " + offset + "-" + (file.length - 1),
                            "Session-Id: " + cmd.getString("SessionId"), "Content-Length: " + (file.length - offset));
                    out.write(file, (int) offset, (int) (file.length - offset));
                    return;
                }
            }
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        }
    }
}
