/*
 * Settable message bean, Serializable for PushMessageReceiver.deliver; extra starts as an empty
 * HashMap, not null.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Xiaomi push SDK's message (com.xiaomi.mipush.sdk.MiPushMessage). */
public class MiPushMessage implements Serializable {
	private String topic;
	private String alias;
	private String title;
	private String content;
	private Map<String, String> extra = new HashMap<String, String>();

	public String getTopic() { return topic; }

	public void setTopic(String topic) { this.topic = topic; }

	public String getAlias() { return alias; }

	public void setAlias(String alias) { this.alias = alias; }

	public String getTitle() { return title; }

	public void setTitle(String title) { this.title = title; }

	public String getContent() { return content; }

	public void setContent(String content) { this.content = content; }

	public Map<String, String> getExtra() { return extra; }

	public void setExtra(Map<String, String> extra) { this.extra = extra; }

	@Override
	public String toString() {
		return "MiPushMessage{topic=" + topic + ", alias=" + alias + ", title=" + title
				+ ", content=" + content + ", extra=" + extra + "}";
	}
}
