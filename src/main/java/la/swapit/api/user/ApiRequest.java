package la.swapit.api.user;

/**
 * Base of every UserApi request. The constructor hands the client, HTTP method, path relative to
 * the service path, optional JSON content and response type to the JSON client request, and
 * set(String, Object) narrows the return type so that the requests can chain their own setters.
 */
public abstract class ApiRequest<T> 
	extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

	public ApiRequest(UserApi client, String method, String uriTemplate, Object content, Class<T> responseClass) {
		super(client, method, uriTemplate, content, responseClass);
	}

	@Override
	public ApiRequest<T> set(String parameterName, Object value) {
		return (ApiRequest<T>) super.set(parameterName, value);
	}

}
