package com.almero.app.vtcommon;

import android.os.Build;
import android.os.Environment;

public class CommConst
{
	// device feature
    public static final boolean IS_DEVICE_SKT = Build.DEVICE.toUpperCase().endsWith("S");
    public static final boolean IS_DEVICE_KTF = Build.DEVICE.toUpperCase().endsWith("K");
    public static final boolean IS_DEVICE_LGU = Build.DEVICE.toUpperCase().endsWith("L");

    /**
     * Capture is on for every device except the S variant, including names matching none of the
     * three.
     */
    public static final boolean USE_CAPTURE = !IS_DEVICE_SKT;			// use VT+Capture
    public static final boolean USE_CHATTING = IS_DEVICE_KTF;			// use VT+Chatting
    public static final boolean USE_MEDIASHARE = IS_DEVICE_LGU;			// use VT+MediaSharing
    public static final boolean USE_CONFERENCE = IS_DEVICE_LGU;			// use Conference VT
    /**
     * Landscape VGA images are prepared only where conference is on.
     */
    public static final boolean USE_LANDSCAPE = USE_CONFERENCE;			// use 640x480 resolution

    // storage path
    public static final String EX_MEM_PATH = Environment.getExternalStorageDirectory().getPath(); 
    public static final String EX_MEM_2ND_PATH = System.getenv("SECONDARY_STORAGE");	// null without a second external memory
    public static final String VT_DATA_PATH = EX_MEM_PATH + "/.vt_data"; 
}
