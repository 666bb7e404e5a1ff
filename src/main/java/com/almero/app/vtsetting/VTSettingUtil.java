/*
 * Static helpers for Android images and files. They write a bitmap to a path as a JPEG, scale a
 * bitmap so it covers a target size and then crop its centre, recycle a bitmap, and copy an app
 * asset into a file through a shared stream-copy loop. The file helpers print I/O errors instead
 * of throwing them. No state is kept between calls.
 */
package com.almero.app.vtsetting;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VTSettingUtil {

	public static void bmp2jpg (Bitmap bitmap, String save_path) {

		if(bitmap != null) {
			File f = new File(save_path);
			try {
				// Failures here are only printed; the stream is still opened below.
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fos != null) {
				// Quality 100 is the highest JPEG setting.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Bitmap cropBitmap(Bitmap imgBitmap,int width, int height)  { 
		int oldWidth = imgBitmap.getWidth();
		int oldHeight = imgBitmap.getHeight();
		if (width == oldWidth && height == oldHeight)
			return imgBitmap;
		float conRatio = 0;
		// The larger of the two ratios is chosen so the scaled image covers both target sides. For
		// example, 200x100 to 50x40 gives 0.25 and 0.4, so 0.4 scales it to 80x40, which is then
		// cropped from x offset 15.
		if (width < oldWidth && height < oldHeight) {
			if((float)width/oldWidth > (float)height/oldHeight)
				conRatio =  (float)width/oldWidth;
			else
				conRatio =  (float)height/oldHeight;
		} else if (width > oldWidth && height > oldHeight) {
			if((float)width/oldWidth > (float)height/oldHeight)
				conRatio =  (float)width/oldWidth;
			else
				conRatio =  (float)height/oldHeight;
		} else if (width > oldWidth) {
			conRatio =  (float)width/oldWidth;
		} else if (height > oldHeight) {
			conRatio =  (float)height/oldHeight;
		} else {
			// Reached when neither side is larger and not both are smaller, such as a matching
			// height with a smaller width; the centre is then cropped at the same scale.
			return Bitmap.createBitmap(imgBitmap, (oldWidth-width)/2, (oldHeight-height)/2, width, height);
		}
		int newWidth = Math.round(oldWidth * conRatio);
		int newHeight = Math.round(oldHeight * conRatio);
		Bitmap resizeBitmap = Bitmap.createScaledBitmap(imgBitmap, newWidth, newHeight, false);

		if (width == newWidth && height == newHeight) {
			imgBitmap = resizeBitmap ; // 크기가 맞으므로 리사이즈된 것으로 리턴
		} else {
			Bitmap cropBitmap = Bitmap.createBitmap( resizeBitmap,(newWidth-width)/2, (newHeight-height)/2, width, height);
			// The scaled intermediate is not returned, so it is recycled here.
			bmpFree(resizeBitmap) ;
			imgBitmap = cropBitmap ; // 크롭된 것으로 리턴
		}	   
		return imgBitmap;
	} 

	public static void bmpFree(Bitmap bitmap) {

		if(bitmap !=null){				
			bitmap.recycle();					
		}			
	}	

	public static void copy(InputStream in, OutputStream out) throws IOException {
		// This uses a 65535-byte buffer and copies until read returns -1. Neither stream is closed
		// here.
		byte[] buffer = new byte[0xFFFF];

		for (int len; (len = in.read(buffer)) != -1;)
			out.write(buffer, 0, len);
	}

	public static void copyFile (Context context, String in_file, String out_file, boolean overwrite) {

		File f = new File(out_file);
		// An existing non-empty file is kept unless overwrite is set, while an empty one is always
		// replaced.
		if (f.exists()) {
			if(overwrite) {
				f.delete();	
			} else if (f.length() > 0) {
				return ;
			} else {
				f.delete();
			}
		}
		FileOutputStream dest = null;
		try {
			dest =  new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AssetManager asset = context.getResources().getAssets();
		if(dest != null) {
			try (InputStream in = asset.open(in_file)) {
				copy(in, dest);
			} catch (IOException e) {
				e.printStackTrace();
				f.delete();	// a partial copy would pass later calls as already present
			}
			try {
				dest.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	

}
