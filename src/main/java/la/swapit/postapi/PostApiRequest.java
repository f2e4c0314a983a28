package la.swapit.postapi;

/**
 * Base of every PostApi request. The constructor hands the client, HTTP method, path relative to
 * the service path, optional JSON content and response type to the JSON client request, and
 * set(String, Object) narrows the return type so that the requests can chain their own setters.
 */
public abstract class PostApiRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  public PostApiRequest(PostApi client, String method, String uriTemplate, Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @Override
  public PostApiRequest<T> set(String parameterName, Object value) {
    return (PostApiRequest<T>) super.set(parameterName, value);
  }

}
