/*
 * Renders an animated fly-through on a background thread that Start launches and Stop joins. Each
 * frame reads keys, moves a camera along a looping path, clears the screen, draws, then flushes.
 * The camera alternates between two views. From outside it draws the particles of
 * SectorData.GetGalaxy and, if present, a star at the origin. Inside, it passes along the x axis
 * and draws nebula sectors generated on a 100-unit grid around the camera. Points become sprites
 * through view and projection transforms, with image size scaled by inverse squared distance and
 * picked from Resources. Two synchronized flags are shared across threads: m_Destroying stops the
 * loop, and m_Exit tells the polling timer that the user asked to quit.
 */
package regedit.mobile.galaxy;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class GalaxyCanvas extends GameCanvas implements Runnable
{
	private static final int BACKGROUND_COLOR	= 0xFF404040;

	/**
	 * Milliseconds for one half of the camera loop, so a full out-and-back loop takes 120000 ms.
	 */
	private static final float CAMERA_PERIOD	= 60000;
	/**
	 * Middle share of each half loop spent inside the sector field; the remaining 0.1 at each end
	 * is the outside view.
	 */
	private static final float CAMERA_INSIDE_PERCENT= 0.8f;
	private static final float Z_NEAR		= 0.5f;
	private static final float Z_FAR		= 100f;
									
	/**
	 * Sector rows are centred at z -50 and z 50, so with offsets of up to 50 the two rows together
	 * span z from -100 to 100.
	 */
	private static final float Z_FAR_HALF		= Z_FAR / 2;
	/**
	 * During the inside pass, camX runs from -250 to 250 as the remapped time goes from 0 to 1.
	 */
	private static final float SPACE_HALFSIZE	= 500;

	private static final int NEBULAS_PER_SECTOR	= 32;
	
	private Main		m_Main;
	private Thread		m_Thread;
	/**
	 * Set by Stop and polled once per frame by the render loop, always through the synchronized
	 * accessors.
	 */
	private boolean		m_Destroying;
	/**
	 * Set by the render thread when a key other than LEFT is pressed, and polled by ExitTimerTask.
	 */
	private boolean		m_Exit;
	
	public GalaxyCanvas(Main main)
	{
		// Passing true suppresses key events for game keys, so input arrives only through
		// getKeyStates polling in run.
		super(true); 
			       
		setFullScreenMode(true);
		
		m_Main		= main;
		
		m_Thread	= null;
		m_Destroying	= false;
		m_Exit		= false;
	}
	
	public void 	Start()
	{
		// A second Start while the thread exists does nothing; Stop nulls m_Thread so that a later
		// Start can launch a fresh thread.
		if ( m_Thread == null )
		{
		    m_Destroying= false;
		    m_Exit	= false;
		    m_Thread	= new Thread(this);
		    m_Thread.start();
		}
	}
	
	public void 	Stop()
	{
		if ( m_Thread != null )
		{
		    // The loop checks this flag once per frame, so join returns after the current frame;
		    // if the thread already returned through the exit path, join does not wait.
		    SetDestroying();
		    
		    try
		    {
			m_Thread.join();
		    }
		    catch(Exception e)
		    {
		    }
		    
		    m_Thread	= null;
		    m_Exit	= false;
		    m_Destroying= false;
		}
	}

	public void 	run()
	{
		// On a GameCanvas this Graphics draws into the off-screen buffer that flushGraphics shows.
		Graphics g 	= getGraphics();
		int width 	= getWidth();
		int height	= getHeight();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		long start 	= System.currentTimeMillis(); 
                long currTime 	= 0; 
		long fpsTime 	= 0;
		int frameCount 	= 0;
		int fps 	= 0;	
		
        	boolean	showFps 	= false;
        	
        	// Built once per run from the canvas aspect ratio and reused for every frame.
        	float4x4	proj 	= float4x4.PerspectiveFovLH((float) Math.PI / 4, (float) width / height, Z_NEAR, Z_FAR);
        	SectorData	gal 	= SectorData.GetGalaxy();
        	
		while( !IsDestroying() )
		{
			int keyStates = this.getKeyStates();
			
			// LEFT turns on the FPS counter, any other key exits
			if ( keyStates != 0 )
			{
			    // Any combination other than LEFT alone exits, including LEFT held with another
			    // key. Exit is only flagged here: Main.OnExit calls Stop, whose join would never
			    // return if it ran on this thread itself.
			    if ( keyStates != GameCanvas.LEFT_PRESSED )
			    {
				SetExit();
				return;
			    }
			    
			    // Once switched on, the counter stays on until the thread ends.
			    showFps	= true; 
			}

			// triangle wave 0 -> 1 -> 0, one way per CAMERA_PERIOD
	        	float time 		= Math2.frac(currTime * 0.5f / CAMERA_PERIOD) * 2;
	        	// Examples: currTime 30000 gives 0.5, 60000 gives 1, and 90000 gives 1.5, which
	        	// folds back to 0.5.
	        	if ( time > 1 )
	        	    time	= 2 - time;

        		float	camX;
        		float	camY;
        		float	camZ;
        		float	dirX;
        		float	dirY;
        		float	dirZ;
        		boolean space;
        		
        		// Inside when time lies in [0.1, 0.9].
        		if ( time - 0.5f >= -CAMERA_INSIDE_PERCENT / 2 && time - 0.5f <= CAMERA_INSIDE_PERCENT / 2 )
        		{
        		    space	= false;
        		    
			    // Stretches [0.1, 0.9] to [0, 1]: time 0.1 gives 0, 0.5 stays 0.5, and 0.9 gives
			    // 1.
			    time	= ( time - 0.5f ) / CAMERA_INSIDE_PERCENT + 0.5f;
        
			    // dirCoef -1 gives direction (1, 0, 0), 0 gives (0, 0, 1) and 1 gives (-1, 0, 0),
			    // so the view turns from +x through +z to -x while camX moves from -250 to 250.
			    float dirCoef= ( 2 * time ) - 1;

			    camX	= ( time - 0.5f ) * SPACE_HALFSIZE;
			    camY	= 0;
			    camZ	= 0;

			    dirX	= -dirCoef;
			    dirY	= 0;
			    dirZ	= 1 - Math.abs(dirCoef);

			    // Between those points the vector is not unit length; for example dirCoef -0.5
			    // gives (0.5, 0, 0.5), so it is normalised.
			    float invLen= 1 / (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
			    dirX	*= invLen;
			    dirY	*= invLen;
			    dirZ	*= invLen;
        		}
        		else
        		{
        		    space	= true;
        
        		    float coef;
        
        		    if ( time < 0.5f )
        		    {
				// coef falls from 1 at time 0 to 0 at time 0.1, moving the camera from (-15, 0,
				// -15) to (-10, 0, 0).
				coef	= (float) Math.sqrt(1 - time / ( ( 1 - CAMERA_INSIDE_PERCENT ) / 2 ));
				camX	= -10 - 5 * coef;
				camY	= 0;
				camZ	= -15 * coef;
        		    }
        		    else
        		    {
				// Mirror of the branch above: time 0.9 gives (10, 0, 0) and time 1 gives (15, 0,
				// -15).
				coef	= (float) Math.sqrt(1 - (1 - time) / ( ( 1 - CAMERA_INSIDE_PERCENT ) / 2 ));
				camX	= 10 + 5 * coef;
				camY	= 0;
				camZ	= -15 * coef;
        		    }

        		    // look at the galaxy centre
        		    float invLen	= 1 / (float) Math.sqrt(camX * camX + camY * camY + camZ * camZ);
        		    // |camX| is at least 10 in this branch, so the length used above is never
        		    // zero.
        		    dirX	= -camX * invLen;
        		    dirY	= -camY * invLen;
        		    dirZ	= -camZ * invLen;
        		}          
                      
                	g.setColor(BACKGROUND_COLOR);
			g.fillRect(0, 0, width, height);
		
 			float4x4	view	= float4x4.LookAtLH(camX, camY, camZ, dirX, dirY, dirZ);
        		
        		if ( space )
        		{
        		    // Positions are packed as x, y, z triples, so particle i reads entries 3i to
        		    // 3i+2, and the loop length comes from m_ParticleSize.
        		    for ( int i = 0; i < gal.m_ParticleSize.length; i++ )
        			DrawParticle( g, gal.m_ParticlePos[i * 3 + 0], gal.m_ParticlePos[i * 3 + 1], gal.m_ParticlePos[i * 3 + 2], gal.m_ParticleIntensity[i], 0, 
        				      view, proj, gal.m_ParticleSize[i], 
        				      width, height);

        		    if ( gal.m_HasStar )
        			DrawStar( g, 0, 0, 0, 0, view, proj, gal.m_StarSize, 
        				  width, height);
        		}
        		else
        		{
        		    // Truncates camX toward zero to a multiple of 100: -137 gives -100 and 137
        		    // gives 100. nebX1 and nebX2 are the neighbouring columns.
        		    float nebX 	= Math2.trunc(camX / 100) * 100.0f;
        
        		    float nebY 	= 0;
        		    float nebZ1 	= -Z_FAR_HALF;
        		    float nebZ3 	= Z_FAR_HALF;
        		    float nebX1 	= nebX - 100.0f;
        		    float nebX2 	= nebX + 100.0f;
        		    
        		    // Here dirY is 0 and dirZ is at least 0, so these tests pick the dominant axis
        		    // among +x, -x and +z. Sectors ahead are drawn first so that nearer ones paint
        		    // over them.
        		    if ( dirX > dirZ )
        		    {
				// looking towards +x
				DrawSector(g, nebX2, nebY, nebZ3, camX, camY, camZ, view, proj, width, height);
				DrawSector(g, nebX2, nebY, nebZ1, camX, camY, camZ, view, proj, width, height);

				DrawSector(g, nebX, nebY, nebZ3, camX, camY, camZ, view, proj, width, height);
				DrawSector(g, nebX, nebY, nebZ1, camX, camY, camZ, view, proj, width, height);
        		    }
        		    else if ( -dirX > dirZ )
        		    {
				// looking towards -x
				DrawSector(g, nebX1, nebY, nebZ3, camX, camY, camZ, view, proj, width, height);
				DrawSector(g, nebX1, nebY, nebZ1, camX, camY, camZ, view, proj, width, height);

				DrawSector(g, nebX, nebY, nebZ3, camX, camY, camZ, view, proj, width, height);
				DrawSector(g, nebX, nebY, nebZ1, camX, camY, camZ, view, proj, width, height);
        		    }
        		    else
        		    {
				// looking towards +z
				DrawSector(g, nebX1, nebY, nebZ3, camX, camY, camZ, view, proj, width, height);
				DrawSector(g, nebX, nebY, nebZ3, camX, camY, camZ, view, proj, width, height);
				DrawSector(g, nebX2, nebY, nebZ3, camX, camY, camZ, view, proj, width, height);
        		    }
        		}

			if( showFps )
			{
		    	    g.setColor(0xFFFFFF);
		    	    g.drawString("FPS=" + fps, 2, 2, 0);
		    	}
		    	
		    	// Shows the off-screen buffer; nothing drawn this frame is visible before this
		    	// call.
		    	flushGraphics();
		
			// Elapsed time since run began drives both the camera path and the FPS counter.
			currTime 	= System.currentTimeMillis() - start;
			
			// count the frames drawn in each second
			if ( showFps )
			{
			    // Once a whole second has passed since fpsTime, the count becomes the shown value
			    // and counting restarts at 1 for this frame. For example, fpsTime 0 with currTime
			    // 1012 publishes the count and moves fpsTime to 1000.
			    if ( fpsTime + 1000 <= currTime )
			    {
				fps 		= frameCount;
				frameCount 	= 1;
				fpsTime 	+= 1000;
			    }
			    else
				frameCount++;
			}
		}
	}
	
	/**
	 * Generates NEBULAS_PER_SECTOR nebulae for the 100-unit cell centred at (nebX, nebY, nebZ) and
	 * draws them from far to near. Positions come from arithmetic on the cell centre and index
	 * rather than a random source, so every frame rebuilds the same nebulae for the same cell.
	 */
	private void			DrawSector(Graphics g, float nebX, float nebY, float nebZ, float camX, float camY, float camZ, float4x4 worldView, float4x4 proj,
					     int width, int height)
	{
	    float[] nebX0		= new float[NEBULAS_PER_SECTOR];
	    float[] nebY0		= new float[NEBULAS_PER_SECTOR];
	    float[] nebZ0		= new float[NEBULAS_PER_SECTOR];
	    int i;
	    int j;
	    int []r			= new int[NEBULAS_PER_SECTOR];
	    float[] dist2		= new float[NEBULAS_PER_SECTOR];
	    
	    for ( i = 0; i < NEBULAS_PER_SECTOR; i++ )
	    {
		// Example: nebX 0, nebZ 50 and i 0 give (int) 663.5, so r is 663, which yields an offset
		// of (16.3, 32.1, 36.3) and a position z of 86.3.
		r[i]	= Math.abs((int) (nebX * 10.36f + nebZ * 13.27f + i * 123));
		
		// Each offset lies in [-50, 50), so a nebula stays inside its cell.
		nebX0[i]= nebX + ( ( r[i] % 1000 ) / 1000.0f - 0.5f ) * 100.0f;
		nebY0[i]= nebY + ( ( r[i] % 235 ) / 235.0f - 0.5f ) * 100.0f;
		nebZ0[i]= nebZ + ( ( r[i] % 768 ) / 768.0f - 0.5f ) * 100.0f;
		
		float a = nebX0[i] - camX;
		float b = nebY0[i] - camY;
		float c = nebZ0[i] - camZ;
		dist2[i]= a * a + b * b + c * c;
	    }
	    
	    // sort far to near
	    int[]    order		= new int[NEBULAS_PER_SECTOR];
	    
	    for ( i = 0; i < NEBULAS_PER_SECTOR; i++ )
	    {
		j = i;
		
		// Insertion sort of indices by descending squared distance: entries nearer than nebula i
		// shift right, so order[0] ends as the farthest and equal distances keep index order.
		while ( j > 0 && dist2[order[j-1]] < dist2[i] )
		{
		    order[j] = order[j-1];
		    j--;
		}
		order[j]	= i;
	    }
	    
	    for ( i = 0; i < NEBULAS_PER_SECTOR; i++ )
	    {
		j	= order[i];
		
		// Low bits of r pick a mirror sign per axis (even r gives -1 on x). r/7%3 picks type 0..2
		// and r/13%5 picks colour variant 0..4, the range Resources holds.
		DrawNebula(g, camX, camY, camZ, worldView, proj, width, height, nebX0[j], nebY0[j], nebZ0[j], r[j] % 2 < 1 ? -1.0f : 1.0f, r[j] % 4 < 2 ? -1.0f : 1.0f, r[j] % 8 < 4 ? -1.0f : 1.0f, r[j] / 7 % 3, r[j] / 13 % 5);
	    }
	}
	
	/**
	 * Draws one nebula either as a SectorData particle set chosen by type and distance, or as one
	 * sprite when it is beyond every detail level; xs, ys and zs mirror the particle offsets per
	 * axis.
	 */
	private void			DrawNebula(Graphics g, float camX, float camY, float camZ, float4x4 worldView, float4x4 proj,
					     int width, int height, float x, float y, float z, float xs, float ys, float zs, int type, int variant)
	{
		float dist 	= float3.DistanceSq(camX, camY, camZ, x, y, z);
		// lod is squared distance divided by 2000: distance 50 gives 2500/2000 = 1.25, so lod 1,
		// and distance 100 gives lod 5.
		int lod	= (int) ( dist / ( Z_FAR * Z_FAR ) * 5 );
		
        	// Past the last level, a single sprite with intensity 3 and size factor 2000
        	// represents the whole nebula.
        	if ( lod >= SectorData.NEBULA_LOD_COUNT )
        	    DrawParticle( g, x, y, z, 3, variant, worldView, proj, 2000, width, height);
        	else
        	{
        	    SectorData nebula	= SectorData.GetNebula(type, lod);
        	    
			float pw 	= width * 0.5f;
			float ph 	= height * 0.5f;
			int hw 		= width / 2;
			int hh 		= height / 2;

			for ( int i = 0; i < nebula.m_ParticleSize.length; i ++ )
			{
        			// Moves each offset point into view space, where a negative z means the point
        			// is behind the camera.
        			float3 v	= float4x4.Transform(new float3(x + nebula.m_ParticlePos[i * 3] * xs, y + nebula.m_ParticlePos[i * 3 + 1] * ys, z + nebula.m_ParticlePos[i * 3 + 2] * zs), worldView);

				if ( v.z < 0 ) continue;

				// Sprite size falls with squared view distance: width 240, size 10 and distance 5
				// give 2400/25 = 96 pixels. Sizes too small for Resources come back null and are
				// skipped.
				Image image	= Resources.GetParticleImage((int) ( width * nebula.m_ParticleSize[i] / float3.Dot(v, v) ), nebula.m_ParticleIntensity[i], variant);

        			if ( image == null ) continue;

				float3 pp3	= float4x4.TransformCoord(v, proj);

            		    	// Only points inside the clip volume are drawn, with x and y in [-1,
            		    	// 1] and z in [0, 1]. Pixels come from x*pw+hw, so x 0.5 on a 240-wide
            		    	// screen lands at 180.
            		    	if ( pp3.x >= -1 && pp3.x <= 1 && pp3.y >= -1 && pp3.y <= 1 && pp3.z >= 0 && pp3.z <= 1 )
            		    	    g.drawImage(image, (int) ( pp3.x * pw ) + hw, (int) ( pp3.y * ph ) + hh, Graphics.VCENTER | Graphics.HCENTER);
			}

                	if ( variant != 1 && nebula.m_HasStar )
		    	    DrawStar( g, x, y, z, variant, worldView, proj, nebula.m_StarSize, width, height);
		}
	}

	/**
	 * Same projection as DrawNebula, written inline as the row vector (x, y, z, 1) times the
	 * matrix with translation in the fourth row, so no float3 is allocated per call.
	 */
	private void		DrawParticle(Graphics g, float x, float y, float z, int intensity, int variant, float4x4 worldView, float4x4 proj,
					 float size,
					 int width, int height)
	{
	    float4x4 m = worldView;
	
	    float vx	= x * m._11 + y * m._21 + z * m._31 + m._41;
	    float vy	= x * m._12 + y * m._22 + z * m._32 + m._42;
	    float vz	= x * m._13 + y * m._23 + z * m._33 + m._43;
	    
	    if ( vz < 0 ) return;

	    // Example: width 240, size 2000 and squared distance 10000 give 48, which Resources maps
	    // to its 48-pixel image.
	    Image 	image = Resources.GetParticleImage((int) ( width * size / ( vx * vx + vy * vy + vz * vz ) ), intensity, variant);

            if ( image == null ) return;

	    // wa is 1/w, the perspective divide applied to all three projected coordinates.
	    float wa	= 1 / ( vx * proj._14 + vy * proj._24 + vz * proj._34 + proj._44 );

	    float px	= ( vx * proj._11 + vy * proj._21 + vz * proj._31 + proj._41 ) * wa;
	    float py	= ( vx * proj._12 + vy * proj._22 + vz * proj._32 + proj._42 ) * wa;
	    float pz	= ( vx * proj._13 + vy * proj._23 + vz * proj._33 + proj._43 ) * wa;
                
            if ( px >= -1 && px <= 1 && py >= -1 && py <= 1 && pz >= 0 && pz <= 1 )
                g.drawImage(image, (int) ( px * width * 0.5f ) + width / 2, (int) ( py * height * 0.5f ) + height / 2, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Same transform, cull and clip steps as DrawParticle, but the image comes from the star set,
	 * which has no intensity index.
	 */
	private void			DrawStar(Graphics g, float x, float y, float z, int variant, float4x4 worldView, float4x4 proj,
					 float starSize,
					 int width, int height)
	{
	    float4x4 m 	= worldView;
	    float vx	= x * m._11 + y * m._21 + z * m._31 + m._41;
	    float vy	= x * m._12 + y * m._22 + z * m._32 + m._42;
	    float vz	= x * m._13 + y * m._23 + z * m._33 + m._43;

	    if ( vz < 0 ) return;

	    Image 	image = Resources.GetStarImage((int) ( starSize * width * ( 1 / ( vx * vx + vy * vy + vz * vz ) ) ), variant);

            if ( image == null ) return;
            
	    float wa	= 1 / ( vx * proj._14 + vy * proj._24 + vz * proj._34 + proj._44 );

	    float px	= ( vx * proj._11 + vy * proj._21 + vz * proj._31 + proj._41 ) * wa;
	    float py	= ( vx * proj._12 + vy * proj._22 + vz * proj._32 + proj._42 ) * wa;
	    float pz	= ( vx * proj._13 + vy * proj._23 + vz * proj._33 + proj._43 ) * wa;
                
            if ( px >= -1 && px <= 1 && py >= -1 && py <= 1 && pz >= 0 && pz <= 1 )
                g.drawImage(image, (int) ( px * width * 0.5f ) + width / 2, (int) ( py * height * 0.5f ) + height / 2, Graphics.VCENTER | Graphics.HCENTER);
	}
	
	/**
	 * These synchronized accessors make a flag written on one thread visible to the render and
	 * timer threads.
	 */
	private synchronized boolean	IsDestroying()
	{
	    return m_Destroying;
	}
	
        private synchronized void 	SetDestroying()
	{
	    m_Destroying    = true;
	}

	public synchronized boolean	IsExit()
	{
	    return m_Exit;
	}

        private synchronized void 	SetExit()
	{
	    m_Exit    	= true;
	}
}
