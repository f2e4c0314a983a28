package la.swapit.events;

/**
 * A comment was added to a post.
 */
public class PostCommentEvent {
    public final Object source;
    public final long postId;
    public final long commentId;

    public PostCommentEvent(Object source, long postId, long commentId) {
        this.source = source;
        this.postId = postId;
        this.commentId = commentId;
    }
}
