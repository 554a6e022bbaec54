/*
 * Builds random particle clouds for one galaxy and three kinds of nebula, then hands them out from
 * static fields. Init makes the galaxy and, for each nebula type 0 to 2, a chain of
 * NEBULA_LOD_COUNT levels, each derived from the one before by ProcessNebulaLevel. GetGalaxy and
 * GetNebula only read those fields, so Init must run first; until then GetGalaxy returns null and
 * GetNebula throws. Each cloud keeps its particles in parallel arrays indexed by particle, with
 * positions packed three floats apiece.
 */
package regedit.mobile.galaxy;

import java.util.Random;

public class SectorData {
  public static final int NEBULA_LOD_COUNT = 4;
  
  /**
   * Outer radius of the spherical nebula and half the edge of the cloud nebula's cube; also the
   * divisor that turns distance into the 0..1 range used for intensity.
   */
  public static final float NEBULA_MAX_HALFSIZE = 10;
  private static final float GALAXY_MAX_RADIUS = 10;
  
  
  private static final int GALAXY_PARTICLE_COUNT = 256;
  private static final float GALAXY_THICKNESS = 1;
  /**
   * With a radius of 10, galaxy particle sizes are drawn from 80 up to, but not including, 100.
   */
  private static final float GALAXY_PARTICLE_SIZE_MIN = GALAXY_MAX_RADIUS*8;
  private static final float GALAXY_PARTICLE_SIZE_MAX_MINUS_MIN = (GALAXY_MAX_RADIUS*10)-(GALAXY_MAX_RADIUS*8);
  private static final float GALAXY_STAR_SIZE = GALAXY_MAX_RADIUS*10;
  private static final float NEBULA_STAR_SIZE = NEBULA_MAX_HALFSIZE*15;  
  private static final int NEBULA_PARTICLE_COUNT = 256;
  
  
  // 3 values per particle (x,y,z)
  public float[] m_ParticlePos;
  public float[] m_ParticleSize; // single value per particle, bigger values are bigger particles
  public int[] m_ParticleIntensity; // single value per particle,0 is least intense, 3 is most intense
  
  public boolean m_HasStar;
  public float m_StarSize; // if HasStar==true, this value contains star size, bigger is bigger star
  
  /**
   * GetGalaxy returns this same instance every time, so any write to its public arrays is seen by
   * every caller.
   */
  private static SectorData m_Galaxy;
  /**
   * Indexed [type][lod]; level 0 holds 256 particles and each later level half as many, giving
   * 256, 128, 64 and 32.
   */
  private static SectorData[][] m_Nebula;
  
  
  /**
   * Each call draws fresh, unseeded random data and replaces every stored cloud, while objects
   * handed out earlier keep the old layout.
   */
  public static void Init()
  {
    m_Galaxy = CreateGalaxy();
    m_Nebula = new SectorData[3][];
    for(int i = 0; i < 3; ++i)
    {
      m_Nebula[i] =  new SectorData[NEBULA_LOD_COUNT];
      m_Nebula[i][0] = CreateNebula(i);
      
      for(int lod = 1; lod < NEBULA_LOD_COUNT; ++lod)
      {
        // Levels must be built in ascending order because level lod is made from level lod-1.
        m_Nebula[i][lod] = ProcessNebulaLevel(m_Nebula[i][lod-1]);
      }
    }
  }
  
  public static SectorData GetGalaxy()
  {
    return m_Galaxy;
  }
  
  public static SectorData GetNebula(int type, int lod)
  {
    // Out-of-range lod is clamped, so 7 gives level 3 and -1 gives level 0; type is not clamped,
    // so any value other than 0, 1 or 2 throws ArrayIndexOutOfBoundsException.
    if(lod >= NEBULA_LOD_COUNT)
      lod = NEBULA_LOD_COUNT-1;
    else if(lod < 0)
      lod = 0;
    return m_Nebula[type][lod];
  }
  
