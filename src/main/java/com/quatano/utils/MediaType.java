package com.quatano.utils;

public enum MediaType {
	/// 输入的流是基于std规则的流
	StdMedia,
	
	/// 输入的流是基于cs规则的流
	CSMedia,
	
	/// 输入的是纯raw视频
	RawMedia,
	
	/**
	 * The state before detection. feed drops data while it lasts.
	 */
	UnkownMedia;
}
