/*
 * Observer for a payment HTTP query. onError and onStop only log. onFinish casts the answer to
 * APMpAns and logs its result code. When that code is 0, it also logs the begin and end time, each
 * entry of the value and present lists, the rate and the first-save present count. Nothing is
 * stored or passed on to other code; for any other result code only the code itself is logged.
 */
package com.tencent.tmgp.qjctx;

import android.util.Log;

import com.pay.http.APBaseHttpAns;
import com.pay.http.IAPHttpAnsObserver;
import com.pay.network.modle.APMpAns;

import java.util.List;

public class MPCallback implements IAPHttpAnsObserver {

	@Override
	public void onError(APBaseHttpAns ans) {
		Log.i(GameView.TAG, "MPCallback. onError");
		
	}

	@Override
	public void onFinish(APBaseHttpAns ans) {
		// Assumes the answer is an APMpAns; any other subtype throws ClassCastException here.
		APMpAns mpans  = (APMpAns)ans;
		Log.i(GameView.TAG, "MPCallback. onFinish. retcode=" + mpans.getResultCode());
		
		if(0 == mpans.getResultCode() )
        {   //交易流水相关信息
            String beginTime = mpans.getBeginTime();   //开始时间
            String endTime   = mpans.getEndTime();     //结束时间                     
            Log .i(GameView.TAG, "开始时间: " + beginTime);
            Log .i(GameView.TAG, "结束时间: " + endTime);
            List<String> mpValueList   = mpans.getMpValueList();
            List<String> mpPresentList = mpans.getMpPresentList();
          
  
            //充值信息
            Log .i(GameView.TAG, "充值列表: " );
            for (String v : mpValueList)
            {
            	Log .i(GameView.TAG,"    " +  v);
            }
           
            Log .i(GameView.TAG, "赠送列表: " );
            for (String v : mpPresentList)
            {
            	Log .i(GameView.TAG, "    " + v);
            }
            
           
            
            String rate = mpans.getRate();   //汇率
            Log .i(GameView.TAG, "汇率: " + rate);
            
            String firstsave_present_count =  mpans.getFirstsave_present_count();     //首冲赠送
            Log .i(GameView.TAG, "首冲赠送: " + firstsave_present_count);
     
        }
		
		
	}

	@Override
	public void onStop(APBaseHttpAns ans) {
		Log.i(GameView.TAG, "MPCallback. onStop");

	}

}
