/*
 * Plain data for one alarm log entry: its text, time and camera name, plus the picture path and
 * two public fields that describe a picture download in progress.
 */
package object.p2pipcam.bean;

/** One alarm record of a camera; filepath is "not_download" until its picture is fetched. */
public class AlarmLogBean {
	private String content;
	private String createtime;
	private String camName;
	private String filepath = "not_download";
	/**
	 * These are public fields with no setters, so any holder can change them directly.
	 */
	public boolean isDownloading = false;
	public int mDownloadProgress = 0;

	public String getContent() { return content; }

	public void setContent(String content) { this.content = content; }

	public String getCreatetime() { return createtime; }

	public void setCreatetime(String createtime) { this.createtime = createtime; }

	public String getCamName() { return camName; }

	public void setCamName(String camName) { this.camName = camName; }

	public String getFilepath() { return filepath; }

	public void setFilepath(String filepath) { this.filepath = filepath; }
}
