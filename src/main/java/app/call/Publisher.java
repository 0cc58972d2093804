/*
 * Records one publisher's room user hash with its camera and mic flags; only the hash has a
 * getter, and toString prints all three.
 */
package app.call;

public class Publisher {
  String roomUserHash;
  boolean cameraOn;
  boolean micOn;

  public Publisher(String roomUserHash, boolean cameraOn, boolean micOn) {
    this.roomUserHash = roomUserHash;
    this.cameraOn = cameraOn;
    this.micOn = micOn;
  }

  public String getRoomUserHash() {
    return roomUserHash;
  }

  @Override
  public String toString() {
    return "Publisher{" +
        "roomUserHash='" + roomUserHash + '\'' +
        ", cameraOn=" + cameraOn +
        ", micOn=" + micOn +
        '}';
  }
}
