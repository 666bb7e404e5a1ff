package com.almero.app.vtcommon;

import android.os.Environment;
import android.os.StrictMode;

import java.io.File;

public class CommUtil
{
    /**
     * Replaces the VM policy with an empty one, so that the file:// URIs handed to the camera,
     * gallery and crop apps do not end in FileUriExposedException.
     */
    public static void checkStrictMode()
    {
    	StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /**
     * True when the second external memory is there and mounted.
     */
    public static boolean is2ndExMem()
    {
    	return CommConst.EX_MEM_2ND_PATH != null
    			&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(CommConst.EX_MEM_2ND_PATH)));
    }
}
