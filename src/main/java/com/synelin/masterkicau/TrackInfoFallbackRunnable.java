package com.synelin.masterkicau;

/**
 * Shows dialog 2 with only the item's title and description; every other track info field is
 * emptied. The screen's tag callback does exactly that for a null TrackInfo.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final TrackInfoCallback callback;
	
	TrackInfoFallbackRunnable(TrackInfoCallback tagCallback)
	{
		callback = tagCallback;
	}
	
	@Override
	public void run()
	{
		callback.onTrackInfo(null);
	}
}