  private static SectorData CreateGalaxy()
  {
    SectorData res = new SectorData();
    
    res.m_HasStar = true;
    res.m_StarSize = GALAXY_STAR_SIZE;
    res.m_ParticlePos = new float[GALAXY_PARTICLE_COUNT*3];
    res.m_ParticleSize = new float[GALAXY_PARTICLE_COUNT];
    res.m_ParticleIntensity = new int[GALAXY_PARTICLE_COUNT];
    
    
    Random rnd = new Random();
    float angle = 0;
    // The base angle advances 2π/256 per particle, so the particles go once round the disk in
    // index order.
    float angleStep = (2*(float)Math.PI) / GALAXY_PARTICLE_COUNT;
    
    for(int i = 0; i < GALAXY_PARTICLE_COUNT; ++i, angle += angleStep)
    {
      res.m_ParticleSize[i] = GALAXY_PARTICLE_SIZE_MIN + GALAXY_PARTICLE_SIZE_MAX_MINUS_MIN*rnd.nextFloat(); 
      res.m_ParticleIntensity[i] = rnd.nextInt(4);
      // Taking the square root of a uniform value spreads particles evenly over the disk's area
      // instead of bunching them at the centre; r stays below 10.
      float r = GALAXY_MAX_RADIUS*(float)Math.sqrt(rnd.nextFloat());
      float wave = (float)Math.sin(6*angle + r);
      // rAngle stays between 0 and 1/6 radian: wave 1 gives 0.5*(1+1)/6 ≈ 0.167, wave -1 gives 0,
      // and for negative wave the sum never drops below 0. Because wave uses 6*angle plus r, the
      // offset repeats six times round the circle and shifts with radius.
      float rAngle = 0.5f*(wave + (float)Math.sqrt(Math.abs(wave))) / 6.0f;
      float rot = angle + rAngle;
      
      res.m_ParticlePos[3*i + 0] = r * (float)Math.cos(rot);
      res.m_ParticlePos[3*i + 1] = r * (float)Math.sin(rot);
      // Depth is uniform in [-0.5, 0.5) times GALAXY_THICKNESS.
      res.m_ParticlePos[3*i + 2] = GALAXY_THICKNESS*(rnd.nextFloat() - 0.5f);
    }
    
    return res;
  }
  
