package la.swapit.events;

import la.swapit.api.User;

/**
 * The signed-in user's cached profile (name, e-mail, images) was updated in the preferences.
 */
public class UserProfileUpdatedEvent extends CurrentUserChangedEvent {

    public UserProfileUpdatedEvent(Object source, User user) {
        super(source, user);
    }
}
