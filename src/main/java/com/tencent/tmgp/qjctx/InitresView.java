/*
 * Runs the startup screen that readies game resources before launch. The constructor inflates the
 * layout, places the views for a landscape screen and wires the debug-only buttons. If a resource
 * directory is found, it starts a worker thread that copies the packed asset into that directory.
 * Worker threads never touch views: they post MSG_* codes to mHandler, an InitresHandler, which
 * changes the text, shows a retry dialog or starts the next step. The chain is: copy asset, then
 * MSG_CHECKRES runs checkRes, then progress 1000 sends MSG_LAUNCH, which runs launchGame.
 */
package com.tencent.tmgp.qjctx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class InitresView {
	/**
	 * ERR_* codes travel in arg1 of an MSG_ERROR message. The handler has text only for the first
	 * three, so an ERR_UPDATE_RES message leaves the progress text as it was.
	 */
	static final int			ERR_NO_EXTERNAL_STORAGE	= 1;
	static final int			ERR_CREATE_DOWNLOAD		= 2;
	static final int			ERR_DOWNLOAD_APP		= 3;
	static final int			ERR_UPDATE_RES			= 4;
	
	/**
	 * Values for Message.what, read by InitresHandler.handleMessage. The values 1 and 4 have no
	 * constant and no case.
	 */
	static final int			MSG_COPYASSET				= 0;
	static final int			MSG_LAUNCH				= 2;
	static final int			MSG_ERROR				= 3;
	static final int			MSG_CHECKRES				= 5;
	static final int			MSG_DOWNLOAD_RES			= 6;
	static final int			MSG_DOWNLOAD_SIZE		= 7;
	static final int 			MSG_IMAGEPIC            = 8;
	private String				m_UpdateFilename;

	MainActivity 				mContext;
	ImageButton					mBtnQQ;
	ImageButton					mBtnWX;
	
	Button 						mBtnMyInfo;
	Button 						mBtnFriendsInfo;
	Button						mBtnLogout;
	Button						mBtnLaunch;
	Button						mBtnInvite;
	Button						mBtnExceed;
	Button						mBtnHeart;
	Button						mBtnPay;
	Button						mBtnShareAll;
	ImageView					mImgPicture;
	
	/**
	 * Readable total update size, such as "4K", set by MSG_DOWNLOAD_SIZE and added to the progress
	 * text. It stays null until the engine reports a size.
	 */
	String						mContentSize;
	/**
	 * Created in the constructor before any worker starts. Every worker thread posts its results
	 * through this handler.
	 */
	Handler						mHandler;
	TextView  					mTexProgress;
	TextView					mTexVersion;
	ImageView  					mImageView;
	View						mInitView;

	/**
	 * Gives every view an absolute position and size computed from the display, since the views
	 * sit in an AbsoluteLayout.
	 */
	private void InitCtrls() {
		Display display = mContext.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// The longer side always becomes the width, so the layout is landscape even if the display
		// reports portrait here. For example, 720x1280 becomes width 1280, height 720.
		if (width < height) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		
		// scale the 1280x720 background so it covers the screen, centered
		float scaleWidth = (float) width / 1280;
		float scaleHeight = ((float) height / 720);
		// Taking the larger scale makes the image cover both axes and crops the overflow equally.
		// For example, on 2340x1080, scaleW is 1.828 and scaleH is 1.5. That gives scaledH 1316
		// and y = (int)(540 - 658.1) = -118.
		float scale = Math.max(scaleWidth, scaleHeight);
		float scaledW = (1280 * scale);
		float scaledH = (720 * scale);
		AbsoluteLayout.LayoutParams lparam;
		lparam = (AbsoluteLayout.LayoutParams) mImageView.getLayoutParams();
		lparam.x = (int) (width * 0.5f - 0.5f * scaledW);
		lparam.y = (int) (height * 0.5f - 0.5f * scaledH);
		lparam.width = (int) scaledW;
		lparam.height = (int) scaledH;
		mImageView.setLayoutParams(lparam);
		
        lparam = (AbsoluteLayout.LayoutParams) mTexProgress.getLayoutParams();
 		 lparam.x = (int) (0.05f * width);
 		 // The progress band is 20% of the height but at least 128 px, and it sits at the bottom.
 		 // For example, height 720 gives fh 144 and y 576. The max with 0 keeps y at 0 or above on
 		 // screens under 128 px tall.
 		 float fh = Math.max(0.2f * height,128);
         lparam.y = (int) Math.max(height - fh,0);
         lparam.width = (int) (0.9f * width);
         lparam.height = (int) fh;

         mTexProgress.setLayoutParams(lparam);
         
         // The version line sits at the top left with a 5 px margin and uses the same band height
         // as the progress text.
         lparam = (AbsoluteLayout.LayoutParams) mTexVersion.getLayoutParams();
  		 lparam.x = 5;
  		 fh = Math.max(0.2f * height,128);
          lparam.y = 5;
          lparam.width = width -5;
          lparam.height = (int) fh;

          mTexVersion.setLayoutParams(lparam);
         
		// Each login button takes 35% of the width, at x 10% and 55%, leaving equal 10% margins
		// and gap. Height is 10% of the width, not of the height. Both start hidden until
		// launchGame or showLoginButtons shows them.
		lparam = (AbsoluteLayout.LayoutParams) mBtnQQ.getLayoutParams();
		lparam.x = (int) (width * 0.1);
		lparam.y = (int) (height * 0.7);
		lparam.width = (int) (width * 0.35);
		lparam.height = (int) (width * 0.1);
		mBtnQQ.setLayoutParams(lparam);
		mBtnQQ.setVisibility(View.INVISIBLE);

		lparam = (AbsoluteLayout.LayoutParams) mBtnWX.getLayoutParams();
		lparam.x = (int) (width * 0.55);
		lparam.y = (int) (height * 0.7);
		lparam.width = (int) (width * 0.35);
		lparam.height = (int) (width * 0.1);
		mBtnWX.setLayoutParams(lparam);
		mBtnWX.setVisibility(View.INVISIBLE);

		// Builds "versionName_versionCode(inner version)" plus the device model and OS release.
		// Any failure is swallowed and leaves the text from the layout.
		try {
			PackageInfo pki = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			String version = "  Version " + pki.versionName + "_" + pki.versionCode + "(" + GlobalSettings.mInnerVersion+")";
			version += " Model: " + android.os.Build.MODEL;
			version += " OS: " + android.os.Build.VERSION.RELEASE;
			mTexVersion.setText(version);
		} catch (Exception e) {

		}

	}
	
	/**
	 * The context must be a MainActivity, or the cast throws. Views are looked up first, then
	 * InitCtrls runs, then the handler is created, and only then does the copy worker start.
	 */
	public InitresView(Context context)
	{
		mContext = (MainActivity)context;

		mInitView = LayoutInflater.from(context).inflate(R.layout.initres, null);
		mInitView.setKeepScreenOn(true);

		mTexProgress = (TextView)mInitView.findViewById(R.id.progress);
		mTexVersion = (TextView)mInitView.findViewById(R.id.version_info);
		mImageView = (ImageView)mInitView.findViewById(R.id.background);
		
		mBtnQQ = (ImageButton)mInitView.findViewById(R.id.imageBtnQQ);
		// Posts MSG_SDK_LOGIN with arg1 0 to MainActivity's static handler (mBtnWX sends arg1 1).
		// It then hides both login buttons and shows the loading text.
		mBtnQQ.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = MainActivity.MSG_SDK_LOGIN;
				msg.arg1 = 0;
				MainActivity.sHandlerMain.sendMessage(msg);
				hideLoginButtons();				
	            mTexProgress.setText("游戏资源加载中，大概需要几秒钟，请稍后");
			}
		});
		// Setting the background alpha to 0 makes the button's background fully transparent.
		mBtnQQ.getBackground().setAlpha(0);
		
		mBtnWX = (ImageButton)mInitView.findViewById(R.id.imageBtnWX);
		mBtnWX.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = MainActivity.MSG_SDK_LOGIN;
				msg.arg1 = 1;
				MainActivity.sHandlerMain.sendMessage(msg);
				hideLoginButtons();
	            mTexProgress.setText("游戏资源加载中，大概需要几秒钟，请稍后");
			}
		});
		mBtnWX.getBackground().setAlpha(0);
		
		// Every control from here through mImgPicture is shown only when MainActivity.SDEBUGMODE
		// is true. Each button forwards straight to a call on mContext.mSDK.
		mBtnMyInfo = (Button)mInitView.findViewById(R.id.btnMy);
		mBtnMyInfo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mContext.mSDK.GetMyInfo();
			}
		});
		if( MainActivity.SDEBUGMODE == false ) {
			mBtnMyInfo.setVisibility(View.INVISIBLE);
		}
		mBtnFriendsInfo = (Button)mInitView.findViewById(R.id.btnFriend);
		mBtnFriendsInfo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mContext.mSDK.GetFriendsInfo();
			}
		});
		if( MainActivity.SDEBUGMODE == false ) {
			mBtnFriendsInfo.setVisibility(View.INVISIBLE);
		}
		
		// Asks the activity to restart by posting MSG_RESTART_APP with arg1 1.
		mBtnLogout = (Button)mInitView.findViewById(R.id.btnLogout);
		mBtnLogout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = MainActivity.MSG_RESTART_APP;
				msg.arg1 = 1;
				MainActivity.sHandlerMain.sendMessage(msg);
			}
		});
		if( MainActivity.SDEBUGMODE == false ) {
			mBtnLogout.setVisibility(View.INVISIBLE);
		}
		
		mBtnLaunch = (Button)mInitView.findViewById(R.id.btnLaunch);
		mBtnLaunch.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				MainActivity.sHandlerMain.sendEmptyMessage(MainActivity.MSG_LAUNCH);
			}
		});
		if( MainActivity.SDEBUGMODE == false ) {
			mBtnLaunch.setVisibility(View.INVISIBLE);
		}
		
		// The invite, exceed and heart buttons all share to mCallback.m_testFriendId. They differ
		// only in title, text and the tag string in the last argument.
		mBtnInvite = (Button)mInitView.findViewById(R.id.btnInvite);
		mBtnInvite.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String targetUrl = "http://qq.com";
				String imageUrl = "http://mat1.gtimg.com/www/images/qq2012/erweimaNewsPic.png";
				mContext.mSDK.ShareGameFriends(mContext.mSDK.mCallback.m_testFriendId, "邀请快来玩Q将", "邀请赶快来玩Q将，一起玩啊。", targetUrl, imageUrl, "MSG_INVATE");
			}
		});
		if( MainActivity.SDEBUGMODE == false ) {
			mBtnInvite.setVisibility(View.INVISIBLE);
		}
		
		mBtnExceed = (Button)mInitView.findViewById(R.id.btnExceed);
		mBtnExceed.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String targetUrl = "http://qq.com";
				String imageUrl = "http://mat1.gtimg.com/www/images/qq2012/erweimaNewsPic.png";
				mContext.mSDK.ShareGameFriends(mContext.mSDK.mCallback.m_testFriendId, "超越分享Q将", "超越分享,赶快来玩Q将，一起玩啊。", targetUrl, imageUrl, "MSG_FRIEND_EXCEED");
			}
		});
		if( MainActivity.SDEBUGMODE == false ) {
			mBtnExceed.setVisibility(View.INVISIBLE);
		}
		
		mBtnHeart = (Button)mInitView.findViewById(R.id.btnHeart);
		mBtnHeart.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String targetUrl = "http://qq.com";
				String imageUrl = "http://mat1.gtimg.com/www/images/qq2012/erweimaNewsPic.png";
				mContext.mSDK.ShareGameFriends(mContext.mSDK.mCallback.m_testFriendId, "送心Q将", "送心,赶快来玩Q将，一起玩啊。", targetUrl, imageUrl, "MSG_HEART_SEND");
			}
		});
		if( MainActivity.SDEBUGMODE == false ) {
			mBtnHeart.setVisibility(View.INVISIBLE);
		}
		
		mBtnPay = (Button)mInitView.findViewById(R.id.btnPay);
		mBtnPay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mContext.mSDK.BuyStone(6, "xxxxxxxx");
			}
		});
		if( MainActivity.SDEBUGMODE == false ) {
			mBtnPay.setVisibility(View.INVISIBLE);
		}
		
		mBtnShareAll = (Button)mInitView.findViewById(R.id.btnShareAll);
		mBtnShareAll.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String targetUrl = "http://qq.com";
				String imageUrl = "http://mat1.gtimg.com/www/images/qq2012/erweimaNewsPic.png";
				mContext.mSDK.ShareAllFriends("这是一个测试", "这是测试内容", targetUrl, imageUrl, "MSG_INVITE");
			}
		});
		if( MainActivity.SDEBUGMODE == false ) {
			mBtnShareAll.setVisibility(View.INVISIBLE);
		}
		
		mImgPicture = (ImageView)mInitView.findViewById(R.id.imagePic);
		if( MainActivity.SDEBUGMODE == false ) {
			mImgPicture.setVisibility(View.INVISIBLE);
		}
		
		// Must run after every findViewById above, because it reads mImageView, mTexProgress,
		// mTexVersion, mBtnQQ and mBtnWX.
		InitCtrls();

		// Must be created before copyAssetToStorage starts, because the copy thread posts through
		// mHandler.
		mHandler = new InitresHandler(this);
		// getResDir may create the directory as a side effect. A null result means no usable
		// storage, so no worker starts and the error text stays on screen.
		String sdcard = getResDir();
		if( sdcard == null ) {
			mTexProgress.setText("错误：外置存储卡不存在. 请关闭应用，检查存储卡是否正常连接。");
		}
		else {
			Log.i(GameView.TAG, "Copy config file to sdcard ...\n");
			copyAssetToStorage();
		}
	}
	
	public void hideLoginButtons() {
		mBtnQQ.setVisibility(View.INVISIBLE);
		mBtnWX.setVisibility(View.INVISIBLE);
	}
	
	public void showLoginButtons() {
		mBtnQQ.setVisibility(View.VISIBLE);
		mBtnWX.setVisibility(View.VISIBLE);
	}
	
	public View getView()
	{
		return mInitView;
	}
	
	/**
	 * Releases drawing caches and clears the view fields. After this call the object must not be
	 * used, since the other methods dereference these fields.
	 */
	public void destroy()
	{
		mImgPicture.destroyDrawingCache();
		mImgPicture = null;
		
		mImageView.destroyDrawingCache();
		mImageView = null;
		
		mTexProgress.destroyDrawingCache();
		mTexProgress = null;
		
		mTexVersion.destroyDrawingCache();
		mTexVersion = null;
		
		mBtnMyInfo.destroyDrawingCache();
		mBtnMyInfo = null;
		
		mBtnFriendsInfo.destroyDrawingCache();
		mBtnFriendsInfo = null;
		
		mBtnLogout.destroyDrawingCache();
		mBtnLogout = null;
		
		mBtnLaunch.destroyDrawingCache();
		mBtnLaunch = null;
		
		mBtnInvite.destroyDrawingCache();
		mBtnInvite = null;
		
		mBtnExceed.destroyDrawingCache();
		mBtnExceed = null;
		
		mBtnHeart.destroyDrawingCache();
		mBtnHeart = null;
		
		mBtnPay.destroyDrawingCache();
		mBtnPay = null;
		
		mBtnShareAll.destroyDrawingCache();
		mBtnShareAll = null;
		
		mHandler = null;
		
		mInitView.destroyDrawingCache();
		mInitView = null;
	}
	/**
	 * Static nested handler that holds its parent explicitly. Every UI change a worker asks for
	 * arrives here and runs on the handler's thread.
	 */
	static class InitresHandler extends Handler {
		InitresView m_Parent;

		public InitresHandler(InitresView view) {
			m_Parent = view;
		}

		@Override
		public void handleMessage(Message msg) {
			String info;
			int progress;
			switch (msg.what) {
			// arg1 is a percent from 0 to 100, or -1 for failure, which swaps in the reinstall
			// message.
			case MSG_COPYASSET:
				progress = msg.arg1;
				info = "正在为第一次运行准备资源...";
				if( progress == -1 ) {
					info = "资源初始化失败。请按返回键退出，重新安装游戏。";
				}
				else {
					info += progress + "%";
				}
				Log.i(GameView.TAG, info);
				
				m_Parent.mTexProgress.setText(info);
				break;
			case MSG_LAUNCH:
				m_Parent.launchGame();
				break;
			case MSG_ERROR:
				switch (msg.arg1) {
				case ERR_NO_EXTERNAL_STORAGE:
					m_Parent.mTexProgress.setText("错误：外置存储卡不存在");
					break;
				case ERR_CREATE_DOWNLOAD:
					m_Parent.mTexProgress.setText("错误：创建download目录失败.");
					break;
				case ERR_DOWNLOAD_APP:
					m_Parent.mTexProgress.setText("错误：下载更新失败。请关闭程序，稍后再试。");
					break;
				}
				break;
			case MSG_CHECKRES:
				m_Parent.checkRes();
				break;
			// arg1 is the engine's progress in tenths of a percent. Negative means an error, 950
			// means the final local step and 1000 means done. Any other value is shown with one
			// decimal, so 437 reads "43.7%".
			case MSG_DOWNLOAD_RES:
				progress = msg.arg1;
				if (progress < 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(m_Parent.mContext);
					alert.setTitle("更新失败")
							.setMessage("网络连接错误."+"("+progress+")")
							.setPositiveButton("重试",
								new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											// Retry calls checkRes again, which shows the checking
											// text and starts a new polling thread.
											m_Parent.checkRes(); //重试
										}
									})
							.setNegativeButton("退出",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											MainActivity.sHandlerMain.sendEmptyMessage(MainActivity.MSG_EXIT_APP);
										} // QUIT
									});
					AlertDialog dialog = alert.create();
					// An outside tap does not dismiss the dialog, so the user must pick retry or
					// exit.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				} else if (progress == 1000) {
					m_Parent.mTexProgress.setText("游戏数据更新完毕。");
				} else if (progress == 950) {
					m_Parent.mTexProgress.setText("游戏数据下载完毕，正在做最后的本地数据优化，请稍后。");
				} else {
					info = String.format("正在更新游戏数据...%.1f%%", (progress * 0.1f));
					if (m_Parent.mContentSize != null && !m_Parent.mContentSize.isEmpty())
						info += ("(总大小" + m_Parent.mContentSize + ")");
					m_Parent.mTexProgress.setText(info);
				}
				break;
			case MSG_DOWNLOAD_SIZE:
				// arg1 is a byte count, and -1 clears the size. Below 1024 it is shown in bytes;
				// otherwise it is truncated to whole kilobytes, so 5000 becomes "4K".
				int ctsize = msg.arg1;
				if (ctsize == -1)
					m_Parent.mContentSize = null;
				else if (ctsize < 1024)
					m_Parent.mContentSize = String.valueOf(ctsize) + "B";
				else
					m_Parent.mContentSize = String.valueOf(ctsize / 1024) + "K";
				break;
			case MSG_IMAGEPIC:
				// obj is the Bitmap decoded on the worker thread. BitmapFactory returns null for
				// undecodable data, which clears the image.
				Bitmap bmp = (Bitmap) msg.obj;
				m_Parent.mImgPicture.setImageBitmap(bmp);
				break;
			}
		}
	}
	
	/**
	 * Reads the stream to end of stream in 1 KB chunks and returns the whole body in memory. The
	 * caller closes the input stream.
	 */
	private static byte[] readInputStream(InputStream inputStream)
        throws IOException 
    {
        byte[] buffer = new byte[1024];
        @SuppressWarnings("resource")
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1)
        {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }
 
	/**
	 * Blocking HTTP GET with a 5-second read timeout. Any IOException goes to the caller.
	 */
	private static byte[] getImage(String path) throws IOException
    {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setReadTimeout(5000);
        InputStream inputStream = conn.getInputStream();
        byte[] data = readInputStream(inputStream);
        inputStream.close();
        conn.disconnect();
        return data;
    }
	
	/**
	 * Works only in debug mode: it toasts the URL, then downloads and decodes on a new thread and
	 * delivers the bitmap via MSG_IMAGEPIC. It returns true once the thread starts, not once the
	 * image arrives.
	 */
	public boolean testShowPicture( final String url )
	{
		boolean ret = false;
		if( MainActivity.SDEBUGMODE ) {
			Toast.makeText(mContext, url, Toast.LENGTH_SHORT).show();    
			Runnable run = new Runnable() {
				@Override
				public void run()
				{
					byte[] data = null;
					try {
						data = getImage(url);
					}
			        catch(Exception e)
		            {	
			        	Log.i(GameView.TAG, e.toString());
			          e.printStackTrace();
		            }

					if(data!=null) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						Message msg = new Message();
						msg.what = MSG_IMAGEPIC;
						msg.obj = bitmap;
						mHandler.sendMessage(msg);
					}
				}
			};
			(new Thread(run)).start();
			ret = true;
		}
        return ret;
    }

	public void testSetTextInfo( String txt )
	{
		if( MainActivity.SDEBUGMODE ) {
			mTexProgress.setText(txt);
		}
	}	
	/**
	 * Sleeps the calling thread, so only the worker threads call it. An interrupt is printed and
	 * ends the wait early.
	 */
	private void waitWhile(long milli) {
		try {
			Thread.sleep(milli);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Touches mTexProgress, so it must run on the handler's thread, as it does from MSG_CHECKRES
	 * and the retry button. The worker starts the engine update and then polls its progress once a
	 * second.
	 */
	final void checkRes() {
		mTexProgress.setText("正在检查是否需要更新游戏数据");
		
		Runnable run = new Runnable() {
			@Override
			public void run()
			{
				int i=0, prog=0;
				String resURL = GlobalSettings.mCdnKdistDir;
				
				boolean bStartDownload = false;
				try {
					// The URL is mCdnKdistDir plus the inner version and a slash; inner version 12
					// adds "12/".
					String versionInner = String.valueOf(GlobalSettings.mInnerVersion);
					resURL = resURL + versionInner + "/"; 
				} catch (Exception e) {
				}
				
				waitWhile(1000);
				Log.i(GameView.TAG, "(0)StartUpdateRes from DIR Server:("+GlobalSettings.mCfgServer+":"+GlobalSettings.mCfgPort+"), CDN Server:("+GlobalSettings.mCdnServer+":"+GlobalSettings.mCdnPort+"), resURL: "+resURL);
				ModMudEngine.startUpdateRes(GlobalSettings.mCfgServer, GlobalSettings.mCfgPort, GlobalSettings.mCdnServer, GlobalSettings.mCdnPort, resURL, InitresView.getResDir());
				
				while (true) {
					waitWhile(1000);
					// The counter i counts restarts over the whole run and is never reset, so at
					// most five restarts happen in total. Errors such as -2000 or -500 fall
					// outside the range and go straight to the handler's dialog.
					prog = ModMudEngine.checkUpdateProgress();
					if (prog < 0) {
						// retry up to 5 times on errors in (-2000, -1000]
						if( prog > -2000 && prog <= -1000 && i < 5 ) {
							waitWhile(1000);

							Log.i(GameView.TAG, "(" + i + ")StartUpdateRes from DIR Server:("
									+ GlobalSettings.mCfgServer + ":" + GlobalSettings.mCfgPort + "), CDN Server:("
									+ GlobalSettings.mCdnServer + ":" + GlobalSettings.mCdnPort + ")), resURL: " + resURL);
							ModMudEngine.startUpdateRes(GlobalSettings.mCfgServer, GlobalSettings.mCfgPort, GlobalSettings.mCdnServer, GlobalSettings.mCdnPort, resURL, InitresView.getResDir());
							i++;
							continue;
						}
						sendDownloadResProg(prog);
						break;
					} else {
						// The size is asked for on each non-negative poll until the engine returns
						// something other than -1. It is then sent once, and bStartDownload stops
						// further queries.
						if (!bStartDownload) {
							int ctsize = ModMudEngine.getUpdateContentSize();
							if (ctsize != -1) {
								sendContentSize(ctsize);
								Log.i(GameView.TAG, "GetUpdateContentSize is "+ctsize/1024+"K");
								bStartDownload = true;
							}
						}
						// Every non-negative value is forwarded, including 1000, so the done text
						// appears before the loop ends.
						sendDownloadResProg(prog);
						if (prog == 1000) {
							// Finish download
							break;
						}
					}
				}
				
				// After an error break the thread just ends, and the dialog decides what comes
				// next; only a finished download launches the game.
				if (prog == 1000) {
					waitWhile(1000);
					sendLaunch();
				}
			}
		};
		(new Thread(run)).start();

	}

	/**
	 * When mStartIntent is SDK_START_SWITCH, the session is logged out before the last login is tried. If that
	 * login fails, the QQ/WX buttons are shown.
	 */
	private void launchGame() {
		Log.i(GameView.TAG, "Launch game.");
		if( mContext.mStartIntent == MainActivity.SDK_START_SWITCH ) {
			mContext.mSDK.LogoutGame();
		}
		// The boolean from TryLastLogin chooses the screen. False shows mBtnQQ/mBtnWX with a
		// prompt, and their clicks post MSG_SDK_LOGIN. True keeps them hidden and shows the
		// loading text.
		if( mContext.mSDK.TryLastLogin() == false ) {
			// show login qq/wx buttons
			mBtnQQ.setVisibility(View.VISIBLE);
			mBtnWX.setVisibility(View.VISIBLE);
			mTexProgress.setText("请选择登陆方式");
		}
		else {
            mTexProgress.setText("游戏资源加载中，大概需要几秒钟，请稍后");
		}
	}
	/**
	 * Runs the ps command and uses the first line containing "qjctx". It reports whitespace-split
	 * columns 3 and 4 as VSIZE and RSS. For example, "u0_a12 1234 100 812340 65432 ..." gives
	 * VSIZE=812340 RSS=65432. It returns "" when nothing matches or the command fails.
	 */
	public static String getGameMemory(){
		String memResult = "";
		 try {
			 Process proc = Runtime.getRuntime().exec("ps");
             InputStream is= proc.getInputStream();
             InputStreamReader isr=new InputStreamReader(is);
             BufferedReader br=new BufferedReader(isr);
             String line="";

             while ((line=br.readLine()) !=null )
             {
                     if (line.contains("qjctx"))
                     {
                             String[] columns = line.split("\\s+");
                             if(columns!=null&&columns.length >= 5)
                             {
                                     memResult = "Memory: VSIZE=" + columns[3] + "KB RSS="+columns[4]+"KB";
                             }
                             break;
                     }
             }
             br.close();
             proc.destroy();


     }catch(Exception e){
             e.printStackTrace();
     }

     return memResult;

}

	/**
	 * Parses mount output and skips lines containing "secure" or "asec". Of the "fat" or "fuse"
	 * lines under /mnt/, the second space-separated field is the mount point. Each match that
	 * differs from sd_default overwrites the result, so the last one wins. It returns "" if none
	 * match or on error.
	 */
	public static String getSDCardPath(String sd_default) {
		String sdcard_path = new String();
		try {
            Process proc = Runtime.getRuntime().exec("mount");
            InputStream is= proc.getInputStream();
            InputStreamReader isr=new InputStreamReader(is);
            BufferedReader br=new BufferedReader(isr);

            String line="";
            while ((line=br.readLine()) !=null )
            {
                    if (line.contains("secure")) continue;
                    if (line.contains("asec")) continue;
                    // "fat" also matches "vfat", so "/dev/block/vold/179:33 /mnt/ext_sd vfat rw"
                    // yields "/mnt/ext_sd".
                    if (line.contains("fat")&&line.contains("/mnt/"))
                    {
                            String[] columns = line.split(" ");
                            if( columns != null && columns.length > 1 ){
                            	if( !sd_default.trim().equals( columns[1].trim() )) {
                            		sdcard_path = columns[1];
                            	}
                            }
                    }
                    else if( line.contains("fuse")&&line.contains("/mnt/")){
                        String[] columns = line.split(" ");
                        if( columns != null && columns.length > 1 ){
                        	if( !sd_default.trim().equals(columns[1].trim()) ) {
                            	sdcard_path = columns[1];
                        	}
                        }
                    }
            }
            br.close();
            proc.destroy();


		} catch (Exception e) {
			e.printStackTrace();
		}
		return sdcard_path;
	}

	/**
	 * Returns the game's resource directory on external storage, creating it if needed.
	 * @return the absolute path, or null if it is not available
	 */ 
	public static String getResDir(){ 
		String s = null; 
		File sdDir = null; 
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// When the default storage is not mounted, it scans the mount table for another card. This
		// happens on every call, and the constructor and both workers each call it.
		if (!sdCardExist) {
			File default_sdcard = Environment.getExternalStorageDirectory();
			if( default_sdcard == null ) {
				return s; 
			}
			String default_sdcard_dir = default_sdcard.getAbsolutePath();
			// Stripping the slash lets "/mnt/sdcard/" compare equal to the mount point
			// "/mnt/sdcard".
			if( default_sdcard_dir.endsWith("/") ) {
				default_sdcard_dir = default_sdcard_dir.substring(0,default_sdcard_dir.length()-1);
			}
			String sdcard_path = getSDCardPath(default_sdcard_dir);
			Log.i(GameView.TAG, "Find sdcard dir: "+sdcard_path);
			if( sdcard_path.isEmpty() == false ) {
				sdDir = new File( sdcard_path );
			}
		}
		else {
			sdDir = Environment.getExternalStorageDirectory();
		}
		
		if( sdDir != null ) {
			File resDir = new File(sdDir,"qjctx");
			if (!resDir.exists()) { 
				// mkdir creates only the last segment, so a missing parent gives null. An existing
				// "qjctx" that is a plain file also gives null.
				if (resDir.mkdir()) {
					s = resDir.getAbsolutePath();
				}
			} else {
				if( resDir.isDirectory() ) {
					s = resDir.getAbsolutePath();
				}
			}		
		}
		return s; 
	}

	/**
	 * The send helpers are called from worker threads. Handler.sendMessage queues the message for
	 * the handler's own thread.
	 */
	private void sendDownloadResProg(int prog) {
		Message msg = new Message();
		msg.what = InitresView.MSG_DOWNLOAD_RES;
		msg.arg1 = prog;
		mHandler.sendMessage(msg);
	}
	private void sendContentSize(int size) {
		Message msg = new Message();
		msg.what = InitresView.MSG_DOWNLOAD_SIZE;
		msg.arg1 = size;
		mHandler.sendMessage(msg);
	}
	private void sendCheckRes() {
		Log.i(GameView.TAG, "Send check res");
		Message msg = new Message();
		msg.what = InitresView.MSG_CHECKRES;
		mHandler.sendMessage(msg);
	}
	private void sendLaunch() {
		Log.i(GameView.TAG, "Send launch game");
		Message msg = new Message();
		msg.what = InitresView.MSG_LAUNCH;
		mHandler.sendMessage(msg);
	}

	/**
	 * The worker decides, from res_version and the assets, whether to copy distribute.kpk into the
	 * resource directory. It then posts MSG_CHECKRES, unless a copy fails or no directory is
	 * found.
	 */
	private void copyAssetToStorage() {
		Runnable runnable = new Runnable() {
			private void sendPercent(int percent) {
				Message msg = new Message();
				msg.what = InitresView.MSG_COPYASSET;
				msg.arg1 = percent;
				mHandler.sendMessage(msg);
			}
			
			// Probes an asset by opening it; any exception means absent.
			private boolean hasFileInAsset( AssetManager am, String file ) {
				boolean ret = false;
				try {
					 InputStream isKPK = am.open(file);
					 isKPK.close();
					 ret = true;
				} catch (Exception e) {
				}
				return ret;
			}
			
			@Override
			public void run() {
				boolean bHasKPK = false;
				waitWhile(1000);
				long totalSize = 0;

				AssetManager am = mContext.getAssets();
				Vector<String> files = new Vector<String>();
				files.add("distribute.kpk");
				bHasKPK = hasFileInAsset(am,"distribute.kpk");				

				// copy asset files into the resource dir
				String rootDir = InitresView.getResDir();
				if (rootDir != null) {
					// The config directory is created whether or not a copy follows, and the
					// mkdirs result is ignored.
					File cfgDir = new File(rootDir+"/gamedata/config/");
					if( cfgDir.exists() == false ) {
						cfgDir.mkdirs(); 
					}
					
					File resVersionFile = new File(rootDir+"/res_version");
					boolean bNeedCopyPack = true; 
					
					// res_version holds the inner version as bare decimal text, read with one read
					// of the file's length. The file "12" matches mInnerVersion 12, but "12\n"
					// would not. A mismatch deletes the file, so the pack counts as out of date
					// until a full copy writes it again.
					if( resVersionFile.exists() ) {
						int len = (int) resVersionFile.length();
				        byte[] buf = new byte[len];
				        try {
				            FileInputStream is = new FileInputStream(resVersionFile);
				            is.read(buf, 0, len);
				            String ver = new String(buf);
				            String innerVer = String.valueOf(GlobalSettings.mInnerVersion);				           
				            bNeedCopyPack = ver.compareTo(innerVer) != 0;
				            is.close();
				        } catch (Exception e) {
				        	bNeedCopyPack = true; // file read error
				        }
				        if( bNeedCopyPack ) { //版本号不同，删除版本文件
				        	resVersionFile.delete();
				        }
					}
					
					// pack exists and version matches: check updates directly
					// pack exists but assets have no pack: keep it and write res_version
					// otherwise copy the pack from assets
					
					File packFile = new File(rootDir+"/distribute.kpk");
					// An existing pack with no res_version keeps bNeedCopyPack true. If the asset
					// is present, the pack is deleted and copied again.
					if( packFile.exists() ) {
						if( bNeedCopyPack == false ) {
							sendCheckRes();
							return;
						}
						if( bHasKPK == false ) {
							WriteVersionFile(resVersionFile);
							sendCheckRes();
							return;
						}
						packFile.delete();
					}
										
					// Sums the asset sizes as the base for the percentage. A missing asset writes
					// the version file and skips straight to the update check.
					for (String file : files) {
						try {
							 InputStream is = am.open(file);
							 totalSize += is.available();
							 is.close();
						} catch (Exception e) {
							Log.i(GameView.TAG, "No asset "+file+" exists. update directly."+e.toString());
							try {
								BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(resVersionFile));
								String ver = String.valueOf(GlobalSettings.mInnerVersion);
								bos.write(ver.getBytes(), 0, ver.getBytes().length);
					            bos.flush();
					            bos.close();
					        } catch (Exception ex) {
					        	 ex.printStackTrace();
					        }
							sendCheckRes();
							return;
						}
					}

					long curSize = 0;
					for (String file : files) {
						Log.i(GameView.TAG, "Copy file "+file);
						String srcFile = file;
						String dstFile = rootDir + "/" + file;
						// A -1 return stops the worker without MSG_CHECKRES, leaving the -1
						// failure text on screen.
						if( (curSize = copyAssetFile(srcFile, dstFile, curSize, totalSize)) == -1 ) {
							return;
						}
					}
					
					// The version file is written only when the copied bytes equal the total.
					// Otherwise the check still runs, but the next start copies again because
					// res_version is missing.
					if (curSize == totalSize) {
						sendPercent(100);
						WriteVersionFile(resVersionFile);						
					}
					sendCheckRes();
				} else {
					Log.e(GameView.TAG, "find sdcard path failed.");
					sendPercent(-1);
				}
			}
			
			// Overwrites the file with the decimal inner version and no newline. A failed write is
			// only printed.
			private void WriteVersionFile(File resVersionFile) {
				try {
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(resVersionFile));
					String ver = String.valueOf(GlobalSettings.mInnerVersion);
					bos.write(ver.getBytes(), 0, ver.getBytes().length);
		            bos.flush();
		            bos.close();
		        } catch (Exception ex) {
		        	 ex.printStackTrace();
		        }
			}

			// A target whose length equals the asset's counts as already copied, so only the
			// length is compared. Otherwise it streams in 16 KB pages and posts a percent only
			// when the whole-number value changes. For example, 163,840 of 1,000,000 bytes posts
			// 16.
			private long copyAssetFile(String srcFile, String dstFile, long curSize, long totalSize) {
				try {
					File target = new File(dstFile);
					InputStream is = mContext.getAssets().open(srcFile);
					if( target.exists() && target.length() == is.available() ) {
						// Percent is taken against the total for all files, so progress builds up
						// across several files.
						int percent = (int) ((double)(curSize + target.length()) / totalSize * 100);
						sendPercent(percent);
						is.close();
						curSize += target.length();
					}
					else {					
						int pageSize = 1024*16;
						byte buf[] = new byte[pageSize];
						int len = 0;
	
						int percent = (int)((double)curSize/totalSize*100);
						int oldPercent = percent;
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));
	
						BufferedInputStream bis = new BufferedInputStream(is);
	
						while ((len = bis.read(buf, 0, pageSize)) != -1) {
							bos.write(buf, 0, len);
							curSize += len;
							percent = (int)((double)curSize/totalSize*100);
							if (percent != oldPercent) {
								sendPercent(percent);
								oldPercent = percent;
							}
						}
	
						bos.flush();
						bos.close();
						bis.close();
					}
				} catch (Exception e) {
					// Any failure posts -1 and returns -1, which the caller treats as a reason to
					// stop.
					Log.e(GameView.TAG, "Copy asset "+srcFile+" to file "+dstFile+" failed."+e.toString());
					sendPercent(-1);
					curSize = -1;
				}
				return curSize;
			}
		};

		(new Thread(runnable)).start();
	}
	
}