  private static SectorData CreateNebula(int nebulaType)
  {
    SectorData res = new SectorData();
    
    res.m_HasStar = true;
    res.m_StarSize = NEBULA_STAR_SIZE;
    res.m_ParticlePos = new float[NEBULA_PARTICLE_COUNT*3];
    res.m_ParticleSize = new float[NEBULA_PARTICLE_COUNT];
    res.m_ParticleIntensity = new int[NEBULA_PARTICLE_COUNT];
    
    Random rnd = new Random();
    if(nebulaType == 0)
    {
      // r stays below 10, so r*0.39 stays below 3.9 and the cast gives intensity 0 to 3, rising
      // toward the rim.
      final float intensityK = 3.9f / NEBULA_MAX_HALFSIZE;
      
      // spherical nebula
      int i = 0;
      while(i < NEBULA_PARTICLE_COUNT)
      {
        float longitude = rnd.nextFloat() * 6.283185f;
        // Latitude spans -π/2 to π/2 and longitude a full turn; y is the polar axis.
        float latitude = (rnd.nextFloat() - 0.5f) * 3.141592f;
        
        float sinLongitude = (float)Math.sin(longitude);
        float cosLongitude = (float)Math.cos(longitude);
        
        float sinLatitude = (float)Math.sin(latitude);
        float cosLatitude = (float)Math.cos(latitude);
        
        
        float r = NEBULA_MAX_HALFSIZE*(float)Math.sqrt(rnd.nextFloat());
        
        res.m_ParticlePos[3*i + 0] = r*cosLatitude*cosLongitude;
        res.m_ParticlePos[3*i + 1] = r*sinLatitude;
        res.m_ParticlePos[3*i + 2] = -r*cosLatitude*sinLongitude;
        
        // Sizes run from 100 up to 150.
        res.m_ParticleSize[i] = 100 + 50*rnd.nextFloat();
        res.m_ParticleIntensity[i] = (int)(r*intensityK);
        
        ++i;
      }
    }
    else if(nebulaType == 1)
    {
      // particles scattered along the line between two wing points
      float xwing0 = -10;
      float ywing0 = -2;
      float zwing0 = -7;
      
      float xwing1 = +10;
      float ywing1 = +3;
      float zwing1 = +8;
      
      int i = 0;
      float t = 0;
      float dt = 1.0f/255.0f;
      // t climbs from 0 while it stays 1 - t, so particle 0 sits at wing point 1 and, with dt =
      // 1/255, particle 255 lands at about wing point 0.
      float it = 1 - t;
      
      float particleScatter = 3.0f;
      
      while(i < NEBULA_PARTICLE_COUNT)
      {
        res.m_ParticlePos[3*i + 0] = xwing0*t + xwing1*it;
        res.m_ParticlePos[3*i + 1] = ywing0*t + ywing1*it;
        res.m_ParticlePos[3*i + 2] = zwing0*t + zwing1*it;
        
        float3 pos = new float3(res.m_ParticlePos[3*i+0], res.m_ParticlePos[3*i+1], res.m_ParticlePos[3*i+2]);
        float l = pos.Length();
        // l is distance from the origin over 10. At wing point 1 (10, 3, 8) the length is about
        // 13.15, so l ≈ 1.32, scatter ≈ 3.95 and size ≈ 116; near the midpoint (0, 0.5, 0.5) l ≈
        // 0.07 and size ≈ 53.5. Particles far from the centre come out larger and more scattered.
        l /= 10.0f;
        
        float randomScatter = particleScatter*l;
        
        res.m_ParticlePos[3*i + 0] += (rnd.nextFloat() - 0.5f)*randomScatter;
        res.m_ParticlePos[3*i + 1] += (rnd.nextFloat() - 0.5f)*randomScatter;
        res.m_ParticlePos[3*i + 2] += (rnd.nextFloat() - 0.5f)*randomScatter;
        
        res.m_ParticleSize[i] = 50 + 50*l;
        res.m_ParticleIntensity[i] = rnd.nextInt(4);
        
        ++i;
        t += dt;
        it -= dt;
      }      
    }
    else
    {
      // cloud nebula
      int i = 0;
      while(i < NEBULA_PARTICLE_COUNT)
      {
        
        // Each coordinate is uniform in [-10, 10], filling a cube.
        res.m_ParticlePos[3*i + 0] = (rnd.nextFloat()*2 - 1)*NEBULA_MAX_HALFSIZE;
        res.m_ParticlePos[3*i + 1] = (rnd.nextFloat()*2 - 1)*NEBULA_MAX_HALFSIZE;
        res.m_ParticlePos[3*i + 2] = -(rnd.nextFloat()*2 - 1)*NEBULA_MAX_HALFSIZE;
        
        float3 pos = new float3(res.m_ParticlePos[3*i+0], res.m_ParticlePos[3*i+1], res.m_ParticlePos[3*i+2]);
        float l = pos.Length() / NEBULA_MAX_HALFSIZE;
        
        res.m_ParticleSize[i] = 100;
        // l reaches √3 ≈ 1.73 at a corner, so the raw value runs from about -2.85 to 3.9. The
        // centre gives 3, distance 5 gives 1.95, which truncates to 1, and the clamp turns corner
        // values into 0.
        res.m_ParticleIntensity[i] = (int)(3.9f*(1-l));
        if(res.m_ParticleIntensity[i] < 0)
          res.m_ParticleIntensity[i] = 0;
        if(res.m_ParticleIntensity[i] > 3)
          res.m_ParticleIntensity[i] = 3;
          
        ++i;
      }
    }
    
    return res;
  }
  
  /**
   * Keeps parent particles 0, 2, 4 and so on, halving the count; an odd count drops its last
   * particle. Each kept particle grows 1.5 times while position and intensity are copied, so after
   * three levels a size-100 particle reaches 337.5.
   */
  private static SectorData ProcessNebulaLevel(SectorData nebula)
  {
    SectorData res = new SectorData();
    res.m_HasStar = nebula.m_HasStar;
    res.m_StarSize = nebula.m_StarSize;
    int particleCount = nebula.m_ParticleSize.length / 2;
    res.m_ParticlePos = new float[3 * particleCount];
    res.m_ParticleSize = new float[particleCount];
    res.m_ParticleIntensity = new int[particleCount];
    
    int parentParticleIndex = 0;
    for(int i = 0; i < particleCount; ++i, parentParticleIndex += 2)
    {
      res.m_ParticleSize[i] = 1.5f * nebula.m_ParticleSize[parentParticleIndex];
      res.m_ParticleIntensity[i] = nebula.m_ParticleIntensity[parentParticleIndex];
      res.m_ParticlePos[3*i + 0] = nebula.m_ParticlePos[3*parentParticleIndex + 0];
      res.m_ParticlePos[3*i + 1] = nebula.m_ParticlePos[3*parentParticleIndex + 1];
      res.m_ParticlePos[3*i + 2] = nebula.m_ParticlePos[3*parentParticleIndex + 2];
    }
    
    return res;
  }
}
