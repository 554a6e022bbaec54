/*
 * Small mutable float 3-vector with static dot, cross and distance helpers; the particle and
 * matrix code use it for positions and axes.
 */
package regedit.mobile.galaxy;

class float3
{
  public float3()
  {
    
  }
  public float3(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
  static public float Dot(float3 a, float3 b) { return a.x*b.x + a.y*b.y + a.z*b.z; }
  static public float Dot(float xa, float ya, float za, float xb, float yb, float zb) { return xa*xb + ya*yb + za*zb; }
  
  public float LengthSq() { return x*x + y*y + z*z; }
  public float Length() { return (float)Math.sqrt(x*x + y*y + z*z); } 
  
  /**
   * Returns a new unit vector and leaves this one unchanged; a zero-length vector gives NaN
   * components.
   */
  public float3 Normalize() {
    float len = Length();
    return new float3(x/len, y/len, z/len);
  }
  
  static public float DistanceSq(float3 a, float3 b) {
    float dx = b.x - a.x;
    float dy = b.y - a.y;
    float dz = b.z - a.z;
    
    return dx*dx + dy*dy + dz*dz;
  }
  
  static public float DistanceSq(float xa, float ya, float za, float xb, float yb, float zb) {
    float dx = xb - xa;
    float dy = yb - ya;
    float dz = zb - za;
    
    return dx*dx + dy*dy + dz*dz;
  }
  
  static public float Distance(float3 a, float3 b) {
    float dx = b.x - a.x;
    float dy = b.y - a.y;
    float dz = b.z - a.z;
    
    return (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
  }
  
  /**
   * Cross product a × b, so swapping the arguments flips the sign; the overload below takes raw
   * components, so no float3 is needed for the inputs.
   */
  static public float3 Cross(float3 a, float3 b)
  {
    return new float3(a.y*b.z-a.z*b.y, a.z*b.x-a.x*b.z, a.x*b.y-a.y*b.x);
  }
   
  static public float3 Cross(float xa, float ya, float za, float xb, float yb, float zb)
  {
    return new float3(ya*zb-za*yb, za*xb-xa*zb, xa*yb-ya*xb);
  }
  
  /**
   * Package-private, so other classes in the package read and write them directly.
   */
  float x, y, z;
}
