/*
 * One message status row: id and callno identify it, status holds one of the STAT_ codes, and the
 * flags drive how MainFrame draws and merges it. The time stamp is taken when the object is built,
 * and run hands the object to the applet's addStatusObject.
 */
package StatusWindow;

import java.text.DateFormat;
import java.util.Date;

public  class StatusObject implements Runnable {


    /**
     * MainFrame keeps the higher of two status codes when merging, so their numeric order matters.
     */
    static public final int STAT_NOT_SET        = 0;
    static public final int STAT_ACCEPT         = 1;
    static public final int STAT_PROGRESS       = 2;
    static public final int STAT_COMPLETED      = 3;
    static public final int STAT_FAIL           = 4;
    static public final int STAT_QUEUEFULL      = 5;
    static public final int STAT_RACKABSENT     = 6;
    static public final int STAT_MANABSENT      = 7;
    static public final int STAT_DNDABSENT      = 8;
    static public final int STAT_AUTO_ACK       = 9;
    static public final int STAT_USER_ACK       = 10;
    static public final int STAT_USER_NACK      = 11;
    static public final int STAT_REDIRECTION    = 12; 
    static public final int STAT_ERASED         = 13;
    static public final int STAT_LAST_STATUS    = 14;


    public String id ="";
    public String callno ="";
    public String statusno ="";
    public int status =0;
    public String text = "";
    public String rediraddr = "";
    public String strLogId = "";

    public boolean absent =false;
    public boolean acknowledge = false;
    public boolean isEraseable = true;
    
    public String timeStamp ="";
	public String[] statusString;

    public StatusObject() {

	    // The array has 14 slots for codes 0 to 13; slot 0 (STAT_NOT_SET) stays null, so
	    // getStatusString returns "" for it.
	    statusString = new String[STAT_LAST_STATUS];
        initTimeStamp();

	    statusString[STAT_ACCEPT]="Accepted";
	    statusString[STAT_PROGRESS]="In progress";
	    statusString[STAT_COMPLETED]="Completed";
	    statusString[STAT_FAIL]="Failed";
	    statusString[STAT_QUEUEFULL]="Queue full";
	    statusString[STAT_RACKABSENT]="Absent";
	    statusString[STAT_MANABSENT]="Absent";
	    statusString[STAT_DNDABSENT]="Absent";
	    statusString[STAT_AUTO_ACK]="Delivery receipt";
	    statusString[STAT_USER_ACK]="Accepted by user";
	   	statusString[STAT_USER_NACK]="Rejected by user";
        statusString[STAT_REDIRECTION]="Redirected";
        statusString[STAT_ERASED]="Erased";

    }
    
    /**
     * Two objects are equal when id and callno match, which is what indexOf and lastIndexOf in
     * MainFrame use to find an existing row.
     */
    public boolean equals(Object o){ 

        StatusObject obj2 = (StatusObject)o;
        return obj2.id.equals(id) && obj2.callno.equals(callno);
    }

	
	
    public String getStatusString()
    {
        // Codes outside 1 to 13, or slots left null, return an empty string instead of throwing.
        if (status>0 && status<StatusObject.STAT_LAST_STATUS && statusString[status] != null)
            return statusString[status];
        else
            return "";
    }

    public void initTimeStamp() {
        // Formats the current date and time with the default locale's date-time style.
        timeStamp = DateFormat.getDateTimeInstance().format(new Date());
    }
    
    public String getTimeStamp() {
        return timeStamp;
    }


    /**
     * Lets the status be delivered by running it as a Runnable, adding it to the shared applet
     * instance.
     */
    public void run() {
        MainFrame.s_TheMainFrame.addStatusObject(this);

    }

}
