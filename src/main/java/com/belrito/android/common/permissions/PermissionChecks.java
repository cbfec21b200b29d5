package com.belrito.android.common.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.controller.CallController;

/**
 * permission helper static class to perform all of the required permission  and Calling support check
 */
public final class PermissionChecks {

    /**
     * checks audio permissions ( record audio permission )
     */
    public static boolean hasAudioPermission() {

        // The context comes from the CallController singleton, so every check here needs that
        // controller to already hold a context.
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * checks video permission ( camera and record audio permission )
     */
    public static boolean hasVideoPermission() {

        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * checks phone permissions ( call phone and read phone state permission )
     */
    public static boolean hasPhonePermissions() {

        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * checks contacts permission ( read contacts and get accounts permission )
     */
    public static boolean hasContactsPermissions() {

        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * check camera and storage permissions ( camera and write storage permission )
     */
    public static boolean hasCameraStoragePermissions() {
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * checks that the phone ringtone can be loaded when audio is enabled and storage permission is missing
     */
    public static boolean canPlayRingtone() {

        // The ringtone is probed only when audio is enabled and write storage is not granted;
        // otherwise this returns true without touching a media player.
        if (CallController.getInstance().isAudioEnabled() && ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            String ringStr = CallTonePlayer.getPhoneRingToneStr(CallController.getInstance().getContext());
            MediaPlayer mp = null;
            // Any failure to parse the ringtone string or set it as a data source means it cannot
            // be opened without the storage permission, so the result is false.
            try {
                Uri ringToneUri = Uri.parse(ringStr);
                mp = new MediaPlayer();
                mp.setDataSource(CallController.getInstance().getContext(), ringToneUri);
            } catch (Exception e) {
                return false;
            } finally {
                // The player is released on every path, including the early return from the catch
                // block.
                if (mp != null) mp.release();
            }
        }
        return true;
    }

    /**
     *  checks if all the call related permissions has been provided
     */
    public static boolean hasAllCallPermissions() {
        // Audio and video checks apply only when that media is enabled. canPlayRingtone is
        // evaluated whether or not video is enabled, and itself probes only when audio is enabled.
        return hasContactsPermissions() && hasPhonePermissions() && (!CallController.getInstance().isAudioEnabled() || hasAudioPermission()) && (!CallController.getInstance().isVideoEnabled() || hasVideoPermission()) && canPlayRingtone();
    }
}
