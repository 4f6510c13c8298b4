/*
 * Checked exception carrying a reason why a server message could not be parsed.
 */
package StatusWindow;

class APException extends Exception
{
	public APException(String strErr)
	{
		super(strErr);
	}
}
