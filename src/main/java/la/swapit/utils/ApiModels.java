/*
 * Immutable value classes that each turn one JSON object into public final fields. Keys read with
 * getLong, getString or getDouble are required: a missing key or wrong type makes the constructor
 * throw JSONException, so no half-built object is returned. Keys read with optString, optLong or
 * optBoolean are optional and fall back to an empty string, 0 or false. Most classes also accept
 * raw JSON text and parse it with the JSONObject constructor first. PostDetails, PostComment and
 * PostRequest add a static toJson that writes the same keys their constructors read, so its output
 * can be parsed back into the same class.
 */
package la.swapit.utils;

import org.json.JSONException;
import org.json.JSONObject;

// Models parsed from JSON payloads
public interface ApiModels {
    /**
     * Reads exactly the same keys as PostDetails, but has no toJson to write them back.
     */
    class PostSummary {
        public final long postId;
        public final String postTitle;
        public final long price;
        public final String currencyCode;
        public final long postUserId;
        public final String postUserName, neighborhood, thumbnail;

        /**
         * Malformed text throws JSONException from the JSONObject constructor before any field is
         * read.
         */
        public PostSummary(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public PostSummary(JSONObject data) throws JSONException {
            this.postId = data.getLong("post_id");
            this.postTitle = data.getString("post_title");
            // The price is read as a double and rounded to a whole number with Math.round: 12.5
            // becomes 13, 12.49 becomes 12, and a whole value such as 250 stays 250.
            this.price = Math.round(data.getDouble("post_price"));
            this.currencyCode = data.getString("post_currency_code");
            this.postUserId = data.getLong("post_user_id");
            this.postUserName = data.getString("post_user_name");
            // optString yields an empty string when the key is absent, so a missing neighborhood
            // or thumbnail shows up as empty rather than null.
            this.neighborhood = data.optString("post_neighborhood");
            this.thumbnail = data.optString("post_thumbnail");
        }
    }

    /**
     * Carries the post, its owner, the price and an optional state-change string and sold user id;
     * unlike PostSummary it has no neighborhood.
     */
    class PostSold {
        public final long postId;
        public final String postTitle;
        public final long postUserId;
        public final String postUserName;
        public final long price;
        public final String currencyCode, stateChanged;
        public final Long soldUserId;
        public final String thumbnail;

        public PostSold(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public PostSold(JSONObject data) throws JSONException {
            this.postId = data.getLong("post_id");
            this.postTitle = data.getString("post_title");
            this.postUserId = data.getLong("post_user_id");
            this.postUserName = data.getString("post_user_name");
            // Rounded from a double in the same way as PostSummary's price.
            this.price = Math.round(data.getDouble("post_price"));
            this.currencyCode = data.getString("post_currency_code");
            // Optional; empty string when absent.
            this.stateChanged = data.optString("post_state_changed");
            // optLong returns 0 when the key is missing, and 0 is then turned into null, so
            // soldUserId is null both when the key is absent and when it holds 0; any other id,
            // e.g. 42, is boxed as 42.
            long userId = data.optLong("post_sold_user_id");
            this.soldUserId = (userId != 0) ? userId : null;
            this.thumbnail = data.optString("post_thumbnail");
        }
    }

    /**
     * Same fields and parsing as PostSummary, plus toJson for building the matching payload
     * locally.
     */
    class PostDetails {
        public final long postId;
        public final String postTitle;
        public final long price;
        public final String currencyCode;
        public final long postUserId;
        public final String postUserName, neighborhood, thumbnail;

        public PostDetails(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public PostDetails(JSONObject data) throws JSONException {
            this.postId = data.getLong("post_id");
            this.postTitle = data.getString("post_title");
            this.price = Math.round(data.getDouble("post_price"));
            this.currencyCode = data.getString("post_currency_code");
            this.postUserId = data.getLong("post_user_id");
            this.postUserName = data.getString("post_user_name");
            this.neighborhood = data.optString("post_neighborhood");
            this.thumbnail = data.optString("post_thumbnail");
        }

        /**
         * Builds the JSON text that the String constructor reads back: required fields go through
         * put, the two optional strings through putOpt. The price is written as a long and read
         * back with getDouble plus rounding, so 250 round-trips as 250.
         */
        public static String toJson(
                long postId, String postTitle, long price, String currencyCode,
                long postUserId, String postUserName, String neighborhood, String thumbnail) throws JSONException {

            JSONObject data = new JSONObject();
            data.put("post_id", postId);
            // put with a null value drops the key, so a null title or user name here would make
            // the constructor's getString throw when the result is parsed.
            data.put("post_title", postTitle);
            data.put("post_price", price);
            data.put("post_currency_code", currencyCode);
            data.put("post_user_id", postUserId);
            data.put("post_user_name", postUserName);
            // putOpt skips a null value, so a null neighborhood or thumbnail leaves the key out
            // and parses back as an empty string rather than null.
            data.putOpt("post_neighborhood", neighborhood);
            data.putOpt("post_thumbnail", thumbnail);
            return data.toString();
        }
    }

