/*
 * Command-line driver that parses flags, loads keys and settings through Config, builds a Gemini
 * client and a Twitter client, checks the Twitter credentials, then either generates and posts one
 * tweet or posts on a fixed timer. Main fills the static fields (services, prompt, image path)
 * before either mode runs, and runOnceMode and postTweetAutomatically rely on that order. In
 * one-time mode the generated text is shown and is posted after a yes/no answer unless auto-post
 * is on. In scheduled mode each run posts without asking and logs its own errors so the timer
 * keeps going, while the volatile isRunning flag, cleared by a shutdown hook, ends the wait loop.
 */
package com.melrero.tweetbot;

import com.melrero.tweetbot.config.Config;
import com.melrero.tweetbot.service.GeminiService;
import com.melrero.tweetbot.service.TwitterService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point for TweetBot application.
 * Integrates Google Gemini AI for tweet generation and Twitter API for posting.
 * Supports both one-time posting and scheduled posting every 60 minutes.
 */
public class TweetBot {
    private static final Logger logger = LoggerFactory.getLogger(TweetBot.class);
    /**
     * Period between scheduled posts, also used as the initial delay after the immediate first
     * post, so posts start at about 0, 60, 120 minutes and so on.
     */
    private static final int SCHEDULE_INTERVAL_MINUTES = 60;
    
    /**
     * Null until main builds it after configuration loads; the shutdown hook and runOnceMode's
     * finally block check for null before calling shutdown.
     */
    private static GeminiService geminiService;
    private static TwitterService twitterService;
    /**
     * Either the free text from the command line or Config's TWEET_PROMPT with its built-in
     * default.
     */
    private static String tweetPrompt;
    /**
     * Null means text-only posts; Config returns null for an unset or empty IMAGE_PATH or for one
     * fixed example path.
     */
    private static String imagePath;
    /**
     * Written by the shutdown hook thread and read by the main wait loop and the scheduler thread;
     * volatile makes the write visible to those threads without locking.
     */
    private static volatile boolean isRunning = true;
    
