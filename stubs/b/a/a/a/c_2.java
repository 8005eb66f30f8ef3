package b.a.a.a;

import android.content.Context;
import android.util.Log;

import com.b.a.f;

/** Stand-in for the crash-reporting SDK's start: it only logs that reporting started with its kits. */
public class c_2 {
	public static void a(Context context, f... kits) {
		Log.i("CrashReporting", "Started for " + context.getPackageName() + " with " + kits.length + " kit(s)");
	}
}
