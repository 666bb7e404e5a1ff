/*
 * Passes each broadcast this receiver gets to one statically held listener, sending only the
 * intent action. Nothing is forwarded while no listener is set.
 */
package com.almero.app.vtcommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SdcardReceiver extends BroadcastReceiver
{
    public interface SdcardListener 
    {
    	public void onSdcardListener(String intentAction);
    }

    private static SdcardListener mListener = null;
    private static String mTag = null;

    public static void setListener(SdcardListener listener, String tag)
    {
    	mListener = listener;
    	mTag = tag;
    }

    public static void releaseListener(String tag)
    {
    	// A null tag throws here. A tag that does not match leaves the current listener in place.
    	if(tag.equals(mTag)) {
        	mListener = null;
        	mTag = null;
    	}
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(mListener != null) {
			mListener.onSdcardListener(intent.getAction());
		}
	}
}
