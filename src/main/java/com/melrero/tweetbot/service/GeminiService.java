package com.melrero.tweetbot.service;

import com.google.genai.Client;
import com.google.genai.types.Content;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates tweet text with Google Gemini through Google's Gen AI SDK.
 * The SDK reads GOOGLE_GEMINI_BASE_URL from the environment to reach another server than Google's.
 */
public class GeminiService {
    private static final Logger logger = LoggerFactory.getLogger(GeminiService.class);
    private static final String MODEL = "gemini-2.5-flash";
    private static final GenerateContentConfig TWEET_CONFIG = GenerateContentConfig.builder()
            .systemInstruction(Content.fromParts(Part.fromText(
                    "Write a single tweet of at most 280 characters on the user's prompt. "
                    + "Answer with the tweet's text only.")))
            .build();
    
    private final Client client;
    
    /**
     * Creates the service with one Gemini client.
     * @param apiKey The Gemini API key
     */
    public GeminiService(String apiKey) {
        this.client = Client.builder().apiKey(apiKey).build();
    }
    
    /**
     * Generates a tweet on the given prompt. Errors from the API are thrown to the caller.
     * @param prompt What the tweet should be about
     * @return The tweet text, trimmed
     */
    public String generateTweet(String prompt) {
        logger.info("Asking {} for a tweet: {}", MODEL, prompt);
        return client.models.generateContent(MODEL, prompt, TWEET_CONFIG).text().trim();
    }
    
    /**
     * Closes the Gemini client.
     */
    public void shutdown() {
        client.close();
    }
}
