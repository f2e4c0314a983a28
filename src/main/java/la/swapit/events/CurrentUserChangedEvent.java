package la.swapit.events;

import la.swapit.api.User;

/**
 * The signed-in user's account changed on the server side.
 */
public class CurrentUserChangedEvent extends UserEvent {

    public CurrentUserChangedEvent(Object source, User user) {
        super(source, user);
    }
}
