/*
 * Marks an empty server response; ApiTask maps it to status 204.
 */
package la.swapit.endpoint;

import java.io.IOException;

public class NoContentException extends IOException
{

}
