// Stand-in for the media server that WebRtcClient talks Socket.IO to (no such server can be had
// here): it keeps rooms and their publishers, answers the client's signaling with SDP derived from
// what it got, and relays no media. Loopback only.
package mediaserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Events it takes, each with an ack: joinRoom {name, roomName}, publish {name, camera, mic,
 * sdpOffer, ...}, view and playAudio {name, sdpOffer}, viewAnswer and playAudioAnswer {name,
 * sdpAnswer}, updateStream {name, camera, mic, ...}, stopPublish {name}, stopPlayAudio {name}.
 * Events it sends to a room: publisherAdded, publisherRemoved, streamUpdated, participantLeft, and
 * playAudio/stopAudio {audio_hash} when asked through {@link #playAudio}/{@link #stopAudio}.
 */
public class MediaServer {
    private final SocketIOServer server;
    private final List<Map<String, Object>> iceServers;
    /** room name -> publisher name -> the publish message, its flags kept up to date. */
    private final Map<String, Map<String, Map<String, Object>>> rooms = new ConcurrentHashMap<>();

    /**
     * @param port       the port to listen on, 0 for any free one
     * @param iceServers sent on joinRoom as they are: {urls: [...], username?, credential?}
     */
    public MediaServer(int port, List<Map<String, Object>> iceServers) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        this.server = new SocketIOServer(config);
        this.iceServers = iceServers;
        on("joinRoom", this::joinRoom);
        on("publish", this::publish);
        on("view", this::view);
        on("playAudio", this::playAudioOffer);
        on("viewAnswer", MediaServer::answer);
        on("playAudioAnswer", MediaServer::answer);
        on("updateStream", this::updateStream);
        on("stopPublish", this::stopPublish);
        on("stopPlayAudio", (client, data, ack) ->
                ack.sendAckData(reply("name", data.get("name"))));
        server.addDisconnectListener(this::leave);
    }

    /** Starts listening and returns the bound port. */
    public int start() {
        ChannelFuture bound = (ChannelFuture) server.startAsync().syncUninterruptibly();
        return ((InetSocketAddress) bound.channel().localAddress()).getPort();
    }

    public void stop() {
        server.stop();
    }

    /** The publish message of a publisher in a room, with its current flags, or null. */
    public Map<String, Object> publisher(String room, String name) {
        return publishers(room).get(name);
    }

    /** Tells every member of the room to play the audio. */
    public void playAudio(String room, String audioHash) {
        server.getRoomOperations(room).sendEvent("playAudio", reply("audio_hash", audioHash));
    }

    /** Tells every member of the room to stop playing the audio. */
    public void stopAudio(String room, String audioHash) {
        server.getRoomOperations(room).sendEvent("stopAudio", reply("audio_hash", audioHash));
    }

    private void on(String event, DataListener<Map<String, Object>> listener) {
        @SuppressWarnings("unchecked")
        Class<Map<String, Object>> type = (Class<Map<String, Object>>) (Class<?>) Map.class;
        server.addEventListener(event, type, listener);
    }

    private Map<String, Map<String, Object>> publishers(String room) {
        return rooms.computeIfAbsent(room, r -> new ConcurrentHashMap<>());
    }

    private void joinRoom(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        String name = (String) data.get("name");
        String room = (String) data.get("roomName");
        client.set("name", name);
        client.set("room", room);
        client.joinRoom(room);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> publisher : publishers(room).values()) {
            if (!publisher.get("name").equals(name)) {
                list.add(flags(publisher));
            }
        }
        Map<String, Object> response = reply("publishers", list);
        response.put("iceServers", iceServers);
        ack.sendAckData(response);
    }

    private void publish(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        String room = client.get("room");
        publishers(room).put((String) data.get("name"),
                Collections.synchronizedMap(new LinkedHashMap<>(data)));
        Map<String, Object> response = reply("name", data.get("name"));
        response.put("sdpAnswer", sdp((String) data.get("sdpOffer"), false, null));
        ack.sendAckData(response);
        server.getRoomOperations(room).sendEvent("publisherAdded", client, flags(data));
    }

    /** Offers the viewer the publisher's media as published, sent one way. */
    private void view(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        Map<String, Object> publisher = publisher(client.get("room"), (String) data.get("name"));
        if (publisher == null) {
            ack.sendAckData(reply("error", "no publisher " + data.get("name")));
            return;
        }
        Map<String, Object> response = reply("name", data.get("name"));
        response.put("sdpOffer", sdp((String) publisher.get("sdpOffer"), false, "sendonly"));
        ack.sendAckData(response);
    }

    /** Offers the audio lines of the client's own offer, sent one way. */
    private void playAudioOffer(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        Map<String, Object> response = reply("name", data.get("name"));
        response.put("sdpOffer", sdp((String) data.get("sdpOffer"), true, "sendonly"));
        ack.sendAckData(response);
    }

    /** The client's answer to the server's offer is taken as it is and confirmed. */
    private static void answer(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        ack.sendAckData(reply("sdpAnswer", data.get("sdpAnswer")));
    }

    private void updateStream(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        String room = client.get("room");
        Map<String, Object> publisher = publisher(room, (String) data.get("name"));
        if (publisher != null) {
            publisher.putAll(data);
        }
        ack.sendAckData(reply("name", data.get("name")));
        server.getRoomOperations(room).sendEvent("streamUpdated", client, data);
    }

    private void stopPublish(SocketIOClient client, Map<String, Object> data, AckRequest ack) {
        String room = client.get("room");
        Map<String, Object> publisher = publishers(room).remove((String) data.get("name"));
        ack.sendAckData(reply("name", data.get("name")));
        if (publisher != null) {
            server.getRoomOperations(room).sendEvent("publisherRemoved", client, flags(publisher));
        }
    }

    private void leave(SocketIOClient client) {
        String room = client.get("room");
        String name = client.get("name");
        if (room == null) {
            return;
        }
        publishers(room).remove(name);
        client.leaveRoom(room);
        server.getRoomOperations(room).sendEvent("participantLeft", client, reply("name", name));
    }

    private static Map<String, Object> flags(Map<String, Object> publisher) {
        Map<String, Object> info = reply("name", publisher.get("name"));
        info.put("camera", publisher.getOrDefault("camera", true));
        info.put("mic", publisher.getOrDefault("mic", true));
        return info;
    }

    private static Map<String, Object> reply(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * The lines of an SDP seen from the server's side. Each media direction is the given one, or,
     * when null (an answer), the offer's own turned round: sendonly and recvonly swap, and the DTLS
     * role actpass becomes passive. audioOnly drops every media section but audio.
     */
    private static String sdp(String from, boolean audioOnly, String direction) {
        StringBuilder out = new StringBuilder();
        boolean keep = true;
        for (String line : from.split("\r\n")) {
            if (line.startsWith("m=")) {
                keep = !audioOnly || line.startsWith("m=audio");
            }
            if (!keep) {
                continue;
            }
            if (line.matches("a=(sendonly|recvonly|sendrecv)")) {
                if (direction != null) {
                    line = "a=" + direction;
                } else if (line.equals("a=sendonly")) {
                    line = "a=recvonly";
                } else if (line.equals("a=recvonly")) {
                    line = "a=sendonly";
                }
            } else if (direction == null && line.equals("a=setup:actpass")) {
                line = "a=setup:passive";
            }
            out.append(line).append("\r\n");
        }
        return out.toString();
    }
}
