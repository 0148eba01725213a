// Stand-in for the sign-in and social SDK (not available here): the game's callbacks.
package com.tencent.msdk.api;

import com.tencent.msdk.remote.api.RelationRet;

public interface WGPlatformObserver {
	String OnCrashExtMessageNotify();

	void OnFeedbackNotify(int flag, String desc);

	void OnLocationNotify(RelationRet relationRet);

	void OnLoginNotify(LoginRet loginRet);

	void OnRelationNotify(RelationRet relationRet);

	void OnShareNotify(ShareRet shareRet);

	void OnWakeupNotify(WakeupRet wakeupRet);
}