    /**
     * Ties a comment to its post and the post's user id; every field except the commenter
     * thumbnail is required.
     */
    class PostComment {
        public final long postId;
        public final String postTitle;
        public final long postUserId;
        public final long commentId;
        public final String commentText;
        public final long commentUserId;
        public final String commentUserName, commentUserThumbnail;

        public PostComment(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public PostComment(JSONObject data) throws JSONException {
            this.postId = data.getLong("post_id");
            this.postTitle = data.getString("post_title");
            this.postUserId = data.getLong("post_user_id");
            this.commentId = data.getLong("comment_id");
            this.commentText = data.getString("comment_text");
            this.commentUserId = data.getLong("comment_user_id");
            this.commentUserName = data.getString("comment_user_name");
            this.commentUserThumbnail = data.optString("comment_user_thumbnail");
        }

        /**
         * Writes the keys the constructor reads, with only the commenter thumbnail optional;
         * passing null for it omits the key, which parses back as an empty string.
         */
        public static String toJson(
                long postId, String postTitle, long postUserId,
                long commentId, String commentText,
                long commentUserId, String commentUserName, String commentUserThumbnail) throws JSONException {

            JSONObject data = new JSONObject();
            data.put("post_id", postId);
            data.put("post_title", postTitle);
            data.put("post_user_id", postUserId);
            data.put("comment_id", commentId);
            data.put("comment_text", commentText);
            data.put("comment_user_id", commentUserId);
            data.put("comment_user_name", commentUserName);
            data.putOpt("comment_user_thumbnail", commentUserThumbnail);
            return data.toString();
        }
    }

    /**
     * A request on a post; requestDate is a required long stored exactly as received, with no unit
     * conversion.
     */
    class PostRequest {
        public final long postId;
        public final String postTitle;
        public final long requestUserId;
        public final String requestUserName;
        public final long requestDate;
        public final String postThumbnail, requestUserThumbnail;

        public PostRequest(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public PostRequest(JSONObject data) throws JSONException {
            this.postId = data.getLong("post_id");
            this.postTitle = data.getString("post_title");
            this.requestUserId = data.getLong("request_user_id");
            this.requestUserName = data.getString("request_user_name");
            this.requestDate = data.getLong("request_date");
            this.postThumbnail = data.optString("post_thumbnail");
            this.requestUserThumbnail = data.optString("request_user_thumbnail");
        }

        /**
         * Round-trips with the constructor: the two thumbnails go through putOpt, so null ones are
         * omitted and come back as empty strings.
         */
        public static String toJson(
                long postId, String postTitle,
                long requestUserId, String requestUserName, long requestDate,
                String postThumbnail, String requestUserThumbnail) throws JSONException {

            JSONObject data = new JSONObject();
            data.put("post_id", postId);
            data.put("post_title", postTitle);
            data.put("request_user_id", requestUserId);
            data.put("request_user_name", requestUserName);
            data.put("request_date", requestDate);
            data.putOpt("post_thumbnail", postThumbnail);
            data.putOpt("request_user_thumbnail", requestUserThumbnail);
            return data.toString();
        }
    }

    /**
     * postWebUrl is required here, so a payload without it fails to parse; only the liker's
     * thumbnail is optional.
     */
    class PostLike {
        public final long postId;
        public final String postTitle;
        public final long postUserId;
        public final String postWebUrl;
        public final long likeUserId;
        public final String likeUserName, likeUserThumbnail;

        public PostLike(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public PostLike(JSONObject data) throws JSONException {
            this.postId = data.getLong("post_id");
            this.postTitle = data.getString("post_title");
            this.postUserId = data.getLong("post_user_id");
            this.postWebUrl = data.getString("post_web_url");
            this.likeUserId = data.getLong("like_user_id");
            this.likeUserName = data.getString("like_user_name");
            this.likeUserThumbnail = data.optString("like_user_thumbnail");
        }
    }

    /**
     * A follow relation between userId and followedUserId, with an optional following-back flag
     * and thumbnail.
     */
    class FollowedUser {
        public final long userId;
        public final String userName;
        public final long followedUserId;
        public final boolean followingBack;
        public final String userThumbnail;

        public FollowedUser(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public FollowedUser(JSONObject data) throws JSONException {
            this.userId = data.getLong("user_id");
            this.userName = data.getString("user_name");
            this.followedUserId = data.getLong("followed_user_id");
            // The explicit default makes a missing key read as false.
            this.followingBack = data.optBoolean("following_back", false);
            this.userThumbnail = data.optString("user_thumbnail");
        }
    }

    /**
     * Links a user to a social platform by id and name; only the thumbnail is optional.
     */
    class SocialUser {
        public final long userId;
        public final String userName;
        public final long socialPlatformId;
        public final String socialPlatformName, userThumbnail;

        public SocialUser(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public SocialUser(JSONObject data) throws JSONException {
            this.userId = data.getLong("user_id");
            this.userName = data.getString("user_name");
            this.socialPlatformId = data.getLong("social_platform_id");
            this.socialPlatformName = data.getString("social_platform_name");
            this.userThumbnail = data.optString("user_thumbnail");
        }
    }