    /**
     * Main application entry point.
     */
    public static void main(String[] args) {
        logger.info("Starting TweetBot...");
        
        // Parse command line arguments
        boolean scheduleMode = false;
        // The --schedule branch also sets this, so scheduled posts never wait for confirmation.
        boolean autoPost = false;
        String customPrompt = null;
        
        // Flags are recognised only before the first non-flag word; that word and everything after
        // it are joined with spaces into the prompt. For example "-a Write about AI" gives
        // autoPost true and prompt "Write about AI", while "Write -s" gives prompt "Write -s" and
        // no scheduled mode.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--schedule") || args[i].equals("-s")) {
                scheduleMode = true;
                autoPost = true;
            } else if (args[i].equals("--auto") || args[i].equals("-a")) {
                autoPost = true;
            } else if (args[i].equals("--help") || args[i].equals("-h")) {
                // Help exits before any configuration is read, so it works even with no .env file
                // or keys.
                printUsage();
                System.exit(0);
            } else {
                customPrompt = String.join(" ", Arrays.copyOfRange(args, i, args.length));
                break;
            }
        }
        
        // Config's required getters throw IllegalStateException for a missing or empty key, which
        // is caught separately below to print setup guidance; other failures fall to the generic
        // handler.
        try {
            // Load configuration
            logger.info("Loading configuration...");
            String geminiApiKey = Config.getGeminiApiKey();
            String twitterApiKey = Config.getTwitterApiKey();
            String twitterApiSecret = Config.getTwitterApiSecret();
            String twitterAccessToken = Config.getTwitterAccessToken();
            String twitterAccessTokenSecret = Config.getTwitterAccessTokenSecret();
            // A prompt given on the command line takes precedence over TWEET_PROMPT.
            tweetPrompt = customPrompt != null ? customPrompt : Config.getTweetPrompt();
            imagePath = Config.getImagePath();
            
            if (imagePath != null) {
                logger.info("Image path configured: {}", imagePath);
            } else {
                logger.info("No image path configured, tweets will be text-only");
            }
            
            logger.info("Configuration loaded successfully");
            
            // Initialize services
            logger.info("Initializing services...");
            geminiService = new GeminiService(geminiApiKey);
            twitterService = new TwitterService(
                    twitterApiKey,
                    twitterApiSecret,
                    twitterAccessToken,
                    twitterAccessTokenSecret
            );
            
            // Verify Twitter credentials
            logger.info("Verifying Twitter credentials...");
            // Credentials are checked before any Gemini call, so bad Twitter keys exit with status
            // 1 before any content is generated.
            if (!twitterService.verifyCredentials()) {
                logger.error("Failed to verify Twitter credentials. Please check your API keys.");
                System.exit(1);
            }
            
            if (scheduleMode) {
                runScheduledMode();
            } else {
                runOnceMode(autoPost);
            }
            
        } catch (IllegalStateException e) {
            // Any IllegalStateException lands here, including one thrown by the services or either
            // mode, and gets the .env guidance.
            logger.error("Configuration error: {}", e.getMessage());
            System.err.println("\nConfiguration Error: " + e.getMessage());
            System.err.println("Please check your .env file and ensure all required variables are set.");
            System.err.println("See .env.example for reference.");
            System.exit(1);
        } catch (Exception e) {
            // Catches failures from service construction, verification, or generating and posting
            // in one-time mode, and exits with status 1.
            logger.error("An error occurred", e);
            System.err.println("\nError: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Runs the bot in scheduled mode - posts every 60 minutes.
     */
    private static void runScheduledMode() {
        logger.info("Running in SCHEDULED mode - posting every {} minutes", SCHEDULE_INTERVAL_MINUTES);
        
        System.out.println("\n" + "=".repeat(60));
        System.out.println("TweetBot - SCHEDULED MODE");
        System.out.println("=".repeat(60));
        System.out.println("Tweet will be posted every " + SCHEDULE_INTERVAL_MINUTES + " minutes");
        System.out.println("Press Ctrl+C to stop");
        System.out.println("=".repeat(60) + "\n");
        
        // Add shutdown hook for graceful termination
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook runs when the JVM exits, such as on Ctrl+C. Clearing isRunning ends the
            // wait loop and makes later timer ticks skip posting, and this is the only place
            // scheduled mode shuts down the Gemini client.
            logger.info("Shutdown signal received, stopping TweetBot...");
            isRunning = false;
            if (geminiService != null) {
                geminiService.shutdown();
            }
            logger.info("TweetBot stopped gracefully");
        }));
        
        // Create scheduler
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        
        // Post first tweet immediately
        postTweetAutomatically();
        
        // Schedule subsequent tweets
        scheduler.scheduleAtFixedRate(
            () -> {
                // Checked on every tick so a tick that fires after shutdown begins does not post.
                // postTweetAutomatically catches its own exceptions, which matters because an
                // exception escaping a scheduleAtFixedRate task cancels all later runs.
                if (isRunning) {
                    postTweetAutomatically();
                }
            },
            SCHEDULE_INTERVAL_MINUTES,
            SCHEDULE_INTERVAL_MINUTES,
            TimeUnit.MINUTES
        );
        
        // Keep the application running
        try {
            // Keeps the main thread alive while the single scheduler thread posts; polling once a
            // second means the loop ends within about a second of the hook clearing the flag.
            while (isRunning) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            logger.info("Main thread interrupted, shutting down...");
        } finally {
            // Stops new ticks, waits up to 10 seconds for a post in progress, then interrupts it;
            // being interrupted while waiting also forces shutdownNow.
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
            }
        }
    }
    
    /**
     * Runs the bot in one-time mode - posts once and exits.
     */
    private static void runOnceMode(boolean autoPost) {
        logger.info("Running in ONE-TIME mode");
        
        try {
            // Generate tweet content using Gemini
            logger.info("Generating tweet content...");
            // Exceptions from generating or posting propagate to main's generic handler, after the
            // finally block below has shut down the Gemini client.
            String tweetContent = geminiService.generateTweet(tweetPrompt);
            
            System.out.println("\n" + "=".repeat(60));
            System.out.println("Generated Tweet:");
            System.out.println("=".repeat(60));
            System.out.println(tweetContent);
            System.out.println("=".repeat(60));
            // The length is printed against 280 for the reader; no branch here depends on it.
            System.out.println("Character count: " + tweetContent.length() + "/280");
            System.out.println("=".repeat(60) + "\n");
            
            // Ask for confirmation before posting (unless auto mode)
            boolean shouldPost = autoPost;
            if (!autoPost) {
                System.out.print("Do you want to post this tweet? (yes/no): ");
                // After trimming and lowercasing, only "yes" or "y" posts, so " Y " posts and
                // "yeah" cancels. Closing the Scanner also closes System.in, so nothing later can
                // read standard input.
                Scanner scanner = new Scanner(System.in);
                String confirmation = scanner.nextLine().trim().toLowerCase();
                shouldPost = confirmation.equals("yes") || confirmation.equals("y");
                scanner.close();
            }
            
            if (shouldPost) {
                logger.info("Posting tweet to Twitter...");
                // imagePath is passed as is, null when no image is configured.
                String tweetId = twitterService.postTweet(tweetContent, imagePath);
                
                System.out.println("\n" + "=".repeat(60));
                System.out.println("SUCCESS! Tweet posted successfully!");
                System.out.println("Tweet ID: " + tweetId);
                System.out.println("View at: https://twitter.com/user/status/" + tweetId);
                System.out.println("=".repeat(60) + "\n");
            } else {
                logger.info("Tweet posting cancelled by user");
                System.out.println("\nTweet posting cancelled.");
            }
            
        } finally {
            // Clean up resources
            if (geminiService != null) {
                // Runs whether the post succeeds, is cancelled or throws, so the Gemini client is
                // released before main exits or handles the exception.
                geminiService.shutdown();
            }
            logger.info("TweetBot finished");
        }
    }
    
    /**
     * Posts a tweet automatically without user confirmation (for scheduled mode).
     */
    private static void postTweetAutomatically() {
        try {
            // Formatted once so the log line and the console banner show the same start time for
            // this run.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            logger.info("[{}] Starting scheduled tweet posting...", timestamp);
            
            // Generate tweet content
            String tweetContent = geminiService.generateTweet(tweetPrompt);
            logger.info("Generated tweet: {}", tweetContent);
            
            // Post to Twitter
            String tweetId = twitterService.postTweet(tweetContent, imagePath);
            
            System.out.println("\n" + "=".repeat(60));
            System.out.println("[" + timestamp + "] Tweet Posted Successfully!");
            System.out.println("=".repeat(60));
            System.out.println(tweetContent);
            System.out.println("=".repeat(60));
            System.out.println("Tweet ID: " + tweetId);
            System.out.println("View at: https://twitter.com/user/status/" + tweetId);
            // With a fixed-rate schedule a run longer than the period delays the next run instead
            // of overlapping it, so this figure is the nominal gap.
            System.out.println("Next tweet in " + SCHEDULE_INTERVAL_MINUTES + " minutes");
            System.out.println("=".repeat(60) + "\n");
            
        } catch (Exception e) {
            // Swallowing the exception keeps the scheduler alive; the next attempt is the next
            // regular tick, not an immediate retry.
            logger.error("Error posting scheduled tweet", e);
            System.err.println("\n[ERROR] Failed to post tweet: " + e.getMessage());
            System.err.println("Will retry at next scheduled time.\n");
        }
    }
    
    /**
     * Prints usage information.
     */
    private static void printUsage() {
        System.out.println("TweetBot - Automated Twitter posting with Google Gemini");
        System.out.println("\nUsage:");
        System.out.println("  java -jar tweetbot.jar [OPTIONS] [CUSTOM_PROMPT]");
        System.out.println("\nOptions:");
        // Interval text comes from the same constant as the schedule, so help output stays in step
        // with it.
        System.out.println("  -s, --schedule    Run in scheduled mode (posts every " + SCHEDULE_INTERVAL_MINUTES + " minutes)");
        System.out.println("  -a, --auto        Auto-post without confirmation (one-time mode)");
        System.out.println("  -h, --help        Show this help message");
        System.out.println("\nExamples:");
        System.out.println("  # Interactive mode with confirmation");
        System.out.println("  java -jar tweetbot.jar");
        System.out.println("\n  # Auto-post once with custom prompt");
        System.out.println("  java -jar tweetbot.jar --auto \"Write a tweet about AI\"");
        System.out.println("\n  # Scheduled mode (posts every " + SCHEDULE_INTERVAL_MINUTES + " minutes)");
        System.out.println("  java -jar tweetbot.jar --schedule");
        System.out.println("\n  # Scheduled mode with custom prompt");
        System.out.println("  java -jar tweetbot.jar --schedule \"Daily tech tips\"");
    }
}
