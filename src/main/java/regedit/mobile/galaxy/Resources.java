/*
 * Loads and caches sprite images: a particle PNG for each of four intensities and ten sizes, and a
 * star PNG for each of four sizes. Four more colour variants of each are then derived by masking
 * the ARGB pixels of the loaded images. LoadResources must run before either getter. The getters
 * map the pixel size asked for by the renderer to one of the cached sizes and return null when it
 * is too small to draw.
 */
package regedit.mobile.galaxy;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Resources
{
	private static final int 	PARTICLE_SIZE_COUNT		= 10;
	private static final int []	PARTICLE_IMAGE_SIZES 		= new int[] {  4,  6,  8, 10, 12, 16, 24, 32, 48, 64 };

	private static final int 	STAR_SIZE_COUNT			= 4;
	private static final int []	STAR_IMAGE_SIZES		= new int[] {  8, 16, 32, 48 };
	
	
	/**
	 * Indexed by variant, then intensity, then size slot matching PARTICLE_IMAGE_SIZES.
	 */
	private static Image [][][]	m_ParticleImages;

	/**
	 * Indexed by variant, then size slot matching STAR_IMAGE_SIZES.
	 */
	private static Image [][]	m_StarImages;


	public static void		LoadResources() throws IOException
	{

		LoadParticles();
		LoadStars();
	}
	
	/**
	 * Maps a requested pixel size to the nearest image slot; variant must be 0..4 and intensity 0..3,
	 * else the array index throws.
	 */
	public static Image		GetParticleImage(int size, int intensity, int variant)
	{
	    // Thresholds are midpoints of neighbouring sizes, such as 5 between 4 and 6 and 14 between
	    // 12 and 16. For example, size 18 passes 14, falls under 20 and gets slot 5, the 16-pixel
	    // image; sizes up to 2 return null.
	    if ( size <= 14 )
	    {
		if ( size <= 7 )
		{
		    if ( size <= 2 ) return null;

		    if ( size <= 5 )
			return m_ParticleImages[variant][intensity][0];
		    else
			return m_ParticleImages[variant][intensity][1];
		}
		else
		{
		    if ( size <= 9 )
			return m_ParticleImages[variant][intensity][2];
		    else if ( size <= 11 )
			return m_ParticleImages[variant][intensity][3];
		    else
			return m_ParticleImages[variant][intensity][4];
		}
	    }
	    else if ( size <= 28 )
	    {
		if ( size <= 20 )
		    return m_ParticleImages[variant][intensity][5];
		else
		    return m_ParticleImages[variant][intensity][6];
	    }
	    else if ( size <= 40 )
	    {
		return m_ParticleImages[variant][intensity][7];
	    }
	    else if ( size <= 56 )
	    {
		return m_ParticleImages[variant][intensity][8];
	    }
	    else
	    {
		return m_ParticleImages[variant][intensity][9];
	    }	
	}

	/**
	 * Sizes 4 and below return null; variant must be 0..4.
	 */
	public static Image		GetStarImage(int size, int variant)
	{
		// Example: size 30 is not below 24 and is at most 40, so it gets slot 2, the 32-pixel
		// image.
		if ( size < 24 )
		{
		    if ( size <= 4 ) return null;

		    if ( size <= 12 )
			return m_StarImages[variant][0];
		    else
			return m_StarImages[variant][1];
		}
		else
		{
		    if ( size <= 40 )
			return m_StarImages[variant][2];
		    else
			return m_StarImages[variant][3];
		}
	}
	
	private static void		LoadParticles() throws IOException
	{
		m_ParticleImages	= new Image [5][][];

		for ( int variant = 0; variant < 5; variant++ )
		{
		    m_ParticleImages[variant]	= new Image [4][];

		    for ( int i = 0; i < 4; i++ )
		    {
			m_ParticleImages[variant][i]= new Image [PARTICLE_SIZE_COUNT];

			for ( int j = 0; j < PARTICLE_SIZE_COUNT; j++ )
			{
			    // Variant 0 comes from files; intensity 2 and size 16 load /Particle_i2_s016.png.
			    // The variant loop runs 0 first so that later variants can copy it.
			    if ( variant == 0 )
				m_ParticleImages[variant][i][j] = Image.createImage("/Particle_i" + Integer.toString(i) + "_s" + Math2.IntToStr2(PARTICLE_IMAGE_SIZES[j], 3) + ".png");
			    else
			    {
				int size	= PARTICLE_IMAGE_SIZES[j];
				int count	= size * size;
				int [] pixels	= new int[count];
	        	    	// Reading size by size pixels with that scanline assumes each PNG is
	        	    	// exactly that size.
	        	    	m_ParticleImages[0][i][j].getRGB(pixels, 0, size, 0, 0, size, size);

	        	    	// Each mask keeps only the alpha bits in 0x55, so alpha 0xFF becomes 0x55.
	        	    	// Variant 1 clears all colour, 2 keeps red and green, 3 keeps green and
	        	    	// blue, and 4 keeps red only.
	        	    	if ( variant == 1 )
	        		    for ( int k = 0; k < count; k++ ) pixels[k]	&= 0x55000000;
	        	    	else
	        	    	if ( variant == 2 )
	        		    for ( int k = 0; k < count; k++ ) pixels[k]	&= 0x55ffff00;
	        		else
	        	    	if ( variant == 3 )
	        		    for ( int k = 0; k < count; k++ ) pixels[k]	&= 0x5500ffff;
	        		else
		        	    for ( int k = 0; k < count; k++ ) pixels[k]	&= 0x55ff0000;

				// true keeps the masked alpha channel in the new image.
				m_ParticleImages[variant][i][j]	= Image.createRGBImage( pixels, size, size, true);
			    }
			}
		    }
		}
	}

	private static void		LoadStars() throws IOException
	{
		m_StarImages	= new Image [5][];

		for ( int variant = 0; variant < 5; variant++ )
		{
		    m_StarImages[variant]		= new Image [STAR_SIZE_COUNT];

		    for ( int i = 0; i < STAR_SIZE_COUNT; i++ )
		    {
			// Star files are named by zero-padded size, so size 8 loads /Star_s008.png.
			if ( variant == 0 )
		    	    m_StarImages[variant][i]= Image.createImage("/Star_s" + Math2.IntToStr2(STAR_IMAGE_SIZES[i], 3) + ".png");
			else
			{
			    int size		= STAR_IMAGE_SIZES[i];
			    int count		= size * size;
			    int [] pixels	= new int[count];
	        	    m_StarImages[0][i].getRGB(pixels, 0, size, 0, 0, size, size);

	        	    // Star masks keep full alpha. A 0x80 channel mask keeps only the top bit, so
	        	    // 0xC0 becomes 0x80 and 0x7F becomes 0; the last case keeps red only.
	        	    if ( variant == 1 )
	        		for ( int k = 0; k < count; k++ ) pixels[k]	&= 0xFF808080;
	        	    else if ( variant == 2 )
	        		for ( int k = 0; k < count; k++ ) pixels[k]	&= 0xFFFFFF80;
	        	    else if ( variant == 3 )
	        		for ( int k = 0; k < count; k++ ) pixels[k]	&= 0xFF80FFFF;
	        	    else
		        	for ( int k = 0; k < count; k++ ) pixels[k]	&= 0xFFFF0000;

			    m_StarImages[variant][i]	= Image.createRGBImage( pixels, size, size, true);
	        	}
		    }


		}
	}
}
