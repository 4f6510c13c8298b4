package StatusWindow;

// Exception class to be used on messages from the server.
class APServerErrorException extends Exception
{
	public APServerErrorException(String strErr)
	{
		super(strErr);
	}
}
