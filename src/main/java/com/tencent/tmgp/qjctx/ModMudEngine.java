/*
 * Static JNI bridge to the native game engine; every method is native. The static block loads the
 * libraries when the class is first initialized, so the first call to any method triggers loading.
 * Java code calls in to start and drive the engine, forward touch, key and text input, and pass
 * login, pay, device and version data. It also reads role fields back and starts and polls
 * resource updates.
 */
package com.tencent.tmgp.qjctx;

public class ModMudEngine
{
	
    /**
     * Takes surface width and height, a data path, a phone info string and a game id.
     */
    public static native void init(int w, int h, String datapath, String phoneinfo, int gameId);

    
    
    public static native void step();

    
    public static native void pause(); 

    public static native void resume();
    
    
    /**
     * exit()
     *    在关闭app前发送
     */
    public static native void exit();   
    
    
    /**
     * Forwards an action id, coordinates and two float values; the returned boolean comes from the
     * native side.
     */
    public static native boolean mouseEvent(int actId, int x, int y, float w, float t);
    
    
    public static native boolean keyEvent(int actId, int unicode, int keyCode);
    
    
    
    /**
     * SetInputString ()
     *     通知engine有输入了
     * @param buffer
     */
    public static native boolean setInputString(String buffer);
    
    
    /**
     * setDeviceInfo()
     *    设置下设备信息，比如手机型号，系统内存等
     * @param devinfo
     */
    public static native void setDeviceInfo(String devinfo);
    
    
    public static native void initNetwork();
    

    
    
    /**
     * retrieveTencentFriendDone()
     *   调用SDK获得好友列表后回调
     */
    public static native void retrieveTencentFriendDone();
    
    
    
    
    /**
     * setPayResult()
     */
    public static native void setPayResult(String seqnum, int amount, int coin, int support, int chargetype);
    
    
    
    /**
     * 记录用户Login的信息
     */
    public static native void setLoginUserName(String gameUserId, String accessToken, String userName);
    
    
    /**
     * These getters read role fields back from the native side: id, level, Yuanbao, vip and server
     * id as ints, and names as strings.
     */
    public static native int getRoleInfoId();
    
    
    public static native int getRoleInfoLevel();
    
    
    public static native int getRoleInfoYuanbao();
    
    
    public static native int getRoleInfoVip();
    
    
    public static native String getRoleInfoName();
    
    
    public static native String getRoleInfoGuildName();
    
    
    
    public static native int getRoleInfoServerId();
    
    
    public static native String getRoleInfoServerName();
    
    
    public static native void setClientVersion(String version, int buildnum);
    
    
    
    
    /**
     * showKeyboard()
     *   弹出系统键盘
     */
    public static native void showKeyboard(int state, int type);
    
    
    /**
     * snapshotScreen()
     *   截屏保存到指定路径
     */
    public static native void snapshotScreen(String filepath);
    
    
    /**
     * startUpdateRes
     *   开始更新资源
     */
    public static native void startUpdateRes(String cfgIp, int cfgPort, String cdnIp, int cdnPort, String resUrl, String resDir);
    
    
    /**
     * Polled after startUpdateRes; the returned int is defined by the native side.
     */
    public static native int checkUpdateProgress();
    
    
    public static native int getUpdateContentSize();
    
    /**
     * Loads zip, iconv, openal and gl2jni in that order. If any load fails, System.loadLibrary
     * throws UnsatisfiedLinkError and class initialization fails.
     */
    static
    {
        System.loadLibrary("zip");
        System.loadLibrary("iconv");
        System.loadLibrary("openal");
        System.loadLibrary("gl2jni");
    }
}
