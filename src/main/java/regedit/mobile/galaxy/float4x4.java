/*
 * 4×4 float matrix in row-vector form: a point is multiplied as v·M, so the translation sits in
 * the fourth row (_41, _42, _43). The static builders make a left-handed view matrix and a
 * perspective matrix. The Transform methods apply any matrix to a float3 as a point, as a
 * direction, or with a perspective divide.
 */
package regedit.mobile.galaxy;

class float4x4
{
  public float4x4()
  {
    
  }
  
  public float4x4(float _11,float _12,float _13,float _14,
                    float _21,float _22,float _23,float _24,
                      float _31,float _32,float _33,float _34,
                        float _41,float _42,float _43,float _44)
  {
    this._11 = _11; this._12 = _12; this._13 = _13; this._14 = _14; 
    this._21 = _21; this._22 = _22; this._23 = _23; this._24 = _24; 
    this._31 = _31; this._32 = _32; this._33 = _33; this._34 = _34; 
    this._41 = _41; this._42 = _42; this._43 = _43; this._44 = _44; 
  }
  
  
  /**
   * Treats v as a point with w = 1 and discards the resulting w.
   */
  public static float3 Transform(float3 v, float4x4 m)
  {
    return new float3(v.x*m._11 + v.y*m._21 + v.z*m._31 + m._41, 
      v.x*m._12 + v.y*m._22 + v.z*m._32 + m._42, 
        v.x*m._13 + v.y*m._23 + v.z*m._33 + m._43);
  }
  
  /**
   * Skips the fourth row, so translation has no effect on the result.
   */
  public static float3 TransformNormal(float3 v, float4x4 m)
  {
    return new float3(v.x*m._11 + v.y*m._21 + v.z*m._31, 
      v.x*m._12 + v.y*m._22 + v.z*m._32, 
        v.x*m._13 + v.y*m._23 + v.z*m._33);
  }
  
  public static float3 TransformCoord(float3 v, float4x4 m)
  {
    float w = v.x*m._14 + v.y*m._24 + v.z*m._34 + m._44;
    // Dividing by w gives the projected point; a w of 0 yields infinite or NaN components.
    w = 1.0f / w;
    return new float3((v.x*m._11 + v.y*m._21 + v.z*m._31 + m._41)*w, (v.x*m._12 + v.y*m._22 + v.z*m._32 + m._42)*w, 
        (v.x*m._13 + v.y*m._23 + v.z*m._33 + m._43) * w);
  }
  
  // the "at" arguments are used directly as the z axis
  public static float4x4 LookAtLH(float eye_x, float eye_y, float eye_z, float at_x, float at_y, float at_z)
  {
    float3 zaxis = new float3(at_x, at_y, at_z);
    // xaxis is world up (0, 1, 0) crossed with at and normalized, and yaxis is at crossed with
    // xaxis. The fourth row holds minus each axis dotted with the eye, which moves the eye to the
    // origin.
    float3 xaxis = float3.Cross(0.0f, 1.0f, 0.0f, at_x, at_y, at_z).Normalize();
    float3 yaxis = float3.Cross(at_x, at_y, at_z, xaxis.x, xaxis.y, xaxis.z);
    float4x4 m = new float4x4(xaxis.x, yaxis.x, zaxis.x, 0,
                  xaxis.y, yaxis.y, zaxis.y, 0,
                  xaxis.z, yaxis.z, zaxis.z, 0,
                  -float3.Dot(xaxis.x, xaxis.y, xaxis.z, eye_x, eye_y, eye_z),
                  -float3.Dot(yaxis.x, yaxis.y, yaxis.z, eye_x, eye_y, eye_z),
                  -float3.Dot(at_x, at_y, at_z, eye_x, eye_y, eye_z),
                  1);

    return m;
  }
  
  public static float4x4 PerspectiveFovLH(float fovy, float aspect, float zn, float zf)
  {
    // 1 / tan(x) = cot(x)
    float yScale = 1.0f / (float)Math.tan(0.5f * fovy);
    // For fovy = π/2, tan(π/4) = 1 gives yScale 1; with aspect 1.5, xScale is 1.5.
    float xScale = yScale * aspect;

    // The 1 in _34 copies view z into w. With zn = 1 and zf = 101 the depth terms are 1.01 and
    // -1.01, so view z 1 maps to 0. View z 101 maps to 101, which TransformCoord divides by w =
    // 101 to give 1.
    float4x4 m = new float4x4(yScale, 0, 0,                     0,
                  0,      xScale, 0,                     0,
                  0,      0 , zf/(zf-zn),        1,
                  0,      0 , -zn*zf/(zf-zn),      0);

    return m;
  }
  
  float _11, _12, _13, _14;
  float _21, _22, _23, _24;
  float _31, _32, _33, _34;
  float _41, _42, _43, _44;
}