    /**
     * Holds the owner's and the post user's ids, names and thumbnails; it has only a JSONObject
     * constructor, so raw text must be parsed by the caller first.
     */
    class PostInvite {
        public final long postId;
        public final String postTitle;
        public final long postOwnerId;
        public final String postOwnerName;
        public final long postUserId;
        public final String postUserName;
        public final long created;
        public final boolean pendingInvite;
        public final String postThumbnail, postOwnerThumbnail, postUserThumbnail;

        public PostInvite(JSONObject data) throws JSONException {
            this.postId = data.getLong("post_id");
            this.postTitle = data.getString("post_title");
            this.postOwnerId = data.getLong("post_owner_id");
            this.postOwnerName = data.getString("post_owner_name");
            this.postUserId = data.getLong("post_user_id");
            this.postUserName = data.getString("post_user_name");
            this.created = data.getLong("created");
            // Defaults to false when absent.
            this.pendingInvite = data.optBoolean("pending_invite", false);
            this.postThumbnail = data.optString("post_thumbnail");
            this.postOwnerThumbnail = data.optString("post_owner_thumbnail");
            this.postUserThumbnail = data.optString("post_user_thumbnail");
        }
    }

    /**
     * One chat entry for a post, built only from an already parsed JSONObject.
     */
    class ChatMessage {
        public final long postId;
        public final long postOwnerId;
        public final long postUserId;
        public final long messageId;
        public final Long prevMessageId;
        public final String sender;
        public final long senderId;
        public final String senderName;
        public final long created;
        public final String type, message, messageData, senderThumbnail;

        public ChatMessage(JSONObject data) throws JSONException {
            this.postId = data.getLong("post_id");
            this.postOwnerId = data.getLong("post_owner_id");
            this.postUserId = data.getLong("post_user_id");
            this.messageId = data.getLong("message_id");
            // optLong gives 0 when the key is absent and the result is boxed, so prevMessageId is
            // never null here; a message without the key gets 0, unlike PostSold.soldUserId, which
            // maps 0 to null.
            this.prevMessageId = data.optLong("prev_message_id");
            this.sender = data.getString("sender");
            this.senderId = data.getLong("sender_id");
            // Sender name, sender thumbnail and message text are optional and default to empty
            // strings; sender, sender id, created and type are required.
            this.senderName = data.optString("sender_name");
            this.senderThumbnail = data.optString("sender_thumbnail");
            this.created = data.getLong("created");
            this.type = data.getString("type");
            this.message = data.optString("message");

            // When present, message_data must be a JSON object: getJSONObject throws JSONException
            // for any other value, JSON null included. It is kept re-serialized as text, and is
            // null only when the key is absent.
            if (data.has("message_data")) {
                this.messageData = data.getJSONObject("message_data").toString();
            } else {
                this.messageData = null;
            }
        }
    }

    /**
     * Minimal post reference with a required web URL and an optional thumbnail.
     */
    class PostLink {
        public final long postId;
        public final String postTitle;
        public final String postWebUrl;
        public final String postThumbnail;

        public PostLink(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public PostLink(JSONObject data) throws JSONException {
            this.postId = data.getLong("post_id");
            this.postTitle = data.getString("post_title");
            this.postWebUrl = data.getString("post_web_url");
            this.postThumbnail = data.optString("post_thumbnail");
        }
    }

    /**
     * Names the post, its owner id and the requesting user; only the thumbnail is optional.
     */
    class PostRequestInfo {
        public final long postId;
        public final String postTitle;
        public final long postUserId;
        public final long requestUserId;
        public final String requestUserName, postThumbnail;

        public PostRequestInfo(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public PostRequestInfo(JSONObject data) throws JSONException {
            this.postId = data.getLong("post_id");
            this.postTitle = data.getString("post_title");
            this.postUserId = data.getLong("post_user_id");
            this.requestUserId = data.getLong("request_user_id");
            this.requestUserName = data.getString("request_user_name");
            this.postThumbnail = data.optString("post_thumbnail");
        }
    }

    /**
     * A notice with a required message and action URL; subMessage is optional and empty when
     * absent.
     */
    class MessageNotice {
        public final long messageId;
        public final String message;
        public final String actionUrl;
        public final String subMessage;

        public MessageNotice(String json) throws JSONException {
            this(new JSONObject(json));
        }

        public MessageNotice(JSONObject data) throws JSONException {
            this.messageId = data.getLong("message_id");
            this.message = data.getString("message");
            this.actionUrl = data.getString("action_url");
            this.subMessage = data.optString("sub_message");
        }
    }

    /**
     * Payment update for a post; every key is required, and state and action are kept as raw
     * strings without checking their values.
     */
    class PaymentEvent {
        public final long paymentId;
        public final String state;
        public final String action;
        public final long postId;
        public final long postUserId;
        public final long postOwnerId;

        public PaymentEvent(JSONObject data) throws JSONException {
            this.paymentId = data.getLong("payment_id");
            this.state = data.getString("state");
            this.action = data.getString("action");
            this.postId = data.getLong("post_id");
            this.postUserId = data.getLong("post_user_id");
            this.postOwnerId = data.getLong("post_owner_id");
        }
    }
}
