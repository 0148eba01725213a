package com.tencent.tmgp.qjctx;

public class GlobalSettings
{
    public static String mCdnServer   = "203.0.113.1";
    public static int    mCdnPort     = 8080;
    public static String mCdnDir      = "/qjctx/";
    public static String mCdnKdistDir = "/kdist/"; 
    
    public static String mCfgServer = "203.0.113.1";
    public static int    mCfgPort   = 8080;
    public static String mCfgDir    = "/qjctx/";
    
    public static String mGameServer     = "203.0.113.1";
    public static int    mGameServerPort = 1106;
    
    public static String mAppVersionFile = "app_version.txt";
    public static String mAppFilename    = "Sanguo";
    public static String mAppDownloadDir = "/download/";
    
    
    public static  String mServerListFile = "serverlist.xml";
    
    
    public static int mInnerVersion    = 1;
    /**
     * The login flow picks these same two strings by platform, but puts them into the server list
     * query rather than into this field.
     */
    public static String mChannel     = "aqq";		// aqq/aweixin
    
    public static String GetCdnPath()
    {
    	return "http://" + mCdnServer + ":" + mCdnPort + mCdnDir;
    }
    
    public static String GetCfgPath()
    {
    	return  "http://" + mCfgServer + ":" + mCfgPort + mCfgDir;
    }
}
