/*
 * Plays back one recorded file fetched from a device at address and port, either caching it to
 * disk or forwarding it straight to the listener. The constructor compares free space with the
 * record's byte length; if it fits, it opens a single cache file and starts a daemon thread that
 * reads it back through readCacheFile while onData appends incoming packets. requestData asks
 * PlaybackClient for data from offset receive under a fresh session id, and onStateChange parses
 * headers, drops the connection on disconnect and, in cache mode, re-requests after each completed
 * segment. The requesting flag allows one request at a time and disconnect clears it; dispose
 * stops the reader and deletes the cache file.
 */
package com.quatano.player.playback;

import android.util.Log;

import com.quatano.player.playback.msg.PlaybackCmd;
import com.quatano.player.playback.msg.RecordInfo;
import com.quatano.utils.Delayer;
import com.quatano.utils.SdCardPath;
import com.quatano.utils.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 历史录像播放
 *      功能：  1: 判断总大小 磁盘是否能空闲存放,
 *              2：能则缓存到文件
 *              3：不能 直接转发接收到的数据
 *              4：支持后退播放
 */

public class CacheRecordPlayback  implements  ConnectClient.IStateListener,PlaybackClient.IDataListener {
private final String logTag=getClass().getSimpleName();
private  final String cacheDirName="CacheRecord";
//保留5M可用空间
private  static  final int CACHE_SPACE_RESERVE=5*1024*1024;
/**
 * Each read from the cache file takes at most 500 KB (512000 bytes) and hands that chunk to the
 * listener.
 */
private  static  final  int READ_BUF_SIZE=500*1024;
private  String address;
private  int port;
//当前录像播放信息
private  long readPosition;
/**
 * disposed blocks further requests; paused stops reading and forwarding; cacheToFile selects disk
 * caching over direct forwarding and turns false if opening the file fails.
 */
boolean disposed,paused, cacheToFile;
/**
 * Volatile so the read loop sees dispose setting it to null; the loop runs only while this still
 * holds the thread it captured at start.
 */
private volatile Thread readThread;
private File cacheFile;
FileInputStream readStream;
FileOutputStream writeStream;
private  PlaybackClient playbackClient;
private  ConnectClient connectClient;
/**
 * Separate locks guard readStream and writeStream, so the reader thread and incoming packets can
 * use the same file at once.
 */
private  Object readLock=new Object(),writeLock=new Object();
CacheDataListener dataListener;
RecordInfo recordInfo;
ConnectClient.IStateListener stateListener;
//读取缓存文件
private Runnable readTask=new CacheReadTask(this);

    public CacheRecordPlayback(String addr,
                               int port,
                               RecordInfo recordInfo,
                               CacheDataListener dataListener,
                               ConnectClient.IStateListener stateListener){
        this.address=addr;
        this.port=port;
        this.recordInfo=recordInfo;
        this.dataListener=dataListener;
        this.stateListener=stateListener;
        // Disk space decides the mode: a 300 MB record with 200 MB free, for example, goes to
        // direct forwarding.
        long needSpace= this.recordInfo.get_file_length();
        boolean diskFull= isDiskFull(needSpace);
        cacheToFile=!diskFull;

    if(cacheToFile){
    openCacheFiles();
        //开启读文件线程
        readThread=new Thread(readTask);
        readThread.setDaemon(true);
        readThread.start();
      }
        // This object is passed as the IDataListener, so incoming packets arrive in onData.
        playbackClient =new PlaybackClient(address,port,this);
    }

