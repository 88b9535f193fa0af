/*
 * Carries the version, title, description and installer url read from a JSON version file. It has
 * no setters, so Gson fills the fields by their names.
 */
package cn.zentarix.printer.utils;

/**
 * 升级版本信息, 由版本文件(JSON)读取
 */
public class Version {
	private String version;
	private String title;
	private String desc;
	private String url;

	public String getVersion() {
		return version;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getUrl() {
		return url;
	}
}
