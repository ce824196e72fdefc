/*
 * Describes one recorded file on the device: channel, begin and end time, device path, header
 * length and byte length; it is Serializable.
 */
package com.quatano.player.playback.msg;

import com.quatano.utils.StringUtils;

import java.io.Serializable;
import java.util.Date;

public class RecordInfo implements Serializable {

	public  long file_length;

	public long get_file_length() {
		return file_length;
	}
	public  int seconds;
	/**
	 * Duration from the two times, e.g. 90000 ms apart gives 90; 0 if either time is missing.
	 */
	public int get_seconds() {
		if(EndTime!=null&&BeginTime!=null){
			return (int)Math.abs(EndTime.getTime() - BeginTime.getTime()) /1000;
		}
		return 0;
	}

	public  Integer ChannelNo;
	public  Date BeginTime;
	public Date EndTime;
	public  String Path;
	public  int HeaderLength;
	public RecordInfo(){

	}
	public  RecordInfo(Integer ChannelNo,Date beginTime ,Date EndTime, String path,int headerLen){
		this.ChannelNo=ChannelNo;
		this.BeginTime=beginTime;
		this.EndTime=EndTime;
		this.Path =path;
		this.HeaderLength =headerLen;


	}
	public boolean is_finished(){
		return EndTime!=null;
	}
	/**
	 * Carries channel, times, path and header length; file_length and seconds stay 0 in the copy.
	 */
	public RecordInfo copy(){
		RecordInfo newR=new RecordInfo();

		newR.ChannelNo=this.ChannelNo;
		newR.BeginTime=this.BeginTime;
		newR.EndTime=this.EndTime;
		newR.Path =this.Path;
		newR.HeaderLength =this.HeaderLength;
		return newR;
	}

	/**
	 * 获取文件名
	 * @return
	 */
	public String getFileName(){
	    // Returns the text after the last backslash, e.g. dir\a.dat gives a.dat; an empty Path or
	    // one with no backslash comes back unchanged.
	    if(StringUtils.isEmpty(Path)){
	        return  Path;
         }
         int lastIndex= Path.lastIndexOf("\\");
        if(lastIndex<0){
            return  Path;
        }
	    String fileName=Path.substring(lastIndex+1);
	    return fileName;
    }
}
