package com.weldemex.stub.v1;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

/**
 * Stand-in for the v1 live servers (live API over HTTP, IM over WebSocket), on 127.0.0.1.
 *
 * HTTP, under /api (Auth-Token: a ticket token added with addClient): GET lives/1024/entry_params
 * (room, conversations, this client, a new IM token and the IM server ws://127.0.0.1:PORT/im; {}
 * while the room is closed), lives/1024/members, lives/1024/blackboard (the strokes drawn since the
 * last clear), lives/1024/coursewares/{mediaId} (that document's paths), lives/1024/cloud_resources/{mediaId}.
 * GET /live/{stream} answers 200 while that stream is the room's main video (the player's source).
 * POST /teacher/{type} with a JSON body sends the teacher's room message {"type","data":body}.
 *
 * IM frames (JSON text): the server sends {"cmd":"connected"} after the handshake (ws://.../im?token=),
 * {"cmd":"replace"} to a connection of the same client opened elsewhere (then closes it) and
 * {"cmd":"message","convNo","fromId","fromName","msg","time"}; clients send
 * {"cmd":"send","convNo","fromId","fromName","msg"}. Join (0100000000001) answers the room state
 * (0101000000001), the client's ban (0102000000001) and the main video (0102000400011); chat
 * (0102000500011) goes to everyone in the room unless the sender is banned.
 */
public class V1LiveServer {

    public static final String ROOM_NO = "1024";
    public static final String CONVERSATION_NO = "7001";
    public static final String NORMAL_CONVERSATION_NO = "7002";
    public static final String CHAT_CONVERSATION_NO = "7003";
    public static final String TEACHER_ID = "1";

    public static final String JOIN = "0100000000001";
    public static final String ROOM_STATE = "0101000000001";
    public static final String CLIENT_STATE = "0102000000001";
    public static final String TEACHER_LEAVE = "0102000000011";
    public static final String ELEVATE = "0102000000031";
    public static final String CLASS_STATUS = "0102000100001";
    public static final String MAIN_VIEW = "0102000100011";
    public static final String BOARD_DRAW = "0102000200011";
    public static final String BOARD_SLIDE = "0102000200021";
    public static final String BOARD_CLEAR = "0102000200031";
    public static final String COURSEWARE_PATH = "0102000300011";
    public static final String COURSEWARE_OPEN = "0102000300051";
    public static final String STREAM = "0102000400011";
    public static final String CHAT = "0102000500011";
    public static final String BAN = "0102000500021";
    public static final String ALL_BAN = "0102000500031";

    /** Clients by ticket token; the teacher is one of them. */
    private final Map<String, JsonObject> clients = new LinkedHashMap<>();
    private final Map<String, JsonObject> imTokens = new HashMap<>();
    private final Map<String, Channel> sockets = new HashMap<>();
    private final Set<String> joined = new HashSet<>();
    private final Set<String> banned = new HashSet<>();
    private final JsonArray blackboardPaths = new JsonArray();
    private final Map<String, JsonArray> coursewarePaths = new HashMap<>();
    private final Map<String, JsonObject> documents = new HashMap<>();
    private final JsonArray coursewares = new JsonArray();
    private final List<String> log = new ArrayList<>();
    public volatile boolean roomOpen = true;
    private int classStatus;
    private int mainView = 1;
    private int allBan;
    private String boardPos;
    private JsonObject stream;
    private EventLoopGroup group;
    private Channel serverChannel;

    public V1LiveServer() {
        addClient("teacher-ticket", TEACHER_ID, "王老师", "teacher");
    }

    public synchronized void addClient(String ticketToken, String clientId, String name, String role) {
        JsonObject client = new JsonObject();
        client.addProperty("clientId", clientId);
        client.addProperty("clientName", name);
        client.addProperty("currentRole", role);
        clients.put(ticketToken, client);
    }

    /** A courseware of the room (cloud resource with a page image url). */
    public synchronized void addDocument(String mediaId, String url) {
        JsonObject document = new JsonObject();
        document.addProperty("mediaId", mediaId);
        document.addProperty("position", "1");
        document.addProperty("url", url);
        document.addProperty("playToken", UUID.randomUUID().toString());
        documents.put(mediaId, document);
    }

