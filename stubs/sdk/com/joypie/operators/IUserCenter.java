// Stand-in for the operator library (not available here): the user center that an operator's
// library hands in with MainActivity.SDKMSG_REG_USERCENTER.
package com.joypie.operators;

import android.app.Activity;

public interface IUserCenter {
	void create(Activity activity);

	void show();

	void hide();

	void destroy();

	boolean showExitPage(Activity activity);

	void showPausePage(Activity activity);

	void pushGameRoleInfo(GameRole role);
}
