package object.p2pipcam.utils;

/** Checks the account name typed on the password-reset screen: an e-mail address or a phone number. */
public class PhoneFormatCheckUtils {

	public static boolean checkEmail(String email) {
		return email.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	}

	/** A mainland China mobile number: 11 digits starting with 1. */
	public static boolean isPhoneLegal(String phone) {
		return phone.matches("^1[3-9]\\d{9}$");
	}
}
