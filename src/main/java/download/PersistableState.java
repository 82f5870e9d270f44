/*
 * Serializable class that declares no fields or methods.
 */
package download;

import java.io.Serializable;

public class PersistableState implements Serializable
{
}
