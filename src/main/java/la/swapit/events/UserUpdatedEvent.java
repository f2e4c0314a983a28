package la.swapit.events;

import la.swapit.api.User;

/**
 * Posted after the user's image URLs have been refreshed and stored.
 */
public class UserUpdatedEvent extends UserProfileUpdatedEvent {

    public UserUpdatedEvent(Object source, User user) {
        super(source, user);
    }
}
