package object.p2pipcam.utils;

/** One queued media block: head, codec type and the bytes (head.length of them are valid). */
public class CustomBufferData {
	public CustomBufferHead head;
	public int type;
	public byte[] data;
}
