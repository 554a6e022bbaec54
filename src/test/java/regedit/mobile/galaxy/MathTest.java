/*
 * Checks the view and projection matrices on the outside-view camera and the truncation helpers of
 * Math2.
 */
package regedit.mobile.galaxy;

import static org.junit.Assert.*;

import org.junit.Test;

public class MathTest
{
	@Test
	public void		ProjectionKeepsPointsAheadOfTheCameraAndDropsThoseBehind()
	{
		// the camera of the outside view, looking at the galaxy centre
		float s			= (float) Math.sqrt(0.5);
		// Camera at (-15, 0, -15) looking along the unit diagonal toward the origin.
		float4x4 view		= float4x4.LookAtLH(-15, 0, -15, s, 0, s);
		// 45° field of view, aspect 176/220, near plane 0.5, far plane 100.
		float4x4 proj		= float4x4.PerspectiveFovLH((float) Math.PI / 4, 176f / 220, 0.5f, 100);

		float3 ahead		= float4x4.TransformCoord(float4x4.Transform(new float3(0, 0, 0), view), proj);
		assertEquals(0, ahead.x, 1e-5);
		assertEquals(0, ahead.y, 1e-5);
		assertTrue(ahead.z > 0 && ahead.z < 1);

		// This point lies about 21 units behind the camera, so its depth falls outside 0..1.
		float3 behind		= float4x4.TransformCoord(float4x4.Transform(new float3(-30, 0, -30), view), proj);
		assertFalse(behind.z >= 0 && behind.z <= 1);
	}

	@Test
	public void		Math2TruncatesTowardZeroAndTakesTheFraction()
	{
		// Truncation goes toward zero, giving -1 rather than -2.
		assertEquals(-1, Math2.trunc(-1.5f), 0);
		assertEquals(1, Math2.trunc(1.5f), 0);
		assertEquals(0.75f, Math2.frac(2.75f), 0);
	}
}
