package com.quatano.player.playback.msg;

import java.util.ArrayList;

public class QueryRecordsRet implements IPlaybackMsg {


    /**
     * Declared as a raw list, so every element read needs a cast.
     */
    public ArrayList Records=new ArrayList<RecordInfo>();

}
