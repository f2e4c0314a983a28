package la.swapit.events;

import java.util.List;

import la.swapit.statistic.model.Statistic;

/**
 * Posted by the navigation drawer after it loaded the statistic records.
 */
public class StatisticsLoadedEvent extends StatisticsEvent {

    public StatisticsLoadedEvent(Object source, List<Statistic> statistics) {
        super(source, statistics);
    }
}
