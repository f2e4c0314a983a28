package la.swapit.events;

import la.swapit.api.User;

/**
 * The Facebook access token was sent to the server and linked to the signed-in user.
 */
public class FacebookTokenUploadedEvent extends CurrentUserChangedEvent {

    public FacebookTokenUploadedEvent(Object source, User user) {
        super(source, user);
    }
}
