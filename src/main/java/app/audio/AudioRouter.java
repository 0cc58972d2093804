/*
 * Keeps voice output routed to Bluetooth SCO, a wired or USB headset, or the speakerphone while
 * playback runs. attach stores the Activity and AudioManager and measures the voice volume floor.
 * start saves the audio mode and volume control stream, switches to communication mode, requests
 * audio focus and launches a routing thread. That thread plays a silent AudioTrack on the voice
 * call stream and calls updateRoute every 500 ms, which sets speaker and SCO state from the
 * connected outputs. stop only clears the playing flag and abandons focus; the routing thread then
 * leaves its loop and restores everything start changed.
 */
package app.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;

/**
 * Watches the connected output devices and routes voice audio to Bluetooth SCO,
 * a wired headset or the speakerphone.
 */
class AudioRouter implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Eager singleton. attach must run before start, isVolumeLow aside, because activity and
     * audioManager stay null until then.
     */
    private static final AudioRouter INSTANCE = new AudioRouter();

    /**
     * Minimum volume of the voice call stream; never 0.
     */
    private int minVoiceVolume = 1;

    /**
     * Both stay null until attach; start, stop and the routing code use them without a null check.
     */
    private Activity activity;
    private AudioManager audioManager;

    /**
     * start sets this and stop clears it. The routing thread loops while it is true and runs its
     * restore steps once it turns false. Volatile, so a stop on another thread is seen.
     */
    private volatile boolean playing = false;

    /**
     * Last checked state of the Bluetooth output.
     */
    private boolean bluetoothA2dpOn = false;

    /**
     * Last checked state of the wired or USB output.
     */
    private boolean wiredHeadsetOn = false;

    /**
     * Whether Bluetooth SCO has been started.
     */
    private boolean bluetoothScoStarted = false;

    public static AudioRouter getInstance() {
        return INSTANCE;
    }

    /**
     * Empty buffer written to the AudioTrack.
     */
    private short[] buffer;

    /**
     * Set once the routing thread has checked the devices at least once.
     */
    private boolean initialized = false;

    /**
     * Track used to keep the output device routed.
     */
    private AudioTrack audioTrack = null;

    /**
     * The last routing thread; start waits for it to finish its restore steps.
     */
    private Thread routingThread = null;


    /**
     * Result of AudioTrack.getMinBufferSize for 44100 Hz mono 16-bit, set by start; used both as
     * the length of buffer and as the count passed to each write.
     */
    private int bufferSize = 0;

    /**
     * Value of AudioManager.getMode() saved before start, restored on stop.
     */
    private int savedMode = -1;

    /**
     * Value of Activity#getVolumeControlStream() saved before start, restored on stop.
     */
    private int savedVolumeStream = AudioManager.STREAM_VOICE_CALL;

    private int lastState = -9;
    /**
     * Built fresh by each requestAudioFocus on API 26 and later, and passed back to
     * abandonAudioFocusRequest by abandonAudioFocus.
     */
    private AudioFocusRequest focusRequest = null;
    /**
     * Set when a request is granted and cleared by abandonAudioFocus; a denied request leaves it
     * unchanged.
     */
    private boolean focusGranted = false;

    /**
     * Private, so the instance from getInstance is the only one.
     */
    private AudioRouter() {
    }

    /////////////////////////////////////////////////////////
    // Bluetooth SCO
    ////////////////////////////////////////////////////////
    private void startBluetoothSco() {
        // Repeated route checks while Bluetooth stays connected return here, so one delayed start
        // thread is spawned per SCO session.
        if (bluetoothScoStarted) return;
        // The flag is set before the delayed start, so route checks in the next second spawn no
        // further threads. A stop in that second clears the flag, and the pending start then
        // does nothing.
        bluetoothScoStarted = true;
        // Puts the manager back in communication mode, if it is in another mode, before SCO is
        // requested.
        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            AppLog.logDebug("AudioManager.MODE_IN_COMMUNICATION");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        // The one-second delay runs on its own thread, so the routing loop keeps polling
        // meanwhile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sleep(1000);
                if (!bluetoothScoStarted) return;
                try {
                    AppLog.logDebug("startBluetoothSco");
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                } catch (Throwable t) {
                    AppLog.logWarning("startBluetoothSco failed.", t);
                }
            }
        }).start();
    }

    private void stopBluetoothSco() {
        // Returns at once when SCO was not started, so updateRoute and the routing thread's
        // shutdown can call it unconditionally.
        if (!bluetoothScoStarted) return;
        bluetoothScoStarted = false;
        try {
            AppLog.logDebug("stopBluetoothSco");
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        } catch (Throwable t) {
            AppLog.logWarning("stopBluetoothSco failed.", t);
        }
    }

    private void abandonAudioFocus() {
        // Uses the listener-based API below API 26, matching the branch requestAudioFocus took.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(this);
        } else {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        focusGranted = false;
    }

