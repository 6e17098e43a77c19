/*
 * An activity that shares a message, optionally with an image, through the Twitter app and reports
 * the outcome to a Unity object with UnitySendMessage. onCreate shows a progress bar and runs a
 * background task whose onPostExecute calls tweet on the main thread. tweet builds an ACTION_SEND
 * intent from the launching intent's extras. If the app is missing, it opens a web intent URL
 * built from the browser extras instead and reports RESULT_OK at once. Otherwise onActivityResult
 * reports the result and finishes. getTweetIntent fills the callback fields, so it must run before
 * any callback is sent.
 */
package plugin.androidunity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AndroidUnity extends Activity 
{
	private static final String TAG 					= "TweetSharerActivity";

	private static final String EXTRA_BROWSER_KEY_POST_URL	= "browserPostURL";
	

	private static final String EXTRA_BROWSER_KEY_POST_MESSAGE	= "browserPostMessage";
	private static final String EXTRA_BROWSER_KEY_POST_HASH		= "browserPostHash";
	
	
	private static final String EXTRA_KEY_POST_MESSAGE	= "postMessage";
	private static final String EXTRA_KEY_IMAGE_PATH	= "imagePath";
	
	private static final String EXTRA_KEY_CALLBACK_OBJECT		= "callBackObject";
	private static final String EXTRA_KEY_CALLBACK_FINISH		= "callBackFinishMethod";

	/**
	 * Set from the launching intent in getTweetIntent; both are null until tweet has run.
	 */
	private String mCallBackGameObject;
	private String mCallBackMethod;
	
	@Override
	protected void onCreate(Bundle iSavedInstanceState) 
	{
		super.onCreate(iSavedInstanceState);
		ProgressBar aProgressBar = new ProgressBar(this);
		addContentView(aProgressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		TestLoadedTask aTask = new TestLoadedTask();
		aTask.execute();
	}
	
	
	private class TestLoadedTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			boolean aLoading = true;
			while( aLoading )
			{
				aLoading = false;
			}
			return null;
		}
		

		/**
		 * onPostExecute runs on the UI thread, which is where the share activity is started from.
		 */
		@Override
		protected void onPostExecute(Void aVoid)
		{
			Log.i(TAG, "onPostExecute ::: " + aVoid);
			super.onPostExecute(aVoid);
			
			tweet();
		}
	}
	
	
	private void tweet()
	{
		// getTweetIntent also stores the callback object and method, so it runs before either
		// UnitySendMessage call.
		Intent aTweetIntent	= getTweetIntent();
		aTweetIntent.setAction( Intent.ACTION_SEND );
		// Restricting the intent to this package makes startActivityForResult throw
		// ActivityNotFoundException when the app is absent, instead of offering a chooser.
		aTweetIntent.setPackage( "com.twitter.android" );

		try
		{
			// Request code 1 is not checked in onActivityResult, so any result returned to this
			// activity is treated as the share result.
			startActivityForResult(aTweetIntent, 1);
		}
		catch(ActivityNotFoundException e)
		{
			// Twitter app not installed: fall back to the web intent in a browser
			Intent aShare	= new Intent();
			Intent aData 	= getIntent();
			aShare.setAction( Intent.ACTION_VIEW );
			
			String message	= aData.getStringExtra(EXTRA_BROWSER_KEY_POST_MESSAGE);
			String aHash	= aData.getStringExtra(EXTRA_BROWSER_KEY_POST_HASH);
			String aUrl		= aData.getStringExtra(EXTRA_BROWSER_KEY_POST_URL);
			
			String aTwitterUrl	= "https://twitter.com/intent/tweet?";
			// Extras are appended URL-encoded, so '&', '#' and '+' stay in their parameter. For
			// example, message "hi", hash "tag" and no url give "...tweet?text=hi&hashtags=tag".
			aTwitterUrl			+= "text=" + Uri.encode(message);
			if( aHash != null )
			{
				aTwitterUrl += "&hashtags=" + Uri.encode(aHash);
			}
			if( aUrl != null )
			{
				aTwitterUrl += "&url=" + Uri.encode(aUrl);
			}
			
			Uri aTwitterUri	= Uri.parse(aTwitterUrl);
			aShare.setData( aTwitterUri );
			startActivity( aShare );
			
			// The browser returns no result, so success is reported as soon as it is started.
			UnityPlayer.UnitySendMessage(mCallBackGameObject, mCallBackMethod, "RESULT_OK");
			finish();
		}
	}
	
	private Intent getTweetIntent()
	{
		Intent aData = getIntent();
		
		String aMessage		= aData.getStringExtra(EXTRA_KEY_POST_MESSAGE);
		String aImagePath	= aData.getStringExtra(EXTRA_KEY_IMAGE_PATH);
		
		mCallBackGameObject	= aData.getStringExtra(EXTRA_KEY_CALLBACK_OBJECT);
		mCallBackMethod		= aData.getStringExtra(EXTRA_KEY_CALLBACK_FINISH);
		
		Intent aTweetIntent	= new Intent();
		
		if( aMessage != null )
		{
			aTweetIntent.putExtra(Intent.EXTRA_TEXT, aMessage);
		}
		if( aImagePath != null )
		{
			File aFile	= new File(aImagePath);
			Uri aUri	= Uri.fromFile(aFile);
			aTweetIntent.putExtra(Intent.EXTRA_STREAM, aUri);
		}
		
		// The type is image/png whenever an image path is given, whatever the file's actual
		// format.
		aTweetIntent.setType(aImagePath == null ? "text/plain" : "image/png");
		
		return aTweetIntent;
	}
	
	
	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent iData)
	{
		super.onActivityResult(iRequestCode, iResultCode, iData);

		// Any code other than RESULT_CANCELED, including custom codes, is reported as RESULT_OK.
		String aCallBackArg	= iResultCode == RESULT_CANCELED ? "RESULT_CANCELED" : "RESULT_OK";
		UnityPlayer.UnitySendMessage(mCallBackGameObject, mCallBackMethod, aCallBackArg);
		
		// Closes this activity once the result has been reported.
		finish();
	}
	
}
