/*
 * Stand-in for the two APIs that TweetBot calls, the Gemini API and the X (Twitter) API v2, which
 * can't be reached from the machines this project is built on. One JDK-only HTTP server on loopback:
 *
 *     java stubs/ApiStandIn.java PORT      (0 picks a free port; it prints the port it listens on)
 *
 * Its keys come from its own environment: GEMINI_API_KEY, TWITTER_API_KEY, TWITTER_API_SECRET,
 * TWITTER_ACCESS_TOKEN and TWITTER_ACCESS_TOKEN_SECRET. It serves only what TweetBot calls:
 * POST /v1/models/{model}:generateContent (and /v1beta), and GET /2/users/me, POST /2/media/upload and
 * POST /2/tweets with their OAuth 1.0a signatures checked. Media is kept in memory, and each prompt,
 * upload and tweet is printed as it arrives.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiStandIn {
    private static final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong(1000);
    private static final Pattern TEXT = Pattern.compile("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/v1", ApiStandIn::gemini);
        server.createContext("/2/", ApiStandIn::twitter);
        server.start();
        System.out.println("API stand-in listening on port " + server.getAddress().getPort());
    }

    /** Answers generateContent with a tweet composed from the request's prompt. */
    private static void gemini(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        if (!System.getenv("GEMINI_API_KEY").equals(exchange.getRequestHeaders().getFirst("x-goog-api-key"))) {
            reply(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"API key not valid. Please pass a valid API key.\","
                    + "\"status\":\"INVALID_ARGUMENT\"}}");
            return;
        }
        // Unlike the Gemini API, which runs the named model and follows the system instruction,
        // this stub ignores both and builds a fixed sentence from the words after the prompt's
        // first "about": "Write a tweet about rivers" gives "Thinking about rivers today. What
        // would you add? #rivers".
        String prompt = text(body, body.indexOf("\"contents\""));
        System.out.println("Gemini prompt: " + prompt);
        String topic = prompt.replaceAll("(?is)^.*?\\babout\\s+", "").replaceAll("[.!?\\s]+$", "");
        String tag = Arrays.stream(topic.split("\\W+")).max(Comparator.comparingInt(String::length)).orElse("");
        String tweet = "Thinking about " + topic + " today. What would you add? #" + tag;
        tweet = tweet.substring(0, Math.min(280, tweet.length()));
        reply(exchange, 200, "{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":" + quote(tweet)
                + "}]},\"finishReason\":\"STOP\"}]}");
    }

    /** Serves the three X API calls, each only with a valid OAuth 1.0a signature. */
    private static void twitter(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!signed(exchange)) {
            fail(exchange, 401, "Unauthorized", "Unauthorized");
            return;
        }
        switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
            case "GET /2/users/me" -> reply(exchange, 200,
                    "{\"data\":{\"id\":\"1\",\"name\":\"API stand-in\",\"username\":\"standin\"}}");
            case "POST /2/media/upload" -> upload(exchange, body);
            case "POST /2/tweets" -> tweet(exchange, new String(body, UTF_8));
            default -> fail(exchange, 404, "Not Found", "No such endpoint");
        }
    }

    /** Checks the HMAC-SHA1 signature of the Authorization header against the keys. */
    private static boolean signed(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> oauth = new TreeMap<>();
        Matcher field = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
        while (field.find()) {
            oauth.put(field.group(1), URLDecoder.decode(field.group(2), UTF_8));
        }
        String signature = oauth.remove("oauth_signature");
        oauth.remove("realm");
        if (!System.getenv("TWITTER_API_KEY").equals(oauth.get("oauth_consumer_key"))
                || !System.getenv("TWITTER_ACCESS_TOKEN").equals(oauth.get("oauth_token"))) {
            return false;
        }
        // OAuth 1.0a also signs query and form-body parameters, but this stub's base string uses
        // only the Authorization header's fields and an http URL built from the Host header, so a
        // request carrying such parameters would get 401 here.
        String parameters = oauth.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
                .collect(Collectors.joining("&"));
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(parameters);
        String key = encode(System.getenv("TWITTER_API_SECRET")) + "&" + encode(System.getenv("TWITTER_ACCESS_TOKEN_SECRET"));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8))).equals(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the multipart field "media" under a new id. */
    private static void upload(HttpExchange exchange, byte[] body) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        byte[] bytes = new byte[0];
        if (boundary.find()) {
            for (String part : new String(body, ISO_8859_1).split("--" + Pattern.quote(boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split > 0 && part.substring(0, split).contains("name=\"media\"")) {
                    bytes = part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1);
                }
            }
        }
        if (bytes.length == 0) {
            fail(exchange, 400, "Invalid Request", "The media field is missing or empty");
            return;
        }
        String id = String.valueOf(ids.incrementAndGet());
        media.put(id, bytes);
        System.out.println("Media " + id + " stored: " + bytes.length + " bytes");
        reply(exchange, 200, "{\"data\":{\"id\":\"" + id + "\"}}");
    }

    /** Accepts a tweet whose text and media ids are valid, under a new id. */
    private static void tweet(HttpExchange exchange, String body) throws IOException {
        String text = text(body, 0);
        List<String> mediaIds = new ArrayList<>();
        Matcher list = Pattern.compile("\"media_ids\"\\s*:\\s*\\[([^]]*)]").matcher(body);
        if (list.find()) {
            Matcher id = Pattern.compile("\"(\\w+)\"").matcher(list.group(1));
            while (id.find()) {
                mediaIds.add(id.group(1));
            }
        }
        String problem = text == null || text.isBlank() ? "The tweet text is empty"
                : text.codePointCount(0, text.length()) > 280 ? "The tweet text is longer than 280 characters"
                : mediaIds.stream().filter(id -> !media.containsKey(id)).findFirst().map(id -> "Unknown media id " + id).orElse(null);
        if (problem != null) {
            fail(exchange, 400, "Invalid Request", problem);
            return;
        }
        String id = String.valueOf(ids.incrementAndGet());
        System.out.println("Tweet " + id + " stored: " + text + " | media: " + mediaIds.stream()
                .map(mediaId -> mediaId + " (" + media.get(mediaId).length + " bytes)").collect(Collectors.joining(", ")));
        reply(exchange, 201, "{\"data\":{\"id\":\"" + id + "\",\"text\":" + quote(text) + "}}");
    }

    /** Reads the first JSON string under the key "text" at or after the given index, or null. */
    private static String text(String json, int from) {
        Matcher matcher = TEXT.matcher(json);
        if (from < 0 || !matcher.find(from)) {
            return null;
        }
        String raw = matcher.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = raw.charAt(++i);
            switch (c) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static void fail(HttpExchange exchange, int status, String title, String detail) throws IOException {
        reply(exchange, status, "{\"title\":" + quote(title) + ",\"detail\":" + quote(detail) + ",\"status\":" + status + "}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
