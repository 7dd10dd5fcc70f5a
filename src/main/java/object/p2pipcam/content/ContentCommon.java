package object.p2pipcam.content;

/** Result codes of the account server and the signed-in user. */
public class ContentCommon {
	public static int severerror = 1;
	public static int passworderror = 2;
	public static int usernamerror = 3;
	public static String currentUser = "";
}
