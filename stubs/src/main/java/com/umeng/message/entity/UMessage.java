package com.umeng.message.entity;

import java.util.Map;

/**
 * Stand-in for the Umeng push SDK's message (com.umeng.message.entity.UMessage): a message with
 * a custom text goes to dealWithCustomAction, any other to launchApp.
 */
public class UMessage {
	public String custom;
	public Map<String, String> extra;
}