    private  static  final String contentRangeHeader="Content-Range";
    private  static  final String sessionIdHeader="Session-Id";
    /**
     * A new id is made for each request; a Connected response carrying a different Session-Id
     * drops the connection.
     */
    private  String sessionId;
    /**
     * receive is the absolute byte position downloaded so far: set from the Content-Range start
     * and advanced by every packet, it is also the offset of the next request.
     */
    long receive,nextIndex;
   /**
    * Headers come as a map of name to a list of values; only the first value of each header is
    * used.
    */
   private void handleHeaders(Map headers) {
        Set set=headers.keySet();
        for (Object e:set) {
            String k=(String)e;
            if(contentRangeHeader.equals(k)){
                Object value=headers.get(k);
                List values=(List)value;
                String s=(String)values.get(0);
                // For a value like "bytes 100-200", space is 5 and dash is 9, so receive becomes
                // 100 and nextIndex 200.
                int space=s.indexOf(" ");
                int dash=s.indexOf("-");
                if(space!=-1){
                    receive= Long.parseLong(s.substring(space+1,dash));
                }
                if(dash!=-1){
                    nextIndex=  Long.parseLong(s.substring(dash+1));
                }
                Log.e(logTag,"Receive:"+receive+" NextIndex:"+nextIndex);
            }else  if(sessionIdHeader.equals(k)){
                Object value=headers.get(k);
                List values=(List)value;
                String s=(String)values.get(0);
                Log.e(logTag,"CurrSid:"+sessionId+" GetSid:"+s);
                //会话id不一致时断开连接
                if(sessionId!=null&&!sessionId.equals(s)){
                    disconnect();
                }

            }
        }
    }
    /**
     * 检查磁盘剩余空间（保留5M）是否不足以缓存整个录像文件
     * @param needSpace
     * @return
     */
    private  boolean isDiskFull(long needSpace){
        String rootPath= SdCardPath.getRootPath()+cacheDirName;
        File cacheFolder=new File(rootPath);
        if(!cacheFolder.exists()||!cacheFolder.isDirectory()){
            // The folder is created first so that getFreeSpace measures an existing path.
            cacheFolder.mkdirs();
        }
        // The 5 MB reserve comes off before comparing: with 100 MB free, 95 MB remain, so a 96 MB
        // record counts as full.
        long free=  cacheFolder.getFreeSpace()-CACHE_SPACE_RESERVE;
        boolean diskFull=free<needSpace;
        // The totals below are only for the log and are in whole megabytes.
        long total=cacheFolder.getTotalSpace()/1024/1024;
        free=cacheFolder.getFreeSpace()/1024/1024;
        Log.e(logTag,"Disk total size:"+total+"M");
        Log.e(logTag,"Disk free size:"+free+"M"+",Need size:"+(needSpace/1024/1024)+"M"+",Full:"+diskFull);
        return diskFull;
    }

    /**
     * 打开缓存文件
     */
    private  void openCacheFiles(){
        String rootPath= SdCardPath.getRootPath()+cacheDirName;
        File cacheFolder=new File(rootPath);
        String fileName= this.recordInfo.getFileName();
        if(!cacheFolder.exists()||!cacheFolder.isDirectory()){
            cacheFolder.mkdirs();
        }else {
            // Only one record is cached at a time; the folder keeps just the file named after this
            // record.
            File[] files=cacheFolder.listFiles();
            for (File file: files) {
                //删除其他文件
               if(!file.getName().equals(fileName)){
                   file.delete();
                   Log.e(logTag,"Dele other cache:"+file.getPath());
               }
            }
        }
        try{
            String cachePath=rootPath+"/"+fileName;
            File file=new File(cachePath);
            String folderPath=cacheFolder.getCanonicalPath();
            // The cache file must resolve inside the cache folder. Otherwise cacheFile and both
            // streams stay null, and the data is passed straight to the listener.
            if(!file.getCanonicalPath().startsWith(folderPath.endsWith(File.separator)?folderPath:folderPath+File.separator)){
                throw new IOException("Invalid cache file name:"+fileName);
            }
            cacheFile=file;
            if(!cacheFile.exists()){
                cacheFile.createNewFile();
            }
            synchronized (readLock){
                readStream=new FileInputStream(cacheFile);
                readStream.getChannel().position(0);

            }
            synchronized (writeLock){
                // FileOutputStream without append truncates the file, so any content kept from
                // before is dropped and both streams start at byte 0.
                writeStream=new FileOutputStream(cacheFile);
                writeStream.getChannel().position(0);
            }

        }catch (IOException e){
            Log.e(logTag,e.toString());
            cacheToFile=false;
        }
        }