////////////////////////////////////////////////////////////////////////////////////////
// AudioManager.OnAudioFocusChangeListener
////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only logs the change; losing focus neither stops nor reroutes playback.
        AppLog.logDebug("onAudioFocusChange:" + focusChange);
    }

////////////////////////////////////////////////////////////////////////////////////////
// AudioManager.OnAudioFocusChangeListener
////////////////////////////////////////////////////////////////////////////////////////

    void stop() {
        // Does nothing unless start ran. Nothing is waited on here: the routing thread notices the
        // cleared flag after its current sleep, up to 500 ms later, and only then restores mode,
        // stream, SCO and speaker.
        if (!playing) return;
        playing = false;
        AppLog.logDebug("stop");
        abandonAudioFocus();
        // Cleared so the first route check after the next start applies a route even if the
        // devices are unchanged.
        initialized = false;
    }

    /**
     * Whether the voice call volume is at or below its minimum.
     */
    boolean isVolumeLow() {
        // Before attach there is no manager, and the volume is reported as low.
        if (audioManager == null) return true;
        // For example, with minVoiceVolume 1 a volume of 1 returns true and a volume of 2 returns
        // false.
        return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) <= minVoiceVolume;
    }

    /**
     * Must run before start. Below API 28, updateMinVoiceVolume may briefly set the voice call
     * volume to 0 here.
     */
    void attach(Activity activity) {
        this.activity = activity;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        updateMinVoiceVolume();
    }

    void start() {
        // A second start while playing is ignored.
        if (playing) return;
        // A thread left by a stop within the last 500 ms restores the mode before it is saved
        // again here.
        try {
            // An interrupt during the wait is swallowed, and start continues without the old
            // thread having finished.
            if (routingThread != null) routingThread.join();
        } catch (InterruptedException ignored) {
        }
        playing = true;
        AppLog.logDebug("start");

        // Saved before being overwritten so the routing thread can restore them once stop is
        // called.
        savedMode = audioManager.getMode();
        savedVolumeStream = activity.getVolumeControlStream();
        AppLog.logDebug("AudioManager.MODE_IN_COMMUNICATION");
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // The result is not checked; start goes on whether or not focus was granted.
        requestAudioFocus();

        // Sized for 44100 Hz mono 16-bit output, the same format the routing thread's AudioTrack
        // uses.
        bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // On error, playing stays true and no routing thread runs, so later start calls return
        // early until stop is called.
        if (bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize == AudioRecord.ERROR) {
            AppLog.logError("AudioTrack\u30a8\u30e9\u30fc");
            return;
        }

        buffer = new short[bufferSize];
        routingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Created on the routing thread and released by it after the loop, so each track
                // lives for one playing session.
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                audioTrack.play();

                // Re-check the output devices every 500 ms while playing.
                while (playing) {
                    updateRoute();
                    initialized = true;
                    sleep(500);
                }
                // Runs once playing turns false: release the track, drop SCO and the speaker, then
                // restore the saved mode and volume control stream.
                audioTrack.release();
                stopBluetoothSco();
                speakerphoneOff();
                audioManager.setMode(savedMode);
                activity.setVolumeControlStream(savedVolumeStream);
            }
        });
        routingThread.start();
        // Gives the routing thread 100 ms to get going before start returns; its first route check
        // is not otherwise awaited.
        sleep(100);
        AppLog.logDebug("start end");
    }

    private void speakerphoneOff() {
        AppLog.logDebug("isSpeakerphoneOn:false");
        audioManager.setSpeakerphoneOn(false);
    }

    private void speakerphoneOn() {
        AppLog.logDebug("isSpeakerphoneOn:true");
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Returns the name of the device's type.
     */
    private String deviceTypeName(AudioDeviceInfo d) {
        // Used by updateRoute to build the device list written to the log; types not listed return
        // an empty string.
        switch (d.getType()) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "TYPE_BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "TYPE_BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "TYPE_WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "TYPE_WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "TYPE_BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "TYPE_BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_UNKNOWN:
                return "TYPE_UNKNOWN";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "TYPE_LINE_ANALOG";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "TYPE_LINE_DIGITAL";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "TYPE_BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_FM_TUNER:
                return "TYPE_FM_TUNER";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "TYPE_TV_TUNER";
            case AudioDeviceInfo.TYPE_HDMI:
                return "TYPE_HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "TYPE_HDMI_ARC";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "TYPE_USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "TYPE_USB_ACCESSORY";
            case AudioDeviceInfo.TYPE_DOCK:
                return "TYPE_DOCK";
            case AudioDeviceInfo.TYPE_FM:
                return "TYPE_FM";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "TYPE_TELEPHONY";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "TYPE_AUX_LINE";
            case AudioDeviceInfo.TYPE_IP:
                return "TYPE_IP";
            case AudioDeviceInfo.TYPE_BUS:
                return "TYPE_BUS";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "TYPE_USB_HEADSET";
        }
        return "";
    }

    private void updateMinVoiceVolume() {
        // API 28 and later report the floor directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            minVoiceVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL);
            AppLog.logDebug("getMinVoiceVolume: minVolume:" + minVoiceVolume);
        } else {
            minVoiceVolume = 1;
            // With fixed volume the stream cannot be probed, so the default of 1 stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed()) {
                AppLog.logDebug("getMinVoiceVolume: isVolumeFixed.");
            } else {
                // Briefly set the volume to 0 to read the lowest value, then restore it.
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                AppLog.logDebug("getMinVoiceVolume: currentVolume:" + currentVolume);
                // Flags 0 make the change without showing the volume UI or playing a sound.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
                minVoiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                AppLog.logDebug("getMinVoiceVolume: minVolume:" + minVoiceVolume);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
            }
            // A probe reading of 0 is raised to 1.
            if (minVoiceVolume == 0) minVoiceVolume = 1;
        }
    }

    /**
     * Polled every 500 ms by the routing thread. It reads the outputs and keeps the silent track
     * fed while an external device is present. It changes routing only on the first call of a
     * session or when a device state flips.
     */
    private void updateRoute() {
        boolean previousBluetoothA2dpOn = bluetoothA2dpOn;
        boolean previousWiredHeadsetOn = wiredHeadsetOn;
        StringBuilder deviceType = new StringBuilder();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            wiredHeadsetOn = audioManager.isWiredHeadsetOn();
            bluetoothA2dpOn = audioManager.isBluetoothA2dpOn();
        } else {
            // From API 23 the output list is scanned: wired, headphone and USB types set
            // wiredHeadsetOn, and a Bluetooth SCO device sets bluetoothA2dpOn; A2DP-type devices
            // are not counted here.
            AudioDeviceInfo[] audioDeviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            boolean wh = false;
            boolean ba = false;
            for (int i = 0; i < audioDeviceInfos.length; i++) {
                AudioDeviceInfo d = audioDeviceInfos[i];
                switch (d.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        wh = true;
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        ba = true;
                        break;
                }
                deviceType.append(deviceTypeName(d));
                deviceType.append(" ");
            }
            wiredHeadsetOn = wh;
            bluetoothA2dpOn = ba;
        }

        if (bluetoothA2dpOn || wiredHeadsetOn) {
            // Write the empty buffer while an external device is connected.
            audioTrack.write(buffer, 0, bufferSize);
        }

        // Example: a headset already seen on the previous poll, with no Bluetooth change, returns
        // here; unplugging it flips wiredHeadsetOn and falls through to reapply the route.
        if (initialized
                && bluetoothA2dpOn == previousBluetoothA2dpOn
                && wiredHeadsetOn == previousWiredHeadsetOn
        ) return;

        logRouteState(deviceType);
        // The voice volume floor is re-measured on each route change.
        updateMinVoiceVolume();

        // With both present the wired device wins and SCO is stopped; Bluetooth alone starts SCO;
        // wired alone just turns the speaker off; with neither, the speakerphone takes the voice
        // output.
        if (bluetoothA2dpOn && wiredHeadsetOn) {
            speakerphoneOff();
            stopBluetoothSco();
            return;
        }
        if (bluetoothA2dpOn) {
            speakerphoneOff();
            startBluetoothSco();
            return;
        }
        if (wiredHeadsetOn) {
            speakerphoneOff();
            stopBluetoothSco();
            return;
        }
        speakerphoneOn();
        stopBluetoothSco();
    }

    /**
     * Below API 23 there is no device list, so the manager's own flags are logged instead.
     */
    private void logRouteState(StringBuilder deviceType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppLog.logDebug(
                    "isWiredHeadsetOn:" + audioManager.isWiredHeadsetOn()
                            + " isBluetoothA2dpOn:" + audioManager.isBluetoothA2dpOn()
                            + " isBluetoothScoOn:" + audioManager.isBluetoothScoOn()
                            + " isBluetoothScoAvailableOffCall:" + audioManager.isBluetoothScoAvailableOffCall()
            );
        } else {
            AppLog.logDebug("deviceType: " + deviceType);
        }
    }

    /**
     * Returns whether focus was granted; a denial returns false without clearing focusGranted.
     */
    private boolean requestAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focusGranted = true;
            } else {
                return false;
            }
        } else {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setOnAudioFocusChangeListener(this, new Handler())
                    .build();
            if (audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focusGranted = true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * An interrupt ends the sleep early and is swallowed, so the routing loop and the SCO delay
     * simply continue.
     */
    private void sleep(long milli) {
        try {
            Thread.sleep(milli);
        } catch (InterruptedException ignored) {
        }
    }
}
