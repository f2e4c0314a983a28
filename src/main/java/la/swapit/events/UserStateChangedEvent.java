package la.swapit.events;

import la.swapit.api.User;

/**
 * Posted when the stored account state (e.g. MERGED or LOCKED) differs from the server's.
 */
public class UserStateChangedEvent extends CurrentUserChangedEvent {

    public UserStateChangedEvent(Object source, User user) {
        super(source, user);
    }
}
