package com.realtek.simpleconfig;

/**
 * Stand-in for FileOps of Realtek's SimpleConfig Wi-Fi set-up library, which no registry here
 * serves: the app only sets the folder the library keeps its files in.
 */
public class FileOps {
	public static String SDPATH = "";
}
