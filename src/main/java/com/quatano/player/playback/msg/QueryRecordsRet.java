/*
 * Result of a record query: a list of RecordInfo, initially empty.
 */
package com.quatano.player.playback.msg;

import java.util.ArrayList;

public class QueryRecordsRet implements IPlaybackMsg {


    public ArrayList<RecordInfo> Records=new ArrayList<RecordInfo>();

}
