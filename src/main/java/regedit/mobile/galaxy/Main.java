/*
 * Drives the MIDlet lifecycle. startApp checks the display, loads images and sector data, then
 * starts a 50 ms polling timer and the render thread. Pause, destroy and exit each cancel the
 * timer and stop the canvas. The canvas only requests exit, and OnExit carries it out on the timer
 * thread.
 */
package regedit.mobile.galaxy;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener
{
    GalaxyCanvas 	m_GalaxyCanvas;
    Timer		m_ExitTimer;
    Alert		m_ErrorAlert;
    
    public               Main()
    {
        m_GalaxyCanvas 	= new GalaxyCanvas(this);
	m_GalaxyCanvas.setCommandListener(this);
        m_GalaxyCanvas.setTitle("Mobile Galaxy 3D Demo");
    }
    
    public void 	startApp()
    {
	String 	errorMessage	= null;
	
	Display display	= Display.getDisplay(this);

	// With fewer than 4 alpha levels or a monochrome display, an alert with no timeout appears
	// instead of the demo; dismissing it reaches commandAction, which ends the MIDlet.
	if ( display.numAlphaLevels() < 4 )
	    errorMessage= "Alpha-blending not supported.";
	else if ( !display.isColor() )
	    errorMessage= "Display has no colors.";
	    
	if ( errorMessage != null )
	{
	    m_ErrorAlert= new Alert("Mobile Galaxy", errorMessage, null, AlertType.ERROR);
	    m_ErrorAlert.setCommandListener(this);
	    m_ErrorAlert.setTimeout(Alert.FOREVER);
	    Display.getDisplay(this).setCurrent(m_ErrorAlert);
            
	    return;
	}
	    
        try
        {
            // Must finish before Start, since the render loop reads SectorData and Resources
            // images from its first frame.
            Resources.LoadResources();
	    SectorData.Init();
        }
        catch (IOException e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
            notifyDestroyed();
            return;
        }

	m_ExitTimer		= new Timer();
	// First check after 50 ms, then every 50 ms.
	m_ExitTimer.schedule(new ExitTimerTask(this, m_GalaxyCanvas), 50, 50);

   	Display.getDisplay(this).setCurrent(m_GalaxyCanvas);

	m_GalaxyCanvas.Start();
    }
    public void 	pauseApp()
    {
	if ( m_ExitTimer != null )
	{
	    m_ExitTimer.cancel();
	    m_ExitTimer	= null;
	}
	
	if ( m_GalaxyCanvas != null )
	    m_GalaxyCanvas.Stop();
    }
    
    public void 	destroyApp(boolean unconditional)
    {
	if ( m_ExitTimer != null )
	{
	    m_ExitTimer.cancel();
	    m_ExitTimer	= null;
	}
	
	if ( m_GalaxyCanvas != null )
	    m_GalaxyCanvas.Stop();
    }
	
    public void		commandAction(Command c, Displayable d)
    {
	if ( d == m_ErrorAlert )
	    notifyDestroyed();
    }
  
    /**
     * Runs on the timer thread after the render thread has already returned, so the join inside
     * Stop does not wait on a frame.
     */
    public void		OnExit()
    {
	if ( m_ExitTimer != null )
	{
	    m_ExitTimer.cancel();
	    m_ExitTimer	= null;
	}
	
	if ( m_GalaxyCanvas != null )
	    m_GalaxyCanvas.Stop();
				
	notifyDestroyed();
    }
}
