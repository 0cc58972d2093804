/*
 * Wraps a WebRTC media stream with an id, reading and toggling its audio and video tracks. Every
 * read goes through the two track getters, which return a fresh empty list when the stream is
 * null, so the enable loops, setVolume and toString all work on a missing stream.
 */
package app.call;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

public class StreamWrapper {
  private MediaStream stream;
  private String id;

  public StreamWrapper(MediaStream stream, String id) {
    this.stream = stream;
    this.id = id;
  }

  /**
   * A null stream yields a new empty list each time, so anything added to it is not kept.
   */
  public List<AudioTrack> getAudioTracks() {
    if (stream == null) {
      return new ArrayList<>();
    } else {
      return stream.audioTracks;
    }
  }

  public boolean isVideoEnabled() {
    for (VideoTrack videoTrack : this.getVideoTracks()) {
      if (videoTrack.enabled()) {
        return true;
      }
    }

    return false;
  }

  public boolean isAudioEnabled() {
    for (AudioTrack audioTrack : this.getAudioTracks()) {
      if (audioTrack.enabled()) {
        return true;
      }
    }

    return false;
  }

  public String getId() {
    return id;
  }

  MediaStream getStream() {
    return stream;
  }

  void setVideoEnabled(boolean enabled) {
    for (VideoTrack videoTrack : this.getVideoTracks()) {
      videoTrack.setEnabled(enabled);
    }
  }

  void setAudioEnabled(boolean enabled) {
    for (AudioTrack audioTrack : this.getAudioTracks()) {
      audioTrack.setEnabled(enabled);
    }
  }

  /**
   * Last value passed to setVolume; nothing reads it back from the tracks.
   */
  private double volume = 1.0;

  public void setVolume(double volume) {
    // Only the first audio track gets the volume; with no tracks, only the field changes.
    if (this.getAudioTracks() != null && !this.getAudioTracks().isEmpty()) {
      if (this.getAudioTracks().get(0) != null) {
        this.getAudioTracks().get(0).setVolume(volume);
      }
    }
    this.volume = volume;
  }

  public List<VideoTrack> getVideoTracks() {
    if (stream == null) {
      return new ArrayList<>();
    } else {
      return stream.videoTracks;
    }
  }

  @Override
  public String toString() {
    return "MediaStream{" +
        "name='" + id + '\'' +
        ", camera=" + isVideoEnabled() +
        ", mic=" + isAudioEnabled() +
        '}';
  }
}
