package object.p2pipcam.utils;

/** Talk-back recorder; the playback screens only declare a field of this type and never use it. */
public class CustomAudioRecorder {
}