    /**
     * Closes under the read lock so the stream is never closed in the middle of a read; close
     * errors are ignored.
     */
    private  void closeReadStream(){
        synchronized (readLock) {
            if (readStream != null) {
                try {
                    readStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    private  void closeWriteStream(){
        synchronized (writeLock) {
            if (writeStream != null) {
                try {
                    writeStream.close();
                } catch (IOException e) {

                }
            }
        }
    }
    //一次性请求一次
    boolean requesting;

    public  void requestData(){
        //未释放、未在请求、未下载完且未暂停时才请求数据
        if(!disposed&&!requesting&&receive<recordInfo.get_file_length()-1&&!paused){
            requesting=true;
            // The request restarts from receive, the first byte not yet received.
            nextIndex=receive;
            Log.e(logTag, String.format("Start req data,%s/%s",nextIndex,recordInfo.get_file_length()));
            //每次会话标识
            sessionId= UUID.randomUUID().toString();
            PlaybackCmd playbackCmd=new PlaybackCmd();
            playbackCmd.Channel=recordInfo.ChannelNo;
            playbackCmd.TimeFrom=  timeFormat.format(recordInfo.BeginTime);
            playbackCmd.TimeTo= timeFormat.format(recordInfo.EndTime);
            playbackCmd.FilePath= recordInfo.Path;
            playbackCmd.Offset= nextIndex;
            playbackCmd.SessionId=sessionId;
            // The returned connection is kept so disconnect can dispose it.
            connectClient= playbackClient.playback(playbackCmd,this);
            connectClient.streaming=true;
        }else{
            Log.e(logTag, String.format("index:%s fileLen:%s receive:%s",nextIndex,recordInfo.get_file_length(),receive));
        }
    }
   /**
    * Formats BeginTime and EndTime as year-month-day hour:minute:second text for the request.
    */
   SimpleDateFormat timeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 滑动条位置
     * @param pos
     */
    public void  seek(long pos){
        // Positions past the last byte are ignored; for a 1000-byte record, 999 is the highest
        // allowed.
        if(pos>recordInfo.get_file_length()-1){
            return;
        }
        if(cacheToFile){
            // In cache mode only the reader moves while the download keeps running; a position not
            // yet written reads nothing until data arrives there.
            synchronized (readLock) {
                if (readStream != null) {
                    try {
                        readPosition=pos;
                        readStream.getChannel().position(pos);
                    } catch (IOException e) {
                        Log.e(logTag, e.toString());
                    }
                }
            }
        }else {
            // Without a cache, the stream restarts: the current connection is dropped and a new
            // request begins at pos.
            disconnect();
            receive=pos;
            requestData();
        }

    }

   public void disconnect(){
        if(cacheToFile){
        // The write stream closes only once the whole record has arrived, so after a dropped
        // connection the next request keeps appending to the same file.
        if( receive>=recordInfo.get_file_length()-1){
            closeWriteStream();
         }
        }
        if(connectClient!=null){
            connectClient.dispose();
            connectClient=null;
        }
       // Clearing this lets requestData start the next request.
       requesting=false;
   }


    /**
     * 循环读取缓存文件内容
     */
    public void readCacheFile(){
        // Runs on readThread; each pass either waits or reads one chunk and passes it to the
        // listener, until dispose clears readThread.
        int readLen=0;
        readPosition=0;
        byte[] buf=new byte[READ_BUF_SIZE];
        byte[] dataBuf;
        Thread thread=readThread;
        while (thread!=null&&thread.equals(readThread)){

            // At the end of the file the loop idles rather than exits, so a later seek back makes
            // it read again.
            if(readPosition>=recordInfo.get_file_length()-1){
                ThreadUtils.sleep(100);
                continue;
            }
            if(dataListener==null){
                //监听为空时等待
                ThreadUtils.sleep(1000);
                continue;
            }
            //等待缓存中数据消耗
            if(paused||dataListener.isDataFull()){
                ThreadUtils.sleep(50);
                continue;
            }
            synchronized (readLock){
               if(readStream!=null){
                   try {
                       readLen=readStream.read(buf,0,buf.length);
                       try{
                           // readPosition follows the channel, so isFinished and the end check
                           // above see the reader's real offset.
                           readPosition=readStream.getChannel().position();
                       }catch (IOException e){
                           Log.e(logTag,e.toString());
                       }
                   }catch (IOException e){
                       readLen=0;
                       Log.e(logTag,e.toString());
                   }
               }else {
                   readLen=0;
               }
           }
           // At end of file read returns -1, so a reader ahead of the download sleeps and retries.
           if(readLen>0){
               if(!paused){
                   //按实际读取长度复制
                   dataBuf = buf.length==readLen? buf:new byte[readLen];
                   if(dataBuf!=buf){
                       System.arraycopy(buf,0,dataBuf,0,dataBuf.length);
                   }
                   dataListener.onData(dataBuf);
               }
           }else {
               ThreadUtils.sleep(100);
           }
        }
        Log.e(logTag,"Cache record file read thread end...");
    }

    public void dispose(){
        // disposed is set first to stop new requests, disconnect drops the connection, and nulling
        // readThread makes the read loop exit on its next check; the streams then close and the
        // cache file is deleted.
        disposed=true;
        disconnect();
        readThread =null;
        // Closed here in every case, since disconnect closes it only after a full download.
        closeWriteStream();
        closeReadStream();
        if(cacheFile!=null&&cacheFile.exists()){
            cacheFile.delete();
            Log.e(logTag,"delete "+cacheFile.getPath());
        }
    }

    public float getProgress(){
        // Fraction of the record received, e.g. 250 of 1000 bytes gives 0.25; a zero length yields
        // 0.
        return recordInfo.get_file_length()>0? receive/(float) recordInfo.get_file_length():0;
    }

    /**
     * 是否收集完成
     * @return
     */
    public boolean isFinished(){
        // In cache mode, finished means the reader reached the end of the file, not just the
        // download.
        if(cacheToFile){
            return readPosition>=recordInfo.get_file_length()-1;
        }else{
            return receive>=recordInfo.get_file_length()-1;
        }

    }
    public void pause(){
        this.paused=true;
    }

    public void resume(){
        this.paused=false;
    }

    public boolean isCacheToFile() {
        return cacheToFile;
    }

    public long getReceivedBytes() {
        return receive;
    }

    @Override
    public void onData(byte[] packet) {

        // Packets that arrive while no request is active are dropped and not counted.
        if(requesting){
            receive+=packet.length;
            if(dataListener!=null){
                dataListener.onDownloadProgress(getProgress());
            }
            //缓存到文件
            if(cacheToFile){
                synchronized (writeLock){
                    if(writeStream!=null){
                        try {
                            writeStream.write(packet);
                        } catch (IOException e) {
                            Log.e(logTag,e.toString());
                        }
                    }
                }
            }else{
                //直接到解码器
                if(dataListener!=null){
                    dataListener.onData(packet);
                }
            }
        }
    }

    @Override
    public void onStateChange(ConnectClient.ClientStatez state, Object detail) {
        // The outer listener is told first, before this object reacts.
        if(stateListener!=null){
            stateListener.onStateChange(state,detail);
        }
        switch (state){
            case Connected:
                if(detail!=null){
                    // For Connected, detail holds the response headers.
                    handleHeaders((Map)detail);
                }
                break;
            case DisConnected:
                disconnect();
                break;
            case Complete:
                disconnect();
                if(cacheToFile){
                    //缓存到文件时延时继续请求剩余数据
                    Log.e(logTag,"Complete,Continue req data!");
                   // In cache mode a completed segment is followed, through Delayer with 1000, by
                   // a new request; requestData stops once receive reaches the end.
                   new Delayer(new CacheRequestTask(this),1000);
                }
                break;
            default:
                break;
        }
    }



}
