package object.p2pipcam.utils;

/** Head of one queued media block: its start code and the number of valid bytes. */
public class CustomBufferHead {
	public int startcode;
	public int length;
}
