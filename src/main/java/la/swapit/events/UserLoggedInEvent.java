package la.swapit.events;

import la.swapit.api.User;

/**
 * Posted once the signed-in user's profile has been stored in the preferences.
 */
public class UserLoggedInEvent extends CurrentUserChangedEvent {

    public UserLoggedInEvent(Object source, User user) {
        super(source, user);
    }
}
