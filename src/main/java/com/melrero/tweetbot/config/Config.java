package com.melrero.tweetbot.config;

import io.github.cdimascio.dotenv.Dotenv;

/**
 * Configuration manager for loading environment variables from .env file.
 * Provides centralized access to all API keys and configuration settings.
 */
public class Config {
    /**
     * A missing .env file in the working directory is not an error, so the keys can come from the
     * process environment instead.
     */
    private static final Dotenv dotenv = Dotenv.configure()
            .directory(".")
            .ignoreIfMissing()
            .load();
    
    /**
     * Gets the Gemini API key from environment variables.
     * @return The Gemini API key
     * @throws IllegalStateException if the key is missing
     */
    public static String getGeminiApiKey() {
        return getEnvOrThrow("GEMINI_API_KEY");
    }
    
    /**
     * Gets the Twitter API key from environment variables.
     * @return The Twitter API key
     * @throws IllegalStateException if the key is missing
     */
    public static String getTwitterApiKey() {
        return getEnvOrThrow("TWITTER_API_KEY");
    }
    
    /**
     * Gets the Twitter API secret from environment variables.
     * @return The Twitter API secret
     * @throws IllegalStateException if the secret is missing
     */
    public static String getTwitterApiSecret() {
        return getEnvOrThrow("TWITTER_API_SECRET");
    }
    
    /**
     * Gets the Twitter access token from environment variables.
     * @return The Twitter access token
     * @throws IllegalStateException if the token is missing
     */
    public static String getTwitterAccessToken() {
        return getEnvOrThrow("TWITTER_ACCESS_TOKEN");
    }
    
    /**
     * Gets the Twitter access token secret from environment variables.
     * @return The Twitter access token secret
     * @throws IllegalStateException if the secret is missing
     */
    public static String getTwitterAccessTokenSecret() {
        return getEnvOrThrow("TWITTER_ACCESS_TOKEN_SECRET");
    }
    
    /**
     * Gets the tweet prompt from environment variables.
     * @return The tweet prompt, or a default prompt if not set
     */
    public static String getTweetPrompt() {
        return dotenv.get("TWEET_PROMPT", "Write a short, engaging tweet about technology");
    }
    
    /**
     * Gets the base URL of the Twitter API from environment variables.
     * @return The Twitter API base URL, or the public API if not set
     */
    public static String getTwitterApiUrl() {
        return dotenv.get("TWITTER_API_URL", "https://api.twitter.com");
    }
    
    /**
     * Gets the image path from environment variables.
     * @return The image file path, or null if not set or empty
     */
    public static String getImagePath() {
        String path = dotenv.get("IMAGE_PATH");
        // This exact path is treated the same as an unset or empty value, so tweets go out
        // text-only.
        return (path != null && !path.isEmpty() && !path.equals("/path/to/your/image.jpg")) ? path : null;
    }
    
    /**
     * Helper method to fetch environment variables and throw an exception if missing.
     * @param key The environment variable key
     * @return The environment variable value
     * @throws IllegalStateException if the variable is not set
     */
    private static String getEnvOrThrow(String key) {
        String value = dotenv.get(key);
        // An empty value counts as missing, so a key declared with no value fails here rather than
        // at the first API call.
        if (value == null || value.isEmpty()) {
            throw new IllegalStateException("Missing required environment variable: " + key);
        }
        return value;
    }
}
