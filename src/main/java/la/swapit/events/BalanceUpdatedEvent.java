package la.swapit.events;

import la.swapit.model.Wallet;

/**
 * The payment wallet balance was fetched and stored.
 */
public class BalanceUpdatedEvent {
    public final Object source;
    public final Wallet wallet;

    public BalanceUpdatedEvent(Object source, Wallet wallet) {
        this.source = source;
        this.wallet = wallet;
    }
}
