/*
 * Short-lived activity that starts the billing activity suited to the device and then closes
 * itself. On API 9 and later it picks the NativeActivity subclass, otherwise the other class name.
 * It passes on its own extras, copies preferences once, and starts the target without keeping it
 * in history. finish runs in the finally block, so the proxy closes whether or not the class
 * lookup succeeds.
 */
package com.norrivo.unity.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public class BillingProxyActivity extends Activity {
	
	public BillingProxyActivity()
	{
		Log.d("asfasdfasdfasf", "BililngProxyActivity BillingProxyActivity().");
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d("asfasdfasdfasf", "BililngProxyActivity onCreate");
        super.onCreate(savedInstanceState);

        final String[] activityClassNames =
            { "com.norrivo.unity.android.acivity.BillingActivity", "com.norrivo.unity.android.activity.BillingNativeActivity" };
        try {
			Log.d("asfasdfasdfasf", "BililngProxyActivity try");

            // GINGERBREAD is API 9. For example, SDK 8 selects index 0, and SDK 9 or higher
            // selects index 1.
            boolean supportsNative = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
            Class<?> activity = Class.forName(activityClassNames[supportsNative ? 1 : 0]);

            Intent aIntent = new Intent(BillingProxyActivity.this,activity);
            // NO_HISTORY drops the launched activity from the back stack once the user leaves it.
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                aIntent.putExtras(extras);
            }

            // Preferences are copied before the target starts, so they are already in place when
            // it launches.
            copyPlayerPrefs(this, activityClassNames);
            startActivity(aIntent);
        }  catch (ClassNotFoundException e) {
			Log.d("asfasdfasdfasf", "BililngProxyActivity catch (ClassNotFoundException e)");
            e.printStackTrace();
        } finally {
			Log.d("asfasdfasdfasf", "BililngProxyActivity catch hogehoge");
            finish();
        }
    }

    /**
     * Merges the preferences stored under each activity class name into the package-named
     * preferences file. It runs only while that file is empty, so after the first copy it returns
     * at once. Only Integer, Float and String values are copied, and other types are skipped. If
     * two source files share a key, the one later in the array wins.
     */
    protected static void copyPlayerPrefs(Context context,String[] activityClassNames) {
		Log.d("asfasdfasdfasf", "BililngProxyActivity copyPlayerPrefs");
        
        SharedPreferences packagePrefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (!packagePrefs.getAll().isEmpty()) {
            return;
        }

        SharedPreferences.Editor playerPrefs = packagePrefs.edit();
        
        for (String name : activityClassNames) {
            SharedPreferences prefs = context.getSharedPreferences(name, MODE_PRIVATE);
            Map<String, ?> keys = prefs.getAll();
            if (keys.isEmpty()) {
            	continue;
            }
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
	            Object obj = entry.getValue();
				if(obj.getClass() == Integer.class){
                	playerPrefs.putInt(entry.getKey(), (Integer)obj);
                }else if(obj.getClass() == Float.class){
                	playerPrefs.putFloat(entry.getKey(), (Float)obj);
                }else if(obj.getClass() == String.class){
                	playerPrefs.putString(entry.getKey(), (String)obj);
                }
            }
            // A commit follows each source file, and the same editor is reused, so later commits
            // write the earlier puts again.
            playerPrefs.commit();
        }
        
        return;
    }
}
