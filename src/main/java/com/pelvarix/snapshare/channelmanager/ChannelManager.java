package com.pelvarix.snapshare.channelmanager;

// Channel starts with 1. Channel 0 is the broadcast channel.
// So the MIN_CHANNEL_NUMBER is set to 1 here.
public class ChannelManager
{
	
	static final int BROADCAST_CHANNEL_NUMBER = 0;
	static final int MIN_CHANNEL_NUMBER = 1;
	static final int MAX_CHANNEL_NUMBER = 99; 
	
	static int mChannelID = 0;
	
	/**
	 * Values other than 0 or 1..99 are ignored without notice, and the previous channel stays in
	 * effect.
	 */
	public static void SetChannelID(int chn) 
	{ 
		if ( (chn >= MIN_CHANNEL_NUMBER && chn <= MAX_CHANNEL_NUMBER) || (chn == BROADCAST_CHANNEL_NUMBER) )
		{
			mChannelID = chn; 
		}
	}
	
	public static int GetChannelID() 
	{ 
		return mChannelID; 
	}

	/**
	 * Broadcast channel 0 always matches; before any channel is set, only 0 matches.
	 */
	public static boolean isChannelIDValid(int channelID)
	{
		if (channelID == ChannelManager.BROADCAST_CHANNEL_NUMBER
				|| channelID == ChannelManager.mChannelID)
			return true;
		else
			return false;
	}
}
