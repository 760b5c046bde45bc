/*
 * Extends SoundPool to record each sample id reported by the load-complete callback. play(int)
 * starts a sample only once its id is recorded, at a volume set by the current music stream level.
 */
package com.alvania.simplepointstracker;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashSet;
import java.util.Set;

public class SoundPoolHelper extends SoundPool {
    private Context mContext;
	private Set<Integer> mLoaded;
			
	public SoundPoolHelper(int maxStreams, Context context) {
		this(maxStreams, AudioManager.STREAM_MUSIC, 0, context);
	}
	
	public SoundPoolHelper(int maxStreams, int streamType, int srcQuality, final
	Context context) {
		super(maxStreams, streamType, srcQuality);
		mContext = context;
		mLoaded = new HashSet<Integer>();
		setOnLoadCompleteListener(new OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					mLoaded.add(sampleId);
		   }
		  });
	 }
	
	public void play(int soundID) {
		AudioManager audioManager = (AudioManager)
					mContext.getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales the stream level to the 0–1 range SoundPool expects. For example, level 5 of 15
		// plays at about 0.33.
		float volume = actualVolume / maxVolume;
			   if (mLoaded.contains(soundID)) {
				   // Calls the inherited six-argument play with equal left and right volume,
				   // priority 1, no loop and normal rate.
				   this.play(soundID, volume, volume, 1, 0, 1f);
			   }
	}
}
