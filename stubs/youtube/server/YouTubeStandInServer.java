// Stand-in for the YouTube Data API server (not reachable here), for the one call the game makes:
// GET /youtube/v3/channels?part=...&id=A,B&key=K, answered from a data file of channels
// (id,title,subscriberCount,hiddenSubscriberCount). Each key has a quota of requests; past it the
// answer is the API's 403 quotaExceeded error. Thumbnails point at this server's own plain image.
package youtube.server;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.ChannelStatistics;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class YouTubeStandInServer {
    public static final Path DEFAULT_DATA = Path.of("stubs/youtube/server/channels.csv");

    private final HttpServer server;
    private final int quota;
    private final Map<String, String[]> channels = new LinkedHashMap<>();
    private final Map<String, Integer> used = new HashMap<>();
    private final List<String> requestedIds = Collections.synchronizedList(new ArrayList<>());
    private final byte[] thumbnail;

    /** Listens on the loopback address at a free port; quota is the number of requests a key may make. */
    public YouTubeStandInServer(Path dataFile, int quota) throws IOException {
        this.quota = quota;
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",");
            channels.put(fields[0], fields);
        }
        thumbnail = Files.readAllBytes(dataFile.resolveSibling("thumbnail.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/youtube/v3/channels", this::channels);
        server.createContext("/thumbnail.png", exchange -> send(exchange, 200, "image/png", thumbnail));
        server.start();
    }

    /** The root URL the app's client is pointed at. */
    public String getRootUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** The id parameter of every channels request, in order. */
    public List<String> getRequestedIds() {
        return requestedIds;
    }

    public void stop() {
        server.stop(0);
    }

    private void channels(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String key = query.get("key");
        if (key == null || key.isEmpty()) {
            error(exchange, 403, "global", "forbidden", "The request is missing a valid API key.");
            return;
        }
        synchronized (used) {
            int count = used.getOrDefault(key, 0);
            if (count >= quota) {
                error(exchange, 403, "youtube.quota", "quotaExceeded", "The request cannot be completed because you have exceeded your quota.");
                return;
            }
            used.put(key, count + 1);
        }
        // A request without an id gets a 200 with an empty item list, whereas the YouTube Data API
        // rejects a channels request that has no filter parameter with a 400 error.
        String ids = query.getOrDefault("id", "");
        requestedIds.add(ids);
        List<Channel> items = new ArrayList<>();
        for (String id : ids.split(",")) {
            String[] fields = channels.get(id);
            if (fields == null) {
                continue;
            }
            // Snippet and statistics are filled in whatever the part parameter asks for, unlike
            // the YouTube Data API, which returns only the requested parts.
            items.add(new Channel().setKind("youtube#channel").setId(id)
                    .setSnippet(new ChannelSnippet().setTitle(fields[1]).setThumbnails(new ThumbnailDetails()
                            .setDefault(new Thumbnail().setUrl(getRootUrl() + "thumbnail.png").setWidth(88L).setHeight(88L))))
                    .setStatistics(new ChannelStatistics().setSubscriberCount(new BigInteger(fields[2]))
                            .setHiddenSubscriberCount(Boolean.parseBoolean(fields[3]))));
        }
        json(exchange, 200, new ChannelListResponse().setKind("youtube#channelListResponse").setItems(items));
    }

    private void error(HttpExchange exchange, int code, String domain, String reason, String message) throws IOException {
        GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
        info.setDomain(domain);
        info.setReason(reason);
        info.setMessage(message);
        GoogleJsonError error = new GoogleJsonError();
        error.setCode(code);
        error.setMessage(message);
        error.setErrors(Collections.singletonList(info));
        json(exchange, code, new GenericJson().set("error", error));
    }

    private void json(HttpExchange exchange, int code, GenericJson body) throws IOException {
        body.setFactory(GsonFactory.getDefaultInstance());
        send(exchange, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
