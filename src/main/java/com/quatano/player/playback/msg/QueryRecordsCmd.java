/*
 * Query for recordings on one channel within a time range and record type; MaxLine defaults to
 * 200.
 */
package com.quatano.player.playback.msg;

public class QueryRecordsCmd implements IPlaybackMsg {
   //查询通道
    public int Channel;
    //查询开始时间
    public String TimeFrom;
    //查询结束时间
    public String TimeTo;
    //记录种类
    public int RecordType;
    //设备返回的最大结果数
    public int MaxLine = 200;


}
