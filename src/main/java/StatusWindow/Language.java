/*
 * Looks up UI text as an applet parameter keyed by the given string, and returns the key itself
 * when no applet is set or the value is missing or empty.
 */
package StatusWindow;

import java.applet.Applet;

public class Language
{
	private static Applet myApplet=null;
	
	public static void readTranslations( Applet a)
	{
		myApplet=a;
	}
	public static String Translate( String str )
	{
		if( myApplet==null)
			return str;
		String ret=myApplet.getParameter(str);
		if( ret==null || ret.length()<=0 )
			return str;
		return ret;
	}
	
	private Language()
	{
		
	}
}
