/*
 * STAND-IN for the YouTube Data API v3, which this build cannot reach: StubServer answers
 * /youtube/v3/channels, /playlistItems and /search with it, computed from the catalogue file
 * stubs/data/youtube/catalogue.tsv, newest video first, five a page, paged by pageToken. An unknown
 * channel or playlist, or a bad page token gets the API's error object.
 */
package com.mivorio.dev542811.app500881;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class YouTubeApiHandler implements HttpHandler {

    /**
     * Neither an API key nor the required part parameter is checked here, so every request gets an
     * answer. The YouTube Data API rejects requests that lack them.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        List<String[]> catalogue = new ArrayList<>();
        for (String line : Files.readAllLines(new File(StubServer.DATA, "youtube/catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                catalogue.add(line.split("\t"));
            }
        }
        String thumb = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/youtube/thumb.png";
        if (endpoint.equals("channels")) {
            for (String[] row : catalogue) {
                if (row[0].equals("channel") && row[1].equals(query.get("id"))) {
                    reply(exchange, 200, "{\"items\":[{\"contentDetails\":{\"relatedPlaylists\":{\"uploads\":" + json(row[2]) + "}}}]}");
                    return;
                }
            }
            error(exchange, 404, "No channel has that id.");
            return;
        }
        String channel = null;
        boolean search = endpoint.equals("search");
        for (String[] row : catalogue) {
            if (row[0].equals("channel") && (search ? row[1].equals(query.get("channelId")) : row[2].equals(query.get("playlistId")))) {
                channel = row[1];
            }
        }
        if (channel == null) {
            error(exchange, 404, search ? "No channel has that id." : "No playlist has that id.");
            return;
        }
        List<String[]> videos = new ArrayList<>();
        for (String[] row : catalogue) {
            if (row[0].equals("video") && row[1].equals(channel)) {
                videos.add(row);
            }
        }
        // Newest first: the dates are ISO 8601 in UTC, so they sort as text
        videos.sort((a, b) -> b[3].compareTo(a[3]));
        // Pages always hold five videos and maxResults is ignored. The YouTube Data API honours
        // maxResults up to 50, with 5 as its default.
        int size = 5;
        int start = 0;
        if (query.containsKey("pageToken")) {
            String token = query.get("pageToken");
            // Tokens here are p followed by the offset of the page's first video, for example p5
            // for the second page. The YouTube Data API issues opaque tokens instead.
            if (!token.matches("p\\d+") || Integer.parseInt(token.substring(1)) > videos.size()) {
                error(exchange, 400, "The page token is not valid.");
                return;
            }
            start = Integer.parseInt(token.substring(1));
        }
        StringBuilder items = new StringBuilder();
        for (int i = start; i < Math.min(videos.size(), start + size); i++) {
            String[] v = videos.get(i);
            String snippet = "\"snippet\":{\"publishedAt\":" + json(v[3]) + ",\"title\":" + json(v[4]) + ",\"description\":"
                    + json(v[5]) + ",\"thumbnails\":{\"high\":{\"url\":" + json(thumb) + "}}";
            items.append(items.length() == 0 ? "" : ",").append(search
                    ? "{\"id\":{\"videoId\":" + json(v[2]) + "}," + snippet + "}}"
                    : "{" + snippet + ",\"resourceId\":{\"videoId\":" + json(v[2]) + "}}}");
        }
        String next = start + size < videos.size() ? "\"nextPageToken\":" + json("p" + (start + size)) + "," : "";
        reply(exchange, 200, "{" + next + "\"items\":[" + items + "]}");
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        reply(exchange, code, "{\"error\":{\"code\":" + code + ",\"message\":" + json(message) + "}}");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        StubServer.send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }
}
