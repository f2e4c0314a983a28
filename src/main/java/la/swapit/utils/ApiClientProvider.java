/*
 * Exposes a GoogleApiClient to callers through one getter on any implementing object.
 */
package la.swapit.utils;

public interface ApiClientProvider {

    com.google.android.gms.common.api.GoogleApiClient getApiClient();

}
