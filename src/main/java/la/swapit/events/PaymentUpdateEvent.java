package la.swapit.events;

import la.swapit.utils.ApiModels;

/**
 * A payment changed; payment is the pushed update.
 */
public class PaymentUpdateEvent {
    public final Object source;
    public final ApiModels.PaymentEvent payment;

    public PaymentUpdateEvent(Object source, ApiModels.PaymentEvent payment) {
        this.source = source;
        this.payment = payment;
    }
}
