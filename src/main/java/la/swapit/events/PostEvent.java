package la.swapit.events;

/**
 * A post was created, updated or deleted. userId is the post owner's id.
 */
public class PostEvent {

    public enum PostEventStatus {
        NEW, UPDATED, DELETED
    }

    public final Object source;
    public final PostEventStatus status;
    public final long postId;
    public final long userId;

    public PostEvent(Object source, PostEventStatus status, long postId, long userId) {
        this.source = source;
        this.status = status;
        this.postId = postId;
        this.userId = userId;
    }

    /**
     * True when the given object posted this event itself.
     */
    public boolean isHandledBy(Object handler) {
        return source == handler;
    }
}
