/*
 * Thrown when no account name can be found; both endpoint runners map it to 1010.
 */
package la.swapit.endpoint;

import java.io.IOException;

public class NoUserAvailableException extends IOException
{

}
