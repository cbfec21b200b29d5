/*
 * Plays in-call tones (busy, outgoing, waiting, handover) from bundled raw audio on the voice-call
 * stream, through one MediaPlayer held by the instance. Static helpers also build a looping
 * ringtone player from the device default ringtone, or from a bundled fallback. Each play call
 * first stops and releases the current player, then creates, prepares and starts a new one, so the
 * instance holds at most one tone player.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.support.Logger2;

import java.io.IOException;

import org.belrito.client.resources.R;

public class CallTonePlayer{

    public static final int NO_TONE = -1;
    public static final int BUSY = 0;
    public static final int OUTGOING = 2;
    public static final int WAITING = 3;
    public static final int HANDOVER = 4;
    private static final String TAG = CallTonePlayer.class.getSimpleName();

    private MediaPlayer mediaPlayer = null; 
    private Context context = null;
    /**
     * Last tone passed to playTone; stopTone matches against it, and it is not reset when the tone
     * stops.
     */
    private int toneType = NO_TONE;

    public CallTonePlayer(Context context){
        this.context = context; 

    }

    public void playBusyTone() {
        playTone(BUSY, false); 
    }

    public void playOutgoingTone() {
        playTone(OUTGOING, true); 
    }

    public void playWaitingTone() {
        playTone(WAITING, true);
    }

    public void playHandoverTone() {
        playTone(HANDOVER, true);
    }

    /**
     * prepare() runs synchronously. A failure while configuring, preparing or starting is logged,
     * and mediaPlayer is left pointing at the unstarted player; the next playTone releases it.
     */
    private void playTone(int toneType, boolean looping){
        stopTone(NO_TONE);
        // stopTone releases only a player that is still playing and looping, so a finished busy
        // tone or a failed player is released here. If stopTone already released it, the field is
        // null and this step is skipped.
        if (null != mediaPlayer) {
            mediaPlayer.release();
        }
        this.toneType = toneType;
        Logger2.log(TAG, "playTone " + toneType + " " + this);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            setDataSource(toneType);
            mediaPlayer.setLooping(looping);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Logger2.logException(Logger2.getTag(this.getClass()), "",e);
        }

    }

    /**
     * Any value other than the four tone constants leaves the player without a data source.
     */
    private void setDataSource(int toneType) throws IOException {
        switch (toneType) {
        case BUSY:
            setDataSourceFromResource(mediaPlayer, R.raw.busy);
            break;
        case OUTGOING:
            setDataSourceFromResource(mediaPlayer, R.raw.outgoing);
            break;
        case WAITING:
            setDataSourceFromResource(mediaPlayer, R.raw.waiting);
            break;
        case HANDOVER:
            setDataSourceFromResource(mediaPlayer, R.raw.reconnecting);
            break;
        default:
            break;
        }
    }
    /**
     * The descriptor is closed once setDataSource has read its offset and length into the raw
     * resource. IO and runtime errors propagate to playTone, where they are logged; other
     * exceptions are only logged.
     */
    private void setDataSourceFromResource(MediaPlayer player, int resid) throws IOException {
        try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid)) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException | IOException e) { 
            throw e; 
        } catch (Exception e) {
            Logger2.logException(TAG, "Exception in setDataSourceFromResource", e);
        }
    }

    public void stopTone(int toneType){
        Logger2.log(TAG, "stopTone " + toneType + " " + this);
        // NO_TONE stops whatever is playing. A specific type is ignored unless it matches
        // toneType: for example, stopTone(WAITING) does nothing while the outgoing tone plays.
        if( !(this.toneType == toneType || NO_TONE == toneType) ){
            return; 
        }
        if(null != this.mediaPlayer){ 
            try { 
                if (mediaPlayer.isPlaying() && mediaPlayer.isLooping()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } catch (Exception e) {
                Logger2.logException(TAG, "Exception in stopTone", e);
            }
        }
    }

    /**
     * Returns a looping player whose data source is set but which is neither prepared nor started.
     * It uses the default ringtone URI, but falls back to the bundled phone tone on ARC devices or
     * when the URI is missing or cannot be set.
     */
    public static MediaPlayer getRingToneTypePhone(Context context){ 
        String ringtoneStr = getPhoneRingToneStr(context);
        MediaPlayer player = new MediaPlayer();
        PackageManager pm = context.getPackageManager();
        // On ARC (Chrome OS) devices the bundled ringtone is used instead of the system one
        if (pm.hasSystemFeature("org.chromium.arc.device_management")) {
            ringtoneStr = "";
        }
        if (!TextUtils.isEmpty(ringtoneStr))
        {
            Uri alert = Uri.parse(ringtoneStr);
            try {
                player.setDataSource(context, alert);
                player.setLooping(true);
                return player;
            }
            catch (Exception e) {
                Logger2.log(TAG, "no ringtone");
            }
        }
        try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.phone)) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setLooping(true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger2.logException(TAG, "Exception in setDataSourceFromResource", e);
        }
       return player;
    }
    
    /**
     * Tries the user's ringtone setting, then the system default ringtone URI, ignoring exceptions
     * from both; returns null if neither gives a non-empty string.
     */
    public static String getPhoneRingToneStr(Context context)
    {
        Uri defaultRingtone = null;
        try{
            defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_RINGTONE );
        }catch(Exception e){

        }
        if( null == defaultRingtone )
        {
            try{
                defaultRingtone = Settings.System.DEFAULT_RINGTONE_URI;
            }catch(Exception e){

            }
            if( null == defaultRingtone )
            {
                return null;
            }
        }
        String defaultRingtoneStr = defaultRingtone.toString();
        if( TextUtils.isEmpty( defaultRingtoneStr ))
        {
            return null;
        }
        return defaultRingtoneStr;
    }
}
