package la.swapit.events;

/**
 * A user requested a post (requested true) or withdrew the request (false).
 */
public class PostRequestEvent {
    public final Object source;
    public final long postId;
    public final long userId;
    public final boolean requested;

    public PostRequestEvent(Object source, long postId, long userId, boolean requested) {
        this.source = source;
        this.postId = postId;
        this.userId = userId;
        this.requested = requested;
    }
}
