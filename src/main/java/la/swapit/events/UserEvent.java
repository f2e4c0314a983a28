package la.swapit.events;

import la.swapit.api.User;

/**
 * A user was loaded or changed. EventBus also delivers the subclasses to handlers of this type.
 */
public class UserEvent {
    public final Object source;
    public final User user;

    public UserEvent(Object source, User user) {
        this.source = source;
        this.user = user;
    }
}
