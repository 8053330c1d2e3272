/*
 * Reads the music-stream volume from AudioManager at each onVolumeChanged call and sends it to one
 * Unity target as a decimal string; setVolumeChangedListener must run first or the value is only
 * logged.
 */
package com.welritor.vr.androidmanager;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sends the music-stream volume to Unity whenever AndroidInterface sees the volume or a headset
 * change.
 */
public class VolumeUtils {
    private static final String TAG = "VolumeUtils";

    private AudioManager mAudioManager;
    private UnityListener mUnityListener;

    public VolumeUtils(Context context){
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setVolumeChangedListener(String objName, String funName){
        mUnityListener = new UnityListener(objName, funName);
    }

    public void onVolumeChanged(){
        // Only STREAM_MUSIC is read: with music at 7 and ring at 2, Unity gets "7".
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        L.d(TAG, "onVolumeChanged " + volume);
        if(mUnityListener != null){
            mUnityListener.sendMsgToUnity(String.valueOf(volume));
        }
    }
}
