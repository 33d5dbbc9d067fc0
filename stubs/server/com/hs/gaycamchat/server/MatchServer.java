// Stand-in for the app's matching and update server: socket.io matching (match / cancelmatch / leaveroom -> news)
// and GET /keygen answering {"updateVersion_hellochat": "<version>"} (503 while no version is set), on one port.
package com.hs.gaycamchat.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MatchServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SocketIOServer server;
    // session id -> waiting sender, in arrival order (oldest first)
    private final LinkedHashMap<UUID, Waiting> queue = new LinkedHashMap<>();
    private static final String APP_VERSION = "2.1.7"; // the app's own version
    private volatile String updateVersion = APP_VERSION;

    private static final class Waiting {
        final SocketIOClient client;
        final String appName;
        final String userId;

        Waiting(SocketIOClient client, String appName, String userId) {
            this.client = client;
            this.appName = appName;
            this.userId = userId;
        }
    }

    public MatchServer(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline p) {
                super.addSocketioHandlers(p);
                p.addBefore(PACKET_HANDLER, "keygen", new KeygenHandler());
            }
        });
        server.addEventListener("match", Object.class, (client, data, ack) -> match(client, data));
        server.addEventListener("cancelmatch", Object.class, (client, data, ack) -> drop(client));
        server.addEventListener("leaveroom", Object.class, (client, data, ack) -> drop(client));
        server.addDisconnectListener(this::drop);
    }

    public void start() {
        server.start();
    }

    public void setUpdateVersion(String v) {
        updateVersion = v;
    }

    // As if freshly started: the clients of an earlier run are let go and nobody waits
    public void reset() {
        for (SocketIOClient client : server.getAllClients()) {
            client.disconnect();
        }
        synchronized (queue) {
            queue.clear();
        }
        updateVersion = APP_VERSION;
    }

    public List<String> waitingUserIds() {
        synchronized (queue) {
            List<String> ids = new ArrayList<>();
            for (Waiting w : queue.values()) {
                ids.add(w.userId);
            }
            return ids;
        }
    }

    private void match(SocketIOClient client, Object data) {
        Map<?, ?> m = asMap(data);
        Waiting me = new Waiting(client, String.valueOf(m.get("appName")), String.valueOf(m.get("userId")));
        Waiting older = null;
        Waiting newer = null;
        synchronized (queue) {
            queue.put(client.getSessionId(), me); // a re-sent match replaces the entry in place
            // no two waiting entries share an appName, so the first two found are me and my partner
            for (Waiting w : queue.values()) {
                if (!w.appName.equals(me.appName)) {
                    continue;
                }
                if (older == null) {
                    older = w;
                } else {
                    newer = w;
                    break;
                }
            }
            if (newer == null) {
                return;
            }
            queue.remove(older.client.getSessionId());
            queue.remove(newer.client.getSessionId());
        }
        // both get the longer-waiting one's id: that one waits for the call, the other calls
        older.client.sendEvent("news", older.userId);
        newer.client.sendEvent("news", older.userId);
    }

    private void drop(SocketIOClient client) {
        synchronized (queue) {
            queue.remove(client.getSessionId());
        }
    }

    // socket.io-client sends a JSONObject, which arrives decoded as a Map; accept a JSON string too
    private static Map<?, ?> asMap(Object data) {
        if (data instanceof Map) {
            return (Map<?, ?>) data;
        }
        if (data instanceof String) {
            try {
                return JSON.readValue((String) data, Map.class);
            } catch (Exception e) {
                // not JSON: no fields
            }
        }
        return new LinkedHashMap<>();
    }

    private final class KeygenHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            if (!req.method().equals(HttpMethod.GET)
                    || !"/keygen".equals(new QueryStringDecoder(req.uri()).path())) {
                ctx.fireChannelRead(msg);
                return;
            }
            boolean keepAlive = HttpUtil.isKeepAlive(req);
            ReferenceCountUtil.release(req);
            String version = updateVersion;
            byte[] body = version == null ? new byte[0] : JSON.writeValueAsBytes(Map.of("updateVersion_hellochat", version));
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    version == null ? HttpResponseStatus.SERVICE_UNAVAILABLE : HttpResponseStatus.OK, Unpooled.wrappedBuffer(body));
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
            HttpUtil.setContentLength(res, body.length);
            HttpUtil.setKeepAlive(res, keepAlive);
            if (keepAlive) {
                ctx.writeAndFlush(res);
            } else {
                ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }
}
