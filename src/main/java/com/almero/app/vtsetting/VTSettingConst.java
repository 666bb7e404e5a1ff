/*
 * Builds fixed file paths under the shared data directory: the alternate-image JPEGs at QCIF, VGA
 * portrait and VGA landscape sizes, plus the camera and crop scratch files.
 */
package com.almero.app.vtsetting;

import com.almero.app.vtcommon.CommConst;

public class VTSettingConst
{
	// image files path
	public static final String VT_ALTER_QCIF_PATH = CommConst.VT_DATA_PATH + "/vt_alter_image_qcif.jpg"; 
	public static final String VT_ALTER_VGA_PORT_PATH = CommConst.VT_DATA_PATH + "/vt_alter_image_vga_port.jpg"; 
	public static final String VT_ALTER_VGA_LAND_PATH = CommConst.VT_DATA_PATH + "/vt_alter_image_vga_land.jpg"; 

	public static final String VT_CAMERA_TEMP_PATH = CommConst.VT_DATA_PATH + "/vt_temp.jpg"; 
	public static final String VT_CAMERA_TEMP_CROP_PATH = CommConst.VT_DATA_PATH + "/vt_crop_temp.jpg"; 
}
