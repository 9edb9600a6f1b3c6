/*
 * Runs TweetBot end to end against the API stub. One stub JVM is started per test class on a free
 * port, and its output goes to a temporary log file. Each test then launches TweetBot in another
 * JVM inside its own temporary folder, after writing a fresh .env there, and checks both the
 * program's captured output and the stub's log. markLog runs before every test and records where
 * the log ended, so received() shows only that test's traffic; tests that run the program twice
 * call markLog again in between.
 */
package com.melrero.tweetbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs TweetBot as its users do: in a child JVM in a fresh folder with its keys in a .env there,
 * against the API stand-in from stubs/, whose printed log tells what it received.
 */
class TweetBotTest {
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static final Map<String, String> KEYS = Map.of("GEMINI_API_KEY", "gemini-key",
            "TWITTER_API_KEY", "api-key", "TWITTER_API_SECRET", "api-secret",
            "TWITTER_ACCESS_TOKEN", "1-token", "TWITTER_ACCESS_TOKEN_SECRET", "token-secret");
    private static Process standIn;
    private static Path log;
    private static String url;
    private long mark;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        log = Files.createTempFile("stand-in", ".log");
        // Port 0 makes the stub pick a free port; the source-file path is relative, so the test
        // JVM must run from the project root.
        ProcessBuilder builder = new ProcessBuilder(JAVA, "stubs/ApiStandIn.java", "0").redirectErrorStream(true);
        // The stub checks keys against its own environment, so it gets the same values that
        // start() writes into each .env; that is what makes signatures and the Gemini key match
        // unless a test overrides one.
        builder.environment().putAll(KEYS);
        standIn = builder.redirectOutput(log.toFile()).start();
        // Polls for up to 300 × 100 ms = 30 s until the stub has printed its first line, the port
        // announcement.
        for (int i = 0; i < 300 && !Files.readString(log).contains("\n"); i++) {
            Thread.sleep(100);
        }
        url = "http://127.0.0.1:" + Files.readString(log).trim().replaceAll(".* ", "");
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    @BeforeEach
    void markLog() throws Exception {
        // The log's size in bytes serves as a char offset in received(), which holds only while
        // the log stays single-byte text, as the ASCII prompts here keep it.
        mark = Files.size(log);
    }

    /** What the stand-in printed since this test began. */
    private String received() throws Exception {
        return Files.readString(log).substring((int) mark);
    }

    /** Starts TweetBot in the test's folder with the keys and the given settings in its .env. */
    private Process start(String input, Map<String, String> settings, String... args) throws Exception {
        Map<String, String> env = new LinkedHashMap<>(KEYS);
        env.put("TWITTER_API_URL", url);
        // Settings replace the default keys, because put overwrites the value, so
        // Map.of("GEMINI_API_KEY", "") writes an empty key into the .env.
        env.putAll(settings);
        Files.write(dir.resolve(".env"), env.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList());
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"), TweetBot.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // Removes inherited variables with these names, so only the .env supplies them; with no
        // TWEET_PROMPT anywhere, the program falls back to its default prompt, which the second
        // run in interactivePostAsksAndPostsOnlyOnYes checks.
        builder.environment().keySet().removeIf(key -> env.containsKey(key) || key.equals("TWEET_PROMPT") || key.equals("IMAGE_PATH"));
        // Set in the process environment rather than the .env, because the Gemini SDK reads this
        // variable from the environment.
        builder.environment().put("GOOGLE_GEMINI_BASE_URL", url);
        Process process = builder.redirectOutput(dir.resolve("out").toFile()).start();
        process.getOutputStream().write(input.getBytes());
        // Closing stdin gives the program end of input after the given text, so an empty input
        // string means no answer is ever available.
        process.getOutputStream().close();
        return process;
    }

    private String run(int exitCode, String input, Map<String, String> settings, String... args) throws Exception {
        Process process = start(input, settings, args);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String out = Files.readString(dir.resolve("out"));
        // The captured output serves as the failure message, so a wrong exit code shows what the
        // program printed.
        assertEquals(exitCode, process.exitValue(), out);
        return out;
    }

