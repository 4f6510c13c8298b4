/*
 * Background thread that sends a ping message every 45 seconds on the shared output stream while
 * doPing is true. The write and flush hold the stream's monitor, so other writers that lock the
 * same object cannot interleave bytes with it. Interrupting the thread during its sleep throws, is
 * caught by the outer handler, and ends the loop.
 */
package StatusWindow;

import java.io.BufferedOutputStream;

class PingTimer extends Thread {

	static final int pingTimerDelay = 45000;  // 45 s
	public boolean doPing = false;
	
	BufferedOutputStream outBuff;
	
	PingTimer(BufferedOutputStream o){
		outBuff = o;
	}
	
	public void run()
	{
	
		
		
		while (!interrupted()){
			
			try{
				sleep(pingTimerDelay);
			
				if (doPing){
					try{
				
						String ping ="type=4\n\0";
						byte[] b = ping.getBytes();
				
						synchronized (outBuff)
						{
							outBuff.write(b,0,b.length);
							outBuff.flush();
						}
					}
					catch(Exception e){System.out.println("Exception at PingTimer: " + e.getMessage());}
				}
			}
			catch(Exception e) {System.out.println("Exception at PingTimer: " + e.getMessage());break;}
		}
	}
}
