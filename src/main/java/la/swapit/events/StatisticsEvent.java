package la.swapit.events;

import java.util.List;

import la.swapit.statistic.model.Statistic;

/**
 * Statistic records were loaded. EventBus also delivers StatisticsLoadedEvent to handlers of this
 * type.
 */
public class StatisticsEvent {
    public final Object source;
    public final List<Statistic> statistics;

    public StatisticsEvent(Object source, List<Statistic> statistics) {
        this.source = source;
        this.statistics = statistics;
    }
}
