/*
 * Runs a security check on the MIDlet through the registrator using one parameter string. An empty
 * result creates the registrator and may start a registration thread. Any other result clears the
 * display and ends the MIDlet.
 */
import GlomoReg.GlomoRegistrator;

import glomoRegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GlomoRegStarter {
    private static GlomoRegistrator registrator =null;
	private static String checkParams="Nanowarrior,icon.png,M";
	public static void start( MIDlet midlet ){
		String result="";
		boolean started=false;
		result = GlomoRegistrator.CheckMidletsSecutiry(midlet, new String[] {checkParams} );
		if(result.compareTo("")==0){
			registrator= new GlomoRegistrator(midlet);
			started=true;
		}
		if(started){
			RegThread r= new RegThread(midlet, registrator);
			// The thread starts only when the demo-mode elapsed value is below 3 or the
			// application is not yet registered.
			if(registrator.getDemoModeElapsed()<3 || !registrator.isRegistered()) 				
				r.start();
		}else{
			try   
			   {   
				 Display display = Display.getDisplay(midlet);   
				 display.setCurrent(null);
				 midlet.notifyDestroyed();				
			   }   
		   catch (Exception ex)   
			   {   
			   ex.printStackTrace();   
		   }  
		}
	}
}
