package com.melvivan.musikpilihan;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups a screen starts behind its progress dialog and keeps to cancel
 * with cancel(true). Each does its work off the main thread and reports once on it; a cancelled
 * task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result>
	extends AsyncTask<Params, Void, Result>
{
}
