/*
 * Argument guards: checkTrue throws AssertionError when state is false, and requireNonNull throws
 * IllegalArgumentException on null or else returns the object.
 */
package download;

class Checks
{
	public static void checkTrue(boolean state, String message)
	{
		if(!state) throw new AssertionError(message);
	}

	public static <T> T requireNonNull(T  object, String message)
	{
		if(object==null) throw new IllegalArgumentException(message+" should not be null!");
		return object;
	}
}
