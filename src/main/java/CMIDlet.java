/*
 * MIDlet entry point: startApp lazily creates one shared GameConfig screen and the Display, then
 * shows the screen; pauseApp forwards to that screen's hideNotify, and the constructor publishes
 * itself through the static instance field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CMIDlet extends MIDlet {
  public static GameConfig  gameScreen = null;
  public Display		display;
  public static CMIDlet   instance   = null;
  public CMIDlet()
   {
     instance = this;
   }

  
  
	
   public void destroyApp(boolean p1) {}
   
	public void pauseApp()  {
		if ( gameScreen != null )	{
			gameScreen.hideNotify();
		}
	}
	
	public void startApp() throws MIDletStateChangeException {
		if ( gameScreen == null )	{
			gameScreen = new GameConfig();
		}
		
		if ( display == null )		{
			display = Display.getDisplay(this);
		}		
		display.setCurrent(gameScreen);
	}

}
