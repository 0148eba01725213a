/*
 * Receives platform SDK notifications and drives the login chain. A successful login copies the
 * open id, pf values and tokens into the shared MsdkProxy, then a background thread downloads and
 * parses the server list. That result is posted to the static sHandler, which stores it in
 * MainActivity.sServerList and starts a second background thread that sends the access token to
 * the list's verify server. The verify reply comes back as MSG_LOGIN: arg1 1 calls OnLoginGame,
 * and anything else restores the login buttons and shows a failure toast. Relation results can
 * also publish the friend list to TFriendList and notify GameView.
 */
package com.tencent.tmgp.qjctx;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.PersonInfo;
import com.tencent.msdk.remote.api.RelationRet;
import com.tencent.msdk.tools.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class MsdkCallback implements WGPlatformObserver
{
    /**
     * Shared proxy whose fields are written on login and read back when the verify request is
     * built.
     */
    MsdkProxy m_SdkProxy;

    public MsdkCallback(MsdkProxy sdk)
    {
        m_SdkProxy = sdk ;
        // sHandler is static, so each new MsdkCallback replaces it. The Handler binds to the
        // Looper of the constructing thread, and handleMessage runs there, so this constructor
        // needs a thread with a Looper.
        sHandler   = new MsdkCallbackHandler(this);
    }

    /**
     * Debug-mode toast only; an unlisted platform value leaves the platform label empty.
     */
    private void toastCallbackInfo(int plat, String what, int flag, String desc)
    {
        if (MainActivity.SDEBUGMODE)
        {
            String toastInfo = "";
            if (plat == EPlatform.ePlatform_QQ.val())
            {
                toastInfo = "QQ游戏中心";
            }
            else if (plat == EPlatform.ePlatform_Weixin.val())
            {
                toastInfo = "微信";
            }
            else if (plat == EPlatform.ePlatform_QQHall.val())
            {
                toastInfo = "游戏大厅";
            }
            toastInfo = "收到" + toastInfo + what + "回调 ";
            toastInfo += "\nflag :" + flag;
            toastInfo += "\ndesc :" + desc;
            Toast.makeText(m_SdkProxy.GetActivity(), toastInfo, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String OnCrashExtMessageNotify()
    {
        return null;
    }

    @Override
    public void OnFeedbackNotify(int flag, String desc)
    {
    }

    @Override
    public void OnLocationNotify(RelationRet relationRet)
    {
    }

    @Override
    public void OnLoginNotify(LoginRet loginRet)
    {
        toastCallbackInfo(loginRet.platform, "登录", loginRet.flag, loginRet.desc);
        Logger.d("called");
        Logger.d("ret.flag" + loginRet.flag);
        // Only flag 0 counts as success; every other flag, including the listed 2000-range codes,
        // goes to SendErrorMsg(0), which the handler shows as a failed login.
        switch (loginRet.flag)
        {
            // 登录成功
            case 0 : {
            	// open_id serves as both user name and user id, and the user name is later sent as
            	// userName to the verify server.
            	m_SdkProxy.mUserName = loginRet.open_id;
            	m_SdkProxy.mUserId   = loginRet.open_id;
            	m_SdkProxy.mNickName = "";
                m_SdkProxy.mPF  = loginRet.pf;
                m_SdkProxy.mPFKey = loginRet.pf_key;
                int platform = loginRet.platform;
                // Tokens are picked by type for each platform; an unlisted type is ignored, and
                // the matching proxy field keeps whatever value it had.
                if (platform == EPlatform.ePlatform_QQ.val())
                {
                    for (TokenRet tr : loginRet.token)
                    {
                        switch (tr.type)
                        {
                            // QQ access token
                            case 1 : {
                            	m_SdkProxy.mAccessToken = tr.value;
                            } break;
                            // QQ pay token
                            case 2 : {
                            	 m_SdkProxy.mPayToken = tr.value;   
                            } break;
                        }
                    }
                } 
                else if (platform == EPlatform.ePlatform_Weixin.val())
                {
                    for (TokenRet tr : loginRet.token)
                    {
                        switch (tr.type)
                        {
                            // 微信 access token
                            case 3 : {
                            	m_SdkProxy.mAccessToken = tr.value; 
                            } break;
                            // 微信 refresh token
                            case 5 : {
                            	  m_SdkProxy.mRefreshToken =  tr.value; 
                            } break;
                        }
                    }
                }
                Log.i(GameView.TAG, "open_id=" + loginRet.open_id + ",pf=" + loginRet.pf);
                // Starts the asynchronous chain and returns without waiting for it.
                GetServerList(platform);
            } break;
            // 微信登录失败
            case 2000 : case 2001 : 
            case 2002 : case 2004 : {
                Logger.d(loginRet.desc);
                SendErrorMsg(0);
					 } break;

            default : {
                SendErrorMsg(0);
            } break;
        }
    }

    /**
     * Tries the large, then middle, then small picture and prefixes the text with the first size
     * testShowPicture accepts, or NoPic: if none.
     */
    private void testShowRelation(PersonInfo personInfo)
    {
        if (MainActivity.SDEBUGMODE)
        {
            if (m_SdkProxy.GetActivity().GetInitView() != null)
            {
                String res = "NoPic:";
                if (!m_SdkProxy.GetActivity().GetInitView().testShowPicture(personInfo.pictureLarge))
                {
                    if (!m_SdkProxy.GetActivity().GetInitView().testShowPicture(personInfo.pictureMiddle))
                    {
                        if (m_SdkProxy.GetActivity().GetInitView().testShowPicture(personInfo.pictureSmall))
                        {
                            res = "SmallPic:";
                        }
                    }
                    else
                    {
                        res = "MiddlePic:";
                    }
                }
                else
                {
                    res = "LargePic:";
                }
                res += "nick:" + personInfo.nickName + ";gender:" + personInfo.gender;

                m_SdkProxy.GetActivity().GetInitView().testSetTextInfo(res);
            }
        }
    }

    
    
    @Override
    public void OnRelationNotify(RelationRet relationRet)
    {
        // Only flag 0 is acted on; any other flag does nothing.
        switch (relationRet.flag)
        {
            case 0 : {
                // Status 0 and 2 only display the first person in debug mode; 1 and 3 also publish
                // the full list.
                switch (m_SdkProxy.mQueryStatus)
                {
                    case 0:
                    case 2:
                        if (MainActivity.SDEBUGMODE)
                        {
                            PersonInfo personInfo = relationRet.persons.isEmpty() ? null : relationRet.persons.get(0);
                            if (personInfo != null)
                            {
                                testShowRelation(personInfo);
                            }
                        }
                        break;
                    // 好友列表查询
                    case 1:
                    case 3:
                        if (MainActivity.SDEBUGMODE)
                        {
                            PersonInfo personInfo = relationRet.persons.isEmpty() ? null : relationRet.persons.get(0);
                            if (personInfo != null)
                            {
                                m_testFriendId = personInfo.openId;
                                testShowRelation(personInfo);
                            }
                        }
                        // The list is published before the message is sent, so the GameView
                        // handler sees the new list.
                        TFriendList.sFriends = relationRet.persons;
                        GameView.sHandlerGameView.sendEmptyMessage(MainActivity.MSG_RETRIEVE_TFRIEND);
                        break;
                }
            } break;
            default : {

            }
            break;
        }
    }

    /**
     * Open id of the first friend returned, set only in debug mode.
     */
    protected String m_testFriendId;

    @Override
    public void OnShareNotify(ShareRet shareRet)
    {
        toastCallbackInfo(shareRet.platform, "分享", shareRet.flag, shareRet.desc);
    }

    @Override
    public void OnWakeupNotify(WakeupRet wakeupRet)
    {
    }

    /**
     * Message codes for sHandler: MSG_LOGIN carries the outcome in arg1, and MSG_SERVERLIST
     * carries a ServerList in obj.
     */
    static final int MSG_LOGIN = 0;
    static final int MSG_SERVERLIST = 1;
    
    /**
     * Downloads the server list on a new thread; platform only selects the channel string in the
     * request.
     */
    public void GetServerList(int platform)
    {
    	Runnable run =  new Runnable()
    	{
    		// A fresh ServerList for each call, handed to the handler inside the message.
    		private ServerList m_serverList = new ServerList();
    		@Override
    		public void run() 
    		{
    			// A failed download or parse reports a login failure instead of continuing to
    			// verification.
    			if(!getServerList())
    			{
    				SendErrorMsg(0);
    			}
    			else
    				sendResponse();
    		}
    		
    		private boolean getServerList(){
    		      InputStream is = null;
    		       HttpURLConnection conn = null;
    		       
    		      try
    		      {
    		    	  String sPlat;
    		    	  if(platform == EPlatform.ePlatform_QQ.val())
    		    	  {
    		    	    sPlat =	"aqq";
    		    	  }
    		    	  else
    		    	  {
    		    		sPlat = "aweixin";
    		    	  }
    		    	  // Rewrites the shared GlobalSettings field. With mInnerVersion 1 and
    		    	  // ePlatform_QQ it becomes "serverlist?version=1&channel=aqq", which is
    		    	  // appended to GetCfgPath; any other platform maps to aweixin.
    		    	  GlobalSettings.mServerListFile = "serverlist?version=" +  GlobalSettings.mInnerVersion + "&channel=" + sPlat;
    		    	  
    		    	  String srcFile = GlobalSettings.GetCfgPath() + GlobalSettings.mServerListFile;
    		          
    		    	  Log.i(GameView.TAG, "ServerList file " + srcFile);
    		    	  URL url   = new URL(srcFile);    		          
                      conn      = (HttpURLConnection) url.openConnection();
    		          conn.setRequestProperty("User-Agent", "PacificHttpClient");
    		          conn.setRequestProperty("RANGE", "bytes=0-");
    		          conn.setRequestProperty("Accept-Encoding", "identity");
    		          // Connect and read timeouts are 10 and 20 seconds.
    		          conn.setConnectTimeout(10 * 1000);
    		          conn.setReadTimeout(20 * 1000);
    		       
    		          // Gives -1 when the server sends no Content-Length, a case accepted below.
    		          int totalSize = conn.getContentLength();
    		          
    		          
    		          
    		          //如果找不到，提示下用户
    		          int code = conn.getResponseCode();
    		          // A 404 is turned into an exception, so it takes the catch path and returns
    		          // false.
    		          if (code == 404)
    		          {
    		               throw new Exception("404 Error!");
    		          }
    		          		          
    		          is = conn.getInputStream();
    		          
    		          byte[] data    = new byte[4096];
    		          int curSize    = 0;
    		          int readnum    = 0;
    		          
    		          ByteArrayOutputStream   data_stream = new   ByteArrayOutputStream(); 
    		          while (true)
    		          {
    		        	  readnum = is.read(data, 0, data.length);
    		              // Stops at end of stream, or on a zero-byte read.
    		              if (readnum == 0 || readnum == -1)
    		              {	            	  
    		                   break;
    		              }
    		              
    		              data_stream.write(data, 0, readnum);
    		              
    		              curSize += readnum;
    		              // Stops once the declared length has arrived; for example,
    		              // Content-Length 5000 reads 4096 then 904 and leaves with curSize 5000.
    		              if (curSize == totalSize)
    		              {
    		            	  break;
    		              }
    		                  		             
    		          } 
    		          
    		          //循环读取完了  
    		          if(curSize ==  totalSize || totalSize == -1)
    		          {
    		        	  // Reached only when the full declared length arrived or the length was
    		        	  // unknown, so a short body returns false. Bytes are decoded with the
    		        	  // default charset, and dump runs only after a successful parse.
    		        	  if(m_serverList.parse(new String(data_stream.toByteArray())))
    		        	  {
    		        		  m_serverList.dump();
    		        		  return true;
    		        	  }
    		          
    		          }

    		          return false;
    		      }
    		      catch(Exception e)
    		      {    		    	 
    		        Log.i(GameView.TAG, "getServerList failed. " + e.toString() );
    		        return false;
    		      }
    		      finally
    		      {  		          
    		        // Errors during cleanup are swallowed so they cannot change the returned
    		        // result.
    		        try 
    		         {
    		            if(is!=null)
    		            {
    		            	is.close();
    		            }
    		            if(conn!=null)
    		            {
    		            	conn.disconnect();
    		            }
    		                		         	           
                  } catch (Exception e) {
                  }
    		      }
    		}
    		
    		// Posts the parsed list; the handler then stores it and starts verification.
    		private void sendResponse()
        	{
        		Message msg = new Message();
        		msg.what = MSG_SERVERLIST;
        		msg.obj = m_serverList;
        		sHandler.sendMessage(msg);
        	}
    		
    	};
    	new Thread(run).start();
    }
    
    static Handler sHandler;
    /**
     * code goes into arg1, and the handler treats any value other than 1 as failure, so 0 restores
     * the login buttons and shows the toast.
     */
    public void SendErrorMsg(int code)
    {
    	Message msg = new Message();
    	msg.what = MSG_LOGIN;
    	msg.arg1 = code;
    	sHandler.sendMessage(msg);
    }
    
    /**
     * Reads the verify server from MainActivity.sServerList on a new thread, so the list must
     * already be stored; the MSG_SERVERLIST handler does this just before calling here.
     */
    public void GetServerResponse(String username, String accessToken, int platform)
    {
    	Runnable get = new Runnable()
    	{
			@Override
			public void run() 
			{
		       HttpURLConnection conn = null;
		       try
		       {
		    	  String ip   = MainActivity.sServerList.verifyServer.m_ip;
		    	  String port = MainActivity.sServerList.verifyServer.m_port;
		    	  String URLStr;
		    	  // The platform picks qqlogin or wxlogin, and accessToken is sent as authCode.
		    	  if(platform == EPlatform.ePlatform_QQ.val())
		    	  {
			    	  URLStr = "http://" + ip + ":" + port + "/qjctx/qqlogin?authCode=" + accessToken + "&userName=" + username;
		    	  }
		    	  else
		    	  {
		    		  URLStr = "http://" + ip + ":" + port + "/qjctx/wxlogin?authCode=" + accessToken + "&userName=" + username;  
		    	  }
		    	  
		    	  // Logs only the part before '?', leaving authCode and userName out of this log
		    	  // line.
		    	  Log.i(GameView.TAG, "VerityServer URL=" + URLStr.substring(0, URLStr.indexOf('?')));
		    	  
		    	  URL url = new URL(URLStr);
		    	  
		    	  conn = (HttpURLConnection) url.openConnection();
		          conn.setConnectTimeout(15 * 1000);
		          conn.setReadTimeout(20 * 1000);
		          		          
		          InputStream is = conn.getInputStream();
		          byte[] data    = new byte[4096];
		          int readNum;
		          StringBuilder json = new StringBuilder();
		          while(true)
		          {
		        	  
		        	   readNum = is.read(data, 0, data.length);
		               // Reads until -1, decoding each chunk on its own with the default charset.
		               if (readNum != -1)
		               {
		            	   json.append(new String(data, 0, readNum)); 
		               }
		               else
		               {
		            	   break;
		               }
		              
		          }
		          Log.i(GameView.TAG, "server ret: " + json.toString()); 
		          
		          Message msg = new Message();
		          msg.what = MSG_LOGIN;
		          // arg1 is 1 only when the reply's JSON ret is 0. A missing ret defaults to -1
		          // and gives 0, and a reply that is not JSON throws and takes the catch path.
		          msg.arg1 = new JSONObject(json.toString()).optInt("ret", -1) == 0 ? 1 : 0;
		          
		          sHandler.sendMessage(msg);
		          
		       }
		       catch (Exception e)
		       {
		            Log.e(GameView.TAG, e.toString());
		            e.printStackTrace();
		            
		            // Any failure, whether network or parsing, reports arg1 0, the same as a
		            // rejected login.
		            Message msg = new Message();
		            msg.what = MSG_LOGIN;
		            msg.arg1 = 0;
		            
		            sHandler.sendMessage(msg);
		            		            
		       } 
		       finally
		       {
		            if (conn != null)
		            {
		            	conn.disconnect();  
		            }
		       }
			}
    		
    	};
    	new Thread(get).start();
    }
    
    static class MsdkCallbackHandler extends Handler
    {
    	/**
    	 * A weak reference, so the static handler does not keep the callback alive.
    	 */
    	private WeakReference<MsdkCallback> m_wref;
       
        public MsdkCallbackHandler(MsdkCallback  callback)
        {
            m_wref =  new WeakReference<MsdkCallback>(callback);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            MsdkCallback hardref = m_wref.get();
            InitresView v;            
            switch (msg.what) 
            {
                case MSG_LOGIN:
                	// On success, the proxy takes over to enter the game.
                	if(msg.arg1 == 1)
                	{
                		hardref.m_SdkProxy.OnLoginGame();
                	}
                	else
                	{
                		// On failure, the login buttons are shown again if the init view exists.
                		v = hardref.m_SdkProxy.mContext.GetInitView();
                		if(v != null)
                		   {
                		      v.showLoginButtons();
                		}
                		
                		Toast.makeText(hardref.m_SdkProxy.GetActivity(), "登陆失败请重试", Toast.LENGTH_LONG).show();
                	}
                    break;
                case MSG_SERVERLIST:
                     // The list is stored first because GetServerResponse reads it from
                     // MainActivity.sServerList. The request uses the proxy's mPlatForm, not the
                     // platform passed to GetServerList.
                     MainActivity.sServerList = (ServerList)msg.obj;
                	 hardref.GetServerResponse(hardref.m_SdkProxy.mUserName, hardref.m_SdkProxy.mAccessToken, hardref.m_SdkProxy.mPlatForm.val()  );
                     break;
            }
    }
    
    }

}
