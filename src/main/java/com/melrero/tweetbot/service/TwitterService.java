package com.melrero.tweetbot.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.scribejava.apis.TwitterApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.httpclient.multipart.FileByteArrayBodyPartPayload;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.melrero.tweetbot.config.Config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts tweets through the Twitter (X) API v2, signing each request with OAuth 1.0a user context.
 * Requests go to the base URL from Config.getTwitterApiUrl().
 */
public class TwitterService {
    private static final Logger logger = LoggerFactory.getLogger(TwitterService.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    
    private final String baseUrl = Config.getTwitterApiUrl();
    private final OAuth10aService service;
    private final OAuth1AccessToken accessToken;
    
    /**
     * Creates the service for the account that the access token belongs to.
     */
    public TwitterService(String apiKey, String apiSecret, String accessToken, String accessTokenSecret) {
        this.service = new ServiceBuilder(apiKey).apiSecret(apiSecret).build(TwitterApi.instance());
        this.accessToken = new OAuth1AccessToken(accessToken, accessTokenSecret);
    }
    
    /**
     * Checks the credentials by asking for the authenticated user.
     * @return true if the API accepted them, false otherwise
     */
    public boolean verifyCredentials() {
        try {
            JsonNode user = send(new OAuthRequest(Verb.GET, baseUrl + "/2/users/me"));
            logger.info("Authenticated as @{}", user.path("data").path("username").asText());
            return true;
        } catch (RuntimeException e) {
            logger.error("Credential check failed: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Posts a tweet, first uploading the image when one is given.
     * @param text The tweet text
     * @param imagePath The image file to attach, or null for a text-only tweet
     * @return The new tweet's id
     * @throws RuntimeException with the API's message if a request is refused
     */
    public String postTweet(String text, String imagePath) {
        ObjectNode tweet = mapper.createObjectNode().put("text", text);
        if (imagePath != null) {
            Path image = Path.of(imagePath);
            OAuthRequest upload = new OAuthRequest(Verb.POST, baseUrl + "/2/media/upload");
            upload.initMultipartPayload();
            try {
                upload.addBodyPartPayloadInMultipartPayload(new FileByteArrayBodyPartPayload(
                        Files.probeContentType(image), Files.readAllBytes(image), "media", image.getFileName().toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            upload.addBodyPartPayloadInMultipartPayload(new FileByteArrayBodyPartPayload("tweet_image".getBytes(), "media_category"));
            String mediaId = send(upload).path("data").path("id").asText();
            logger.info("Uploaded image {} as media {}", imagePath, mediaId);
            tweet.putObject("media").putArray("media_ids").add(mediaId);
        }
        OAuthRequest request = new OAuthRequest(Verb.POST, baseUrl + "/2/tweets");
        request.addHeader("Content-Type", "application/json");
        request.setPayload(tweet.toString());
        return send(request).path("data").path("id").asText();
    }
    
    /**
     * Signs and sends a request.
     * @return The JSON answer
     * @throws RuntimeException with the API's answer if it is not a success
     */
    private JsonNode send(OAuthRequest request) {
        service.signRequest(accessToken, request);
        try (Response response = service.execute(request)) {
            String body = response.getBody();
            if (!response.isSuccessful()) {
                throw new RuntimeException("Twitter API error " + response.getCode() + ": " + body);
            }
            return mapper.readTree(body);
        } catch (IOException | InterruptedException | ExecutionException e) {
            throw new RuntimeException("Twitter API request failed: " + e, e);
        }
    }
}
