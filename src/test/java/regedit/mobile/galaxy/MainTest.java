/*
 * Runs the galaxy MIDlet inside MicroEmulator's headless host and checks it from outside. Each
 * test starts it on a named device profile. A repaint listener counts frames and keeps the latest
 * one, so tests can check pixel counts in a box or how many frames arrive in a time span. Keys go
 * through the device's input method. A current MIDlet that has turned into the Launcher shows that
 * the galaxy MIDlet ended. Destroy ends the MIDlet after each test unless it is already gone.
 */
package regedit.mobile.galaxy;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator's headless host, reads what it draws from the device display and
 * presses keys through the emulator's input method.
 */
public class MainTest
{
	private MIDlet			m_Midlet;
	/**
	 * Written from the repaint listener and read by the polling test code; volatile lets each new
	 * value be seen by the waiting loops.
	 */
	private volatile int		m_Frames;
	/**
	 * Latest frame handed to the listener; Count reads it.
	 */
	private volatile MutableImage	m_Frame;

	/** The device is always named, as the emulator otherwise keeps the one of the previous start. */
	private void		Start(String device) throws InterruptedException
	{
		Headless.main(new String[] { "--device", "org/microemu/device/default/" + device + ".xml", "regedit.mobile.galaxy.Main" });
		// Kept so later calls still reach this MIDlet after the bridge has switched to the
		// Launcher.
		m_Midlet	= MIDletBridge.getCurrentMIDlet();
		// Registered after start, so only frames drawn from here on are counted.
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> { m_Frame = image; m_Frames++; });
		WaitFor(() -> Current() != null);
	}

	@After
	public void		Destroy() throws Exception
	{
		// If the test already ended the MIDlet, the current one is the Launcher and a second
		// destroy is skipped.
		if ( MIDletBridge.getCurrentMIDlet() == m_Midlet )
			MIDletBridge.getMIDletAccess(m_Midlet).destroyApp(true);
	}

	private Displayable	Current()
	{
		return MIDletBridge.getMIDletAccess(m_Midlet).getDisplayAccess().getCurrent();
	}

	private static void	WaitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 100 times at 50 ms, about 5 s, then checks once more so a timeout fails the
		// test.
		for ( int i = 0; i < 100 && !condition.getAsBoolean(); i++ )
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private int		FramesDrawnIn(long millis) throws InterruptedException
	{
		// Lets a pause or start settle before the baseline is read, so only frames from the
		// measured span count.
		Thread.sleep(100);
		int frames	= m_Frames;
		Thread.sleep(millis);
		return m_Frames - frames;
	}

	private static void	Press(String name)
	{
		J2SEInputMethod input	= (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		// Every button with a matching name is pressed and none is released, so the key stays
		// held.
		for ( Object button : DeviceFactory.getDevice().getButtons() )
			if ( ((J2SEButton) button).getName().equals(name) )
				input.buttonPressed((J2SEButton) button, (char) 0);
	}

	private static int	Pixel(Image image)
	{
		int[] pixel	= new int[1];
		// Top-left pixel as ARGB.
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0];
	}

	/** Counts the pixels of the last frame in the given box that have the given colour. */
	private int		Count(int rgb, int width, int height)
	{
		int[] pixels	= new int[width * height];
		// Box is anchored at the top-left corner, with scan length equal to its width.
		m_Frame.getRGB(pixels, 0, width, 0, 0, width, height);
		int count	= 0;
		for ( int pixel : pixels )
			if ( ( pixel & 0xFFFFFF ) == rgb )
				count++;
		return count;
	}

	@Test
	public void		DisplayWithoutAlphaOrColourShowsAnAlertWhoseCommandEnds() throws Exception
	{
		// Each case pairs a device profile with the alert text it should trigger.
		String[][] cases	= { { "noalpha", "Alpha-blending not supported." }, { "mono", "Display has no colors." } };
		for ( String[] c : cases )
		{
			Start(c[0]);
			Alert alert	= (Alert) Current();
			assertEquals(c[1], alert.getString());
			// Fires the dismiss command directly; the MIDlet should then end and hand over to the
			// Launcher.
			MIDletBridge.getMIDletAccess(m_Midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
			WaitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		}
	}

	@Test
	public void		LoadingGivesEveryImageVariantAndTheSectorData() throws Exception
	{
		Start("device");
		Resources.LoadResources();
		for ( int variant = 0; variant < 5; variant++ )
		{
			for ( int intensity = 0; intensity < 4; intensity++ )
			{
				// Size 2 is not in the list below, so no image exists for it.
				assertNull(Resources.GetParticleImage(2, intensity, variant));
				for ( int size : new int[] { 4, 6, 8, 10, 12, 16, 24, 32, 48, 64 } )
				{
					assertEquals(size, Resources.GetParticleImage(size, intensity, variant).getWidth());
					assertEquals(size, Resources.GetParticleImage(size, intensity, variant).getHeight());
				}
			}
			assertNull(Resources.GetStarImage(4, variant));
			for ( int size : new int[] { 8, 16, 32, 48 } )
				assertEquals(size, Resources.GetStarImage(size, variant).getHeight());
		}
		// Variant 2 is variant 0 under this mask, e.g. 0xFF123456 becomes 0x55123400: alpha cut to
		// 0x55, blue dropped.
		assertEquals(Pixel(Resources.GetParticleImage(64, 3, 0)) & 0x55FFFF00, Pixel(Resources.GetParticleImage(64, 3, 2)));
		// Keeps only the top bit of each colour channel, e.g. 0xFFC0E010 becomes 0xFF808000.
		assertEquals(Pixel(Resources.GetStarImage(48, 0)) & 0xFF808080, Pixel(Resources.GetStarImage(48, 1)));

		SectorData.Init();
		SectorData galaxy	= SectorData.GetGalaxy();
		// Three floats per particle for 256 particles.
		assertEquals(3 * 256, galaxy.m_ParticlePos.length);
		assertTrue(galaxy.m_HasStar);
		for ( int i = 0; i < 256; i++ )
		{
			assertTrue(galaxy.m_ParticleSize[i] >= 80 && galaxy.m_ParticleSize[i] < 100);
			assertTrue(galaxy.m_ParticleIntensity[i] >= 0 && galaxy.m_ParticleIntensity[i] <= 3);
			assertTrue(Math.abs(galaxy.m_ParticlePos[i * 3 + 2]) <= 0.5f);
			assertTrue(Math.abs(galaxy.m_ParticlePos[i * 3]) <= 10 && Math.abs(galaxy.m_ParticlePos[i * 3 + 1]) <= 10);
		}
		for ( int type = 0; type < 3; type++ )
		{
			for ( int intensity : SectorData.GetNebula(type, 0).m_ParticleIntensity )
				assertTrue(intensity >= 0 && intensity <= 3);
			for ( int lod = 1; lod < SectorData.NEBULA_LOD_COUNT; lod++ )
			{
				SectorData parent	= SectorData.GetNebula(type, lod - 1);
				SectorData nebula	= SectorData.GetNebula(type, lod);
				// Each level halves the count: level 1 has 128 particles, level 3 has 32.
				assertEquals(256 >> lod, nebula.m_ParticleSize.length);
				// Particle i of a level comes from particle 2i of the level above, with its size
				// grown by 1.5.
				assertEquals(1.5f * parent.m_ParticleSize[2], nebula.m_ParticleSize[1], 0);
				assertEquals(parent.m_ParticlePos[2 * 3 + 1], nebula.m_ParticlePos[3 + 1], 0);
			}
			// Levels past 3 return the same object as level 3.
			assertSame(SectorData.GetNebula(type, 3), SectorData.GetNebula(type, 9));
		}
	}

	@Test
	public void		StartDrawsSpritesOverTheBackgroundOnTheCanvas() throws Exception
	{
		Start("device");
		assertEquals("regedit.mobile.galaxy.GalaxyCanvas", Current().getClass().getName());
		WaitFor(() -> m_Frames > 2);
		// Over the 176×220 box, some but not all pixels have the background colour, so sprites
		// cover the rest.
		int background	= Count(0x404040, 176, 220);
		assertTrue(background > 0 && background < 176 * 220);
	}

	@Test
	public void		LeftShowsTheFpsCounterAndGoesOn() throws Exception
	{
		Start("device");
		// Waits for a frame whose top-left 40×14 box is drawn before checking that it has no
		// white.
		WaitFor(() -> m_Frames > 0 && Count(0x404040, 40, 14) > 0);
		assertEquals(0, Count(0xFFFFFF, 40, 14));
		Press("LEFT");
		WaitFor(() -> Count(0xFFFFFF, 40, 14) > 0);
		assertTrue(FramesDrawnIn(300) > 0);
		assertSame(m_Midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void		AnotherKeyEndsTheMidletEvenWithLeftHeld() throws Exception
	{
		Start("device");
		Press("LEFT");
		// LEFT is still held here.
		Press("SELECT");
		WaitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void		PauseStopsDrawingStartDrawsAgainDestroyStops() throws Exception
	{
		Start("device");
		MIDletAccess access	= MIDletBridge.getMIDletAccess(m_Midlet);
		access.pauseApp();
		// Paused, no frame may arrive in 300 ms; after start frames come again, and after destroy
		// they stop.
		assertEquals(0, FramesDrawnIn(300));
		access.startApp();
		assertTrue(FramesDrawnIn(300) > 0);
		access.destroyApp(true);
		assertEquals(0, FramesDrawnIn(300));
	}
}
