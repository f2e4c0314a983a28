package la.swapit.statistic;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;

/**
 * Base of every StatisticApi request. The constructor hands the client, HTTP method, path relative
 * to the service path, optional JSON content and response type to the JSON client request, and
 * set(String, Object) narrows the return type so that the requests can chain their own setters.
 */
public abstract class StatisticRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  public StatisticRequest(StatisticApi client, String method, String uriTemplate, Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @Override
  public StatisticRequest<T> set(String parameterName, Object value) {
    return (StatisticRequest<T>) super.set(parameterName, value);
  }

}