    /** Waits until the running program has printed the text, then stops it as Ctrl+C does. */
    private String stopAfter(Process process, String text) throws Exception {
        // Waits up to 30 s for the text, then checks that the program is still running, which
        // proves scheduled mode had not exited on its own.
        for (int i = 0; i < 300 && !Files.readString(dir.resolve("out")).contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(process.isAlive());
        // On Unix, destroy sends SIGTERM, which, like Ctrl+C's SIGINT, runs the JVM's shutdown
        // hooks.
        process.destroy();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return Files.readString(dir.resolve("out"));
    }

    /** Checks that the tweet id the program printed is one the stand-in stored, and returns its line. */
    private String assertPosted(String out) throws Exception {
        Matcher id = Pattern.compile("Tweet ID: (\\d+)").matcher(out);
        assertTrue(id.find(), out);
        // The id is only digits, so it can go into the pattern unquoted; the returned line ends
        // with the media list, e.g. "Tweet 1002 stored: ... | media: 1001 (1234 bytes)".
        Matcher stored = Pattern.compile("Tweet " + id.group(1) + " stored: .*").matcher(received());
        assertTrue(stored.find(), received());
        return stored.group();
    }

    @Test
    void helpPrintsUsageBeforeReadingConfiguration() throws Exception {
        // An empty GEMINI_API_KEY would otherwise be a configuration error with exit code 1, so
        // exit 0 shows that --help is handled before the configuration is read.
        String out = run(0, "", Map.of("GEMINI_API_KEY", ""), "--help");
        assertTrue(out.contains("Usage:"), out);
        assertFalse(out.contains("Loading configuration"), out);
    }

    @Test
    void interactivePostAsksAndPostsOnlyOnYes() throws Exception {
        // " YeS " checks that the answer is trimmed and compared without case; the later "n o" is
        // not a yes, so nothing is stored.
        String out = run(0, " YeS \n", Map.of("TWEET_PROMPT", "Write a tweet about rivers"));
        assertTrue(out.contains("Do you want to post this tweet? (yes/no)") && out.contains("Character count: "), out);
        assertTrue(assertPosted(out).contains("rivers"));
        assertTrue(received().contains("Gemini prompt: Write a tweet about rivers\n"));

        markLog();
        out = run(0, "n o\n", Map.of());
        assertTrue(out.contains("Tweet posting cancelled."), out);
        assertTrue(received().contains("Gemini prompt: Write a short, engaging tweet about technology\n"));
        assertFalse(received().contains("stored"));
    }

    @Test
    void autoPostPostsWithoutAsking() throws Exception {
        String out = run(0, "", Map.of(), "-a");
        assertFalse(out.contains("Do you want"), out);
        assertPosted(out);
    }

    @Test
    void customPromptIsEverythingFromTheFirstWord() throws Exception {
        // The prompt argument wins over TWEET_PROMPT, and the "-s" after it is taken as prompt
        // text rather than as a flag.
        assertPosted(run(0, "", Map.of("TWEET_PROMPT", "unused"), "--auto", "Write a tweet about owls", "-s"));
        assertTrue(received().contains("Gemini prompt: Write a tweet about owls -s\n"), received());
    }

    @Test
    void scheduledModePostsAtOnceGoesOnAfterAFailureAndStopsOnSignal() throws Exception {
        String out = stopAfter(start("", Map.of(), "--schedule"), "Next tweet in 60 minutes");
        assertPosted(out);
        assertTrue(out.contains("TweetBot stopped gracefully"), out);

        // An empty image makes the stub refuse the upload with 400, so the first scheduled post
        // fails, and the program must still be waiting for the next run.
        Files.write(dir.resolve("empty.jpg"), new byte[0]);
        out = stopAfter(start("", Map.of("IMAGE_PATH", "empty.jpg"), "-s"), "Will retry at next scheduled time.");
        assertTrue(out.contains("Failed to post tweet: ") && out.contains("TweetBot stopped gracefully"), out);
    }

    @Test
    void imageIsAttachedUnlessPathIsThePlaceholder() throws Exception {
        Files.write(dir.resolve("picture.jpg"), new byte[1234]);
        // 1234 zero bytes travel through the multipart upload, and the stub reports their size in
        // the tweet's media list.
        assertTrue(assertPosted(run(0, "", Map.of("IMAGE_PATH", "picture.jpg"), "-a")).endsWith(" (1234 bytes)"));

        markLog();
        String out = run(0, "", Map.of("IMAGE_PATH", "/path/to/your/image.jpg"), "-a");
        // With the placeholder path, no upload is made, so the stored tweet's media list is empty
        // and the line ends right after "media: ".
        assertTrue(assertPosted(out).endsWith("| media: "));
        assertFalse(received().contains("Media "));
    }

    @Test
    void emptyRequiredKeyIsAConfigurationError() throws Exception {
        String out = run(1, "", Map.of("TWITTER_API_SECRET", ""), "-a");
        assertTrue(out.contains("Configuration Error: Missing required environment variable: TWITTER_API_SECRET"), out);
    }

    @Test
    void badTwitterCredentialsStopBeforeGenerating() throws Exception {
        // A wrong token secret gives a signature mismatch and a 401 from /2/users/me, so the
        // credential check fails before any Gemini call is made.
        String out = run(1, "", Map.of("TWITTER_ACCESS_TOKEN_SECRET", "wrong"), "-a");
        assertTrue(out.contains("Failed to verify Twitter credentials"), out);
        assertFalse(received().contains("Gemini prompt"));
    }

    @Test
    void apiErrorsEndAOneTimeRunWithoutPosting() throws Exception {
        String out = run(1, "", Map.of("GEMINI_API_KEY", "wrong"), "-a");
        assertTrue(out.contains("Error: 400 INVALID_ARGUMENT. API key not valid"), out);

        Files.write(dir.resolve("empty.jpg"), new byte[0]);
        out = run(1, "", Map.of("IMAGE_PATH", "empty.jpg"), "-a");
        assertTrue(out.contains("Error: Twitter API error 400: ") && out.contains("The media field is missing or empty"), out);
        assertFalse(received().contains("stored"));
    }
}
