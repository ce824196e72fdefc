/*
 * Parses a colon-separated media URL into device fields and writes it back in two forms. Input is
 * split on spaces: a second token holding a colon supplies the reg MTS host and port, otherwise
 * the whole string is split on colons again. Parts fill type, IP, port, uid, password, channel,
 * stream and remark in order, and more than eight parts means an MTS host and port come first.
 * Missing parts give "" or 0, and unparsable numbers give 0. Tokens after the second are ignored.
 */
package com.quatano.utils;

public class VideoInfo {
	private int channel;
	private String deviceIp;
	private int devicePort;
	private String devicePwd;
	private String deviceType;
	private String deviceUid;
	private int streamz;
	private String mtsIp;
	private int mtsPort;
	private String remark;
	private String regMtsIp;
	private int regMtsPort;
	
	public VideoInfo(String videoUrl){
		parse(videoUrl);
	}
	
	private void parse(String videoUrl) {
		// An empty input leaves every field at its default: null strings and 0.
		if (StringUtils.isEmpty(videoUrl))
			return;
		String[] ss = videoUrl.split(" ");
		String[] items = ss.length > 0 ? ss[0].split(":") : null;
		if (ss.length > 1) {
			if (ss[1].indexOf(":") >= 0) {
				String[] ss2 = ss[1].split(":");
				regMtsIp = ss2.length > 0 ? ss2[0] : null;
				regMtsPort = ss2.length > 1 ? parseIntOrZero(ss2[1]) : 0;
			} else {
				// This keeps a space inside the remark. For example, "t:d:80:u:p:1:0:my note" has
				// second token "note" without a colon, so the full split yields remark "my note".
				items = videoUrl.split(":");
			}
		}
		int offset = 0;
		// 字段多于8个时, 开头是 mts 的地址和端口
		if (items.length > 8) {
			mtsIp = items.length > 0 ? items[0] : null;
			mtsPort = items.length > 1 ? parseIntOrZero(items[1]) : 0;
			offset = 2;
		}
		
		deviceType = items.length > offset ? items[offset] : "";
		offset++;
		deviceIp = items.length > offset ? items[offset] : "";
		offset++;
		devicePort = items.length > offset ? parseIntOrZero(items[offset]) : 0;
		offset++;
		deviceUid = items.length > offset ? items[offset] : "";
		offset++;
		devicePwd = items.length > offset ? items[offset] : "";
		offset++;
		channel = items.length > offset ? parseIntOrZero(items[offset]) : 0;
		offset++;
		streamz = items.length > offset ? parseIntOrZero(items[offset]) : 0;
		offset++;
		remark = items.length > offset ? items[offset] : "";
	}
	
	/**
	 * Catches any exception, including one from null input, and returns 0.
	 */
	private int parseIntOrZero(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
		}
		return 0;
	}

	public int getChannel() {
		return channel;
	}
	public String getDeviceIp() {
		return deviceIp;
	}
	public int getDevicePort() {
		return devicePort;
	}
	public String getDevicePwd() {
		return devicePwd;
	}
	
	public String getDeviceType() {
		return deviceType;
	}
	
	public String getDeviceUid() {
		return deviceUid;
	}
	
	public String getMtsIp() {
		return mtsIp;
	}
	
	public int getMtsPort() {
		return mtsPort;
	}
	
	public String getRegMtsIp() {
		return regMtsIp;
	}
	
	public int getRegMtsPort() {
		return regMtsPort;
	}
	
	public String getRemark() {
		return remark;
	}

	public int getStreamz() {
		return streamz;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}
	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}
	public void setDevicePort(int devicePort) {
		this.devicePort = devicePort;
	}
	public void setDevicePwd(String devicePwd) {
		this.devicePwd = devicePwd;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setDeviceUid(String deviceUid) {
		this.deviceUid = deviceUid;
	}

	public void setMtsIp(String mtsIp) {
		this.mtsIp = mtsIp;
	}

	public void setMtsPort(int mtsPort) {
		this.mtsPort = mtsPort;
	}

	public void setRegMtsIp(String regMtsIp) {
		this.regMtsIp = regMtsIp;
	}

	public void setRegMtsPort(int regMtsPort) {
		this.regMtsPort = regMtsPort;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setStreamz(int streamz) {
		this.streamz = streamz;
	}

	public void setStreamz(String streamz) {
		this.streamz = parseIntOrZero(streamz);
	}

	/**
	 * Inverse of parse. The fields from the nine-part example give back "m:9000:t:d:80:u:p:1:0". A
	 * null mtsIp drops the prefix, and a non-null regMtsIp is appended after one space as
	 * host:port.
	 */
	public String toMediaUrl() {
		String s = String.format("%s:%s:%s:%s:%s:%s:%s", deviceType, deviceIp, devicePort, deviceUid, devicePwd, channel, streamz);
		
		if (!StringUtils.isEmpty(remark))
			s = String.format("%s:%s", s, remark);
		
		if (mtsIp != null)
			s = String.format("%s:%s:%s", mtsIp, mtsPort, s);
		
		if (regMtsIp != null)
			s = String.format("%s %s:%s", s, regMtsIp, regMtsPort);
		
		return s;
	}
	
	@Override
	public String toString() {
		return "VideoInfo [mtsIp=" + mtsIp + ", mtsPort=" + mtsPort
				+ ", deviceType=" + deviceType + ", deviceIp=" + deviceIp
				+ ", devicePort=" + devicePort + ", deviceUid=" + deviceUid
				+ ", devicePwd=" + devicePwd + ", channel=" + channel
				+ ", streamz=" + streamz + ", remark=" + remark
				+ ", regMtsIp=" + regMtsIp + ", regMtsPort=" + regMtsPort + "]";
	}

	/**
	 * Same layout as toMediaUrl but without the MTS host and port, so reparsing it leaves mtsIp
	 * null unless some field itself holds colons.
	 */
	public String toVideoUrl() {
		String s = String.format("%s:%s:%s:%s:%s:%s:%s", deviceType, deviceIp, devicePort, deviceUid, devicePwd, channel, streamz);
		
		if (!StringUtils.isEmpty(remark))
			s = String.format("%s:%s", s, remark);
		
		if (regMtsIp != null)
			s = String.format("%s %s:%s", s, regMtsIp, regMtsPort);
		
		return s;
	}
}
