package la.swapit.events;

import la.swapit.api.User;

/**
 * The Facebook account was linked to the signed-in user; token is the linked access token.
 */
public class LinkedAccountEvent extends FacebookTokenUploadedEvent {
    public final String token;

    public LinkedAccountEvent(Object source, User user, String token) {
        super(source, user);
        this.token = token;
    }
}
