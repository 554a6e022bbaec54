/*
 * Float helpers: trunc rounds toward zero, frac keeps the sign (frac(-1.25) is -0.25), and
 * IntToStr2 left-pads with zeros, so (16, 3) gives "016".
 */
package regedit.mobile.galaxy;

class Math2
{
	public static float trunc(float v)
	{
	    if ( v < 0 ) return (float) Math.ceil(v);
	    else return (float) Math.floor(v);
	}
	public static float frac(float v)
	{
		return v - trunc(v);
	}
	
	public static String IntToStr2(int i, int length)
	{
		StringBuffer sb	= new StringBuffer(length);
		sb.append(Integer.toString(i));

        	while( sb.length() < length )
        	    sb.insert(0, '0');

		return sb.toString();
	}
}
