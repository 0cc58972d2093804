/*
 * Drives the plugin's audio calls through the Flutter channel, using Robolectric's shadow audio
 * services. The outputs helper replaces the list of output devices the system reports. The tests
 * then wait for AudioRouter to turn the speakerphone or Bluetooth SCO on or off to match that
 * list. The sound tests register a media file with ShadowMediaPlayer, set the voice call stream's
 * volume through voiceVolume, and read the volume the plugin gave its player. A voice call volume
 * of 0 mutes the player and any attached view's stream, and a later broadcast at a non-zero volume
 * brings their volumes back.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;

import app.call.StreamWrapper;

import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio controller's routing, the sound player and the volume broadcast. */
public class PluginAudioTest extends FlutterHost {
    /**
     * Registered with ShadowMediaPlayer before each play, so the path needs no real file behind
     * it.
     */
    private static final String SOUND = "/sdcard/ring.mp3";

    private AudioManager audioManager() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each call replaces the whole device list, so a type left out counts as unplugged and the
     * router sees only the latest set.
     */
    private void outputs(int... types) {
        List<AudioDeviceInfo> devices = new ArrayList<>();
        for (int type : types) {
            devices.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        }
        shadowOf(audioManager()).setOutputDevices(devices);
    }

    /**
     * Read from the plugin each time, because stopSound clears the field and every playSound puts
     * a new player there.
     */
    private MediaPlayer player() {
        return (MediaPlayer) field(plugin, "player");
    }

    /**
     * Flag 0 sets the level without showing any volume UI.
     */
    private void voiceVolume(int volume) {
        audioManager().setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
    }

    @Test
    public void theAudioControllerRoutesToSpeakerWiredHeadsetOrBluetoothAndRestoresTheMode() {
        AudioManager audio = audioManager();
        outputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        // The mode switches to communication at once, but the route follows asynchronously, so the
        // speaker is awaited.
        assertEquals(true, call("startAudioController"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        await(audio::isSpeakerphoneOn);
        // The routing track plays on the voice call stream.
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, ((AudioTrack) field(
                AudioRouter.getInstance(), "audioTrack")).getAudioAttributes().getUsage());

        // A wired headset turns the speaker off without turning SCO on.
        outputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        await(() -> !audio.isSpeakerphoneOn());
        // Bluetooth SCO takes the route from the speaker.
        outputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        await(audio::isBluetoothScoOn);
        assertFalse(audio.isSpeakerphoneOn());
        // With both, the wired headset wins.
        outputs(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_USB_HEADSET);
        await(() -> !audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
        outputs(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        await(audio::isSpeakerphoneOn);

        assertEquals(true, call("stopAudioController"));
        // Stopping restores the normal mode and also turns the speaker off.
        await(() -> audio.getMode() == AudioManager.MODE_NORMAL);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void aQuickStopAndStartRestoreTheModeAndAStopCancelsTheComingSco() {
        AudioManager audio = audioManager();
        outputs(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        call("startAudioController");
        // The flag shows SCO was asked for, before its delayed start has happened.
        await(() -> (boolean) field(AudioRouter.getInstance(), "bluetoothScoStarted"));
        // Stopped before SCO comes up a second later, and started again at once.
        call("stopAudioController");
        call("startAudioController");
        call("stopAudioController");
        await(() -> audio.getMode() == AudioManager.MODE_NORMAL);
        // Sleeps past the second after which a pending SCO start would fire, so the checks below
        // show the stop cancelled it.
        sleep(1200);
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void playSoundPlaysAtTheSetVolumeMutedWhileTheVoiceVolumeIsLow() {
        // A 1000 ms duration with no preparation delay, so the player is ready and plays at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A non-zero voice call volume leaves the sound audible.
        voiceVolume(4);
        // The true argument makes the sound loop.
        assertEquals(true, call("playSound", SOUND, true));
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // The volume Dart sends is scaled by 0.05.
        assertEquals(0.05f, shadowOf(player).getLeftVolume(), 1e-6);
        // 0.5 × 0.05 gives the 0.025 checked next.
        assertEquals(true, call("setVolume", 0.5));
        assertEquals(0.025f, shadowOf(player).getLeftVolume(), 1e-6);

        // At voice call volume 0, a volume Dart sets is applied as 0.
        voiceVolume(0);
        assertEquals(true, call("setVolume", 0.8));
        assertEquals(0f, shadowOf(player).getRightVolume(), 0);
        call("stopSound");
        assertNull(player());
        // stopSound releases the old player, which then stays in the END state, as well as
        // clearing the field.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Started while low, a sound starts muted.
        call("playSound", SOUND, false);
        assertEquals(0f, shadowOf(player()).getLeftVolume(), 0);
        // A new sound replaces the one playing, and a detach ends the last.
        MediaPlayer first = player();
        call("playSound", SOUND, false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = player();
        plugin.onDetachedFromActivity();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void theVolumeBroadcastMutesThePlayerAndTheViewsAndRestoresThem() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        voiceVolume(4);
        StreamWrapper local = startVideo();
        // The view's id 3 becomes the suffix of its channel name.
        PlatformView view = factories.get("plugins.its.webrtc/mspview").create(activity, 3, null);
        answers("plugins.its.webrtc/mspview_3", "attach", "local", false);
        // The view's own volume, 0.7, is what the local stream gets back once it is unmuted.
        answers("plugins.its.webrtc/mspview_3", "setVolume", 0.7);
        call("playSound", SOUND, true);
        call("setVolume", 0.4);

        voiceVolume(0);
        // The broadcast makes the plugin read the voice call volume again; idling the main looper
        // delivers it.
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, shadowOf(player()).getLeftVolume(), 0);
        assertEquals(0.0, volume(local), 0);

        voiceVolume(3);
        // A headset plug broadcast also triggers the check: at volume 3 the player gets 0.4 × 0.05
        // = 0.02 and the stream gets its view's 0.7 again.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.02f, shadowOf(player()).getLeftVolume(), 1e-6);
        assertEquals(0.7, volume(local), 0);

        // Once the view is disposed, broadcasts leave its stream alone.
        view.dispose();
        voiceVolume(0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        // The stream keeps 0.7 even though the voice call volume is 0 again.
        assertEquals(0.7, volume(local), 0);
        call("stopSound");
    }
}
