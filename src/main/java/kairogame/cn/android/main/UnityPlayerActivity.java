package kairogame.cn.android.main;

import android.app.Activity;

/** The Unity game's activity, as far as this module uses it. */
public class UnityPlayerActivity extends Activity {
	public static int Show_Type;
}
