/*
 * Builds a plain-text crash report from a context, a thread and a throwable. In order, it holds a
 * hash of the stack trace, Dumper dumps of user data, BuildConfig and Build, runtime memory
 * figures, all string system properties, environment variables, display metrics, the thread's id,
 * name, priority and state, and finally the full stack trace.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.Map;

import ru.telbemex.poker.tools.Tools;
import ru.telbemex.venturesomeclub.BuildConfig;
import ru.telbemex.venturesomeclub.P;

public class DebugReport {
	
	/**
	 * Every line ends with a carriage return and line feed, and a blank line of the same kind
	 * separates sections.
	 */
	static final String CR = "\r\n";
	
	public static final String create(Context ctx, Thread thr, Throwable th) {
		StringBuilder sb = new StringBuilder();
		// The value is Tools.md5 of the stack trace text, so it is equal for reports with
		// identical traces. A null throwable gives the marker <null> instead.
		sb.append("ErrorHash: " + 
	(th == null ? "<null>" : Tools.md5(Log.getStackTraceString(th)))
			).append(CR).append(CR);
		sb.append("User data: ").append(CR).append(Dumper.dump(new P.USERDATA())).append(CR).append(CR);
		sb.append("BuildConfig info: ").append(CR).append(Dumper.dump(new BuildConfig())).append(CR).append(CR);
		sb.append("Build info: ").append(CR).append(Dumper.dump(new Build())).append(CR).append(CR);
		Runtime rt = Runtime.getRuntime();
		sb.append("Runtime.totalMemory = ").append(rt.totalMemory()).append(CR);
		sb.append("Runtime.maxMemory = ").append(rt.maxMemory()).append(CR);
		sb.append("Runtime.freeMemory = ").append(rt.freeMemory()).append(CR).append(CR);
		// stringPropertyNames returns only the properties whose key and value are both strings.
		for (String pn : System.getProperties().stringPropertyNames()) {
			sb.append("System.Property.").append(pn).append(" = ").append(System.getProperty(pn)).append(CR);
		}
		sb.append(CR).append("Environment values:").append(CR);
		for (Map.Entry<String, String> ess : System.getenv().entrySet()) {
			sb.append(ess.getKey()).append(": ").append(ess.getValue()).append(CR);
		}
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		// getMetrics fills dm in place from the default display before it is dumped.
		wm.getDefaultDisplay().getMetrics(dm);
		sb.append("DisplayMetrics: ").append(Dumper.dump(dm)).append(CR).append(CR);
		sb.append(CR).append("Thread:").append(CR);
		sb.append("Id: ").append(thr.getId()).append(CR);
		sb.append("Name: ").append(thr.getName()).append(CR);
		sb.append("Priority: ").append(thr.getPriority()).append(CR);
		sb.append("State: ").append(thr.getState()).append(CR);
		sb.append(CR).append("Stack trace:").append(CR);
		sb.append(Log.getStackTraceString(th));
		return sb.toString();
	}
}
