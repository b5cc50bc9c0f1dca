package com.melvivan.musikpilihan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every TICK ms from start() to stop(). Starting it again while it
 * runs, or stopping it when it does not, changes nothing.
 */
public class BlinkTimer
{
	private static final long TICK = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			handler.postDelayed(this, TICK);
			task.run();
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(tick, TICK);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