    public V1LiveServer start(int port) throws InterruptedException {
        group = new NioEventLoopGroup(2);
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20),
                                new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder()
                                        .websocketPath("/im").checkStartsWith(true).build()),
                                new HttpHandler(), new ImHandler());
                    }
                }).bind("127.0.0.1", port).sync().channel();
        return this;
    }

    public int port() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    /** The live API address a ticket carries ("httpUrl"). */
    public String httpUrl() {
        return "http://127.0.0.1:" + port() + "/api";
    }

    public void stop() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
            group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    /** What the server received from IM clients, one frame a line. */
    public synchronized List<String> received() {
        return new ArrayList<>(log);
    }

    /** Sends a teacher's room message (and keeps the state it changes); returns the clients reached. */
    public synchronized int teacher(String type, JsonObject data) {
        switch (type) {
            case CLASS_STATUS: classStatus = data.get("classStatus").getAsInt(); break;
            case MAIN_VIEW: mainView = data.get("mainView").getAsInt(); break;
            case BOARD_DRAW: blackboardPaths.add(data); break;
            case BOARD_CLEAR: blackboardPaths.asList().clear(); break;
            case BOARD_SLIDE: boardPos = data.get("pos").getAsString(); break;
            case COURSEWARE_OPEN:
                String mediaId = data.get("mediaId").getAsString();
                JsonObject opened = null;
                for (JsonElement courseware : coursewares) {
                    boolean match = courseware.getAsJsonObject().get("mediaId").getAsString().equals(mediaId);
                    courseware.getAsJsonObject().addProperty("opened", match ? 1 : 0);
                    if (match) opened = courseware.getAsJsonObject();
                }
                if (opened == null) {
                    opened = new JsonObject();
                    opened.addProperty("mediaId", mediaId);
                    opened.addProperty("opened", 1);
                    coursewares.add(opened);
                }
                break;
            case COURSEWARE_PATH: case "0102000300021": case "0102000300031":
                coursewarePaths.computeIfAbsent(data.get("mediaId").getAsString(), k -> new JsonArray()).add(data);
                break;
            case STREAM: stream = data; break;
            case BAN:
                if (data.get("ban").getAsInt() == 1) banned.add(data.get("clientId").getAsString());
                else banned.remove(data.get("clientId").getAsString());
                break;
            case ALL_BAN: allBan = data.get("ban").getAsInt(); break;
            case ELEVATE:
                for (JsonObject client : clients.values()) {
                    if (client.get("clientId").getAsString().equals(data.get("clientId").getAsString())) {
                        client.addProperty("currentRole", data.get("role").getAsString());
                    }
                }
                break;
            default: break;
        }
        JsonObject teacher = clients.get("teacher-ticket");
        int reached = 0;
        for (String clientId : joined) {
            if (send(clientId, message(CONVERSATION_NO, teacher, type, data))) reached++;
        }
        return reached;
    }

    private static String message(String convNo, JsonObject from, String type, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.add("data", data);
        JsonObject frame = new JsonObject();
        frame.addProperty("cmd", "message");
        frame.addProperty("convNo", convNo);
        frame.addProperty("fromId", from.get("clientId").getAsString());
        frame.addProperty("fromName", from.get("clientName").getAsString());
        frame.addProperty("msg", body.toString());
        frame.addProperty("time", System.currentTimeMillis());
        return frame.toString();
    }

    private boolean send(String clientId, String frame) {
        Channel channel = sockets.get(clientId);
        if (channel == null || !channel.isActive()) return false;
        channel.writeAndFlush(new TextWebSocketFrame(frame));
        return true;
    }

    private JsonObject client(String ticketToken) {
        return ticketToken == null ? null : clients.get(ticketToken);
    }

    private synchronized FullHttpResponse answer(FullHttpRequest request) {
        QueryStringDecoder uri = new QueryStringDecoder(request.uri());
        String[] path = uri.path().substring(1).split("/");
        if (request.method() == HttpMethod.POST && path.length == 2 && "teacher".equals(path[0])) {
            JsonObject data = JsonParser.parseString(request.content().toString(StandardCharsets.UTF_8)).getAsJsonObject();
            return json(HttpResponseStatus.OK, "{\"reached\":" + teacher(path[1], data) + "}");
        }
        if (path.length == 2 && "live".equals(path[0])) {
            boolean current = stream != null && path[1].equals(stream.get("playStream").getAsString());
            return json(current ? HttpResponseStatus.OK : HttpResponseStatus.NOT_FOUND, "{}");
        }
        if (path.length < 4 || !"api".equals(path[0]) || !"lives".equals(path[1])) {
            return json(HttpResponseStatus.NOT_FOUND, "{}");
        }
        JsonObject client = client(request.headers().get("Auth-Token"));
        if (client == null) return json(HttpResponseStatus.UNAUTHORIZED, "{\"error\":\"bad token\"}");
        if (!ROOM_NO.equals(path[2])) return json(HttpResponseStatus.NOT_FOUND, "{}");
        switch (path[3]) {
            case "entry_params":
                if (!roomOpen) return json(HttpResponseStatus.OK, "{}");
                String imToken = UUID.randomUUID().toString();
                imTokens.put(imToken, client);
                JsonObject entry = new JsonObject();
                entry.addProperty("roomNo", ROOM_NO);
                entry.addProperty("conversationNo", CONVERSATION_NO);
                entry.addProperty("normalConversationNo", NORMAL_CONVERSATION_NO);
                entry.addProperty("chatConversationNo", CHAT_CONVERSATION_NO);
                entry.addProperty("clientId", client.get("clientId").getAsString());
                entry.addProperty("clientName", client.get("clientName").getAsString());
                entry.addProperty("currentRole", client.get("currentRole").getAsString());
                entry.addProperty("playServer", "http://127.0.0.1:" + port() + "/play");
                JsonObject socketToken = new JsonObject();
                JsonArray servers = new JsonArray();
                servers.add("ws://127.0.0.1:" + port() + "/im");
                socketToken.add("servers", servers);
                socketToken.addProperty("token", imToken);
                entry.add("socketToken", socketToken);
                return json(HttpResponseStatus.OK, entry.toString());
            case "members":
                JsonArray members = new JsonArray();
                for (JsonObject member : clients.values()) members.add(member.deepCopy());
                JsonObject answer = new JsonObject();
                answer.add("members", members);
                return json(HttpResponseStatus.OK, answer.toString());
            case "blackboard":
                return json(HttpResponseStatus.OK, blackboardPaths.toString());
            case "coursewares":
                JsonArray paths = path.length > 4 ? coursewarePaths.get(path[4]) : null;
                return json(HttpResponseStatus.OK, paths == null ? "[]" : paths.toString());
            case "cloud_resources":
                JsonObject document = path.length > 4 ? documents.get(path[4]) : null;
                return document == null ? json(HttpResponseStatus.NOT_FOUND, "{}") : json(HttpResponseStatus.OK, document.toString());
            default:
                return json(HttpResponseStatus.NOT_FOUND, "{}");
        }
    }

    private static FullHttpResponse json(HttpResponseStatus status, String body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        return response;
    }

    private synchronized void connected(Channel channel, String imToken) {
        JsonObject client = imToken == null ? null : imTokens.get(imToken);
        if (client == null) {
            channel.writeAndFlush(new CloseWebSocketFrame(1008, "bad token")).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        String clientId = client.get("clientId").getAsString();
        channel.attr(CLIENT).set(client);
        Channel old = sockets.put(clientId, channel);
        if (old != null && old.isActive()) {
            old.attr(CLIENT).set(null);
            old.writeAndFlush(new TextWebSocketFrame("{\"cmd\":\"replace\"}")).addListener(ChannelFutureListener.CLOSE);
        }
        channel.writeAndFlush(new TextWebSocketFrame("{\"cmd\":\"connected\"}"));
    }

    private synchronized void received(Channel channel, String text) {
        log.add(text);
        JsonObject client = channel.attr(CLIENT).get();
        JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
        String convNo = frame.has("convNo") ? frame.get("convNo").getAsString() : "";
        if (client == null || !"send".equals(frame.get("cmd").getAsString())
                || !(CONVERSATION_NO.equals(convNo) || NORMAL_CONVERSATION_NO.equals(convNo) || CHAT_CONVERSATION_NO.equals(convNo))) {
            return;
        }
        JsonObject body = JsonParser.parseString(frame.get("msg").getAsString()).getAsJsonObject();
        String type = body.get("type").getAsString();
        String clientId = client.get("clientId").getAsString();
        if (JOIN.equals(type)) {
            joined.add(clientId);
            JsonObject state = new JsonObject();
            state.addProperty("classStatus", classStatus);
            state.addProperty("ban", allBan);
            state.addProperty("mainView", mainView);
            JsonObject board = new JsonObject();
            if (boardPos != null) board.addProperty("pos", boardPos);
            state.add("blackboard", board);
            state.add("courseWare", coursewares.deepCopy());
            JsonObject teacher = clients.get("teacher-ticket");
            send(clientId, message(CONVERSATION_NO, teacher, ROOM_STATE, state));
            JsonObject own = new JsonObject();
            own.addProperty("clientId", clientId);
            own.addProperty("ban", banned.contains(clientId) ? 1 : 0);
            send(clientId, message(CONVERSATION_NO, teacher, CLIENT_STATE, own));
            if (stream != null) {
                send(clientId, message(CONVERSATION_NO, teacher, STREAM, stream));
            }
        } else if (CHAT.equals(type) && joined.contains(clientId) && !banned.contains(clientId)
                && !(allBan == 1 && "student".equals(client.get("currentRole").getAsString()))) {
            for (String member : joined) {
                send(member, message(convNo, client, CHAT, body.get("data")));
            }
        }
    }

    private synchronized void closed(Channel channel) {
        JsonObject client = channel.attr(CLIENT).get();
        if (client != null && sockets.get(client.get("clientId").getAsString()) == channel) {
            sockets.remove(client.get("clientId").getAsString());
            joined.remove(client.get("clientId").getAsString());
        }
    }

    private static final io.netty.util.AttributeKey<JsonObject> CLIENT = io.netty.util.AttributeKey.valueOf("client");

    private class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            FullHttpResponse response;
            try {
                response = answer(request);
            } catch (RuntimeException e) {
                response = json(HttpResponseStatus.BAD_REQUEST, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
            ctx.writeAndFlush(response);
        }
    }

    private class ImHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
            if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                QueryStringDecoder uri = new QueryStringDecoder(((WebSocketServerProtocolHandler.HandshakeComplete) event).requestUri());
                List<String> token = uri.parameters().get("token");
                connected(ctx.channel(), token == null ? null : token.get(0));
            } else {
                super.userEventTriggered(ctx, event);
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            try {
                received(ctx.channel(), frame.text());
            } catch (RuntimeException e) {
                // a frame that isn't a room message is dropped
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            closed(ctx.channel());
            super.channelInactive(ctx);
        }
    }
}
