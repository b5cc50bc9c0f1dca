/*
 * Checks that BlinkTimer runs its Runnable on the main looper only between start and stop, and
 * that a second start does not double the ticking.
 */
package com.melvivan.musikpilihan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest
{
	@Test
	public void ticksOnceEachPeriodFromStartToStop()
	{
		// A one-element array, so the anonymous Runnable can change a count captured from a final
		// local.
		final int[] ticks = {0};
		BlinkTimer timer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				ticks[0]++;
			}
		});
		// A second start while running adds no second loop.
		timer.start();
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// A second loop from the repeated start would have doubled this count.
		assertEquals(2, ticks[0]);
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The count is unchanged after stop: no tick runs once the timer is stopped.
		assertEquals(2, ticks[0]);
	}
}
