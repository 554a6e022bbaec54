/*
 * On each timer tick, calls Main.OnExit once the canvas reports that the user asked to exit.
 */
package regedit.mobile.galaxy;

import java.util.TimerTask;

class ExitTimerTask extends TimerTask
{
	Main		m_Main;
	GalaxyCanvas	m_GalaxyCanvas;

        public ExitTimerTask(Main main, GalaxyCanvas galaxyCanvas)
        {
	    m_Main		= main;
	    m_GalaxyCanvas	= galaxyCanvas;
        }

	public void		run()
	{
	    if ( m_GalaxyCanvas.IsExit() )
		m_Main.OnExit();
	}
}
