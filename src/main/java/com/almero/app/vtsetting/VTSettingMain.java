/*
 * Shows the video-call settings screen: an alternate-image preview plus audio, call and storage
 * options, read and saved through VTSettingDB. Radio dialogs edit the in-memory SettingValue; on
 * confirm they write all three values and refresh the list. The alternate image is replaced either
 * from bundled assets or from a gallery pick or camera shot. A picked or shot image is cropped,
 * resized into each needed resolution and announced by broadcast. From onResume until onDestroy
 * the screen is registered with SdcardReceiver, so mount changes reload the settings.
 */
package com.almero.app.vtsetting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.vtcommon.CommConst;
import com.almero.app.vtcommon.CommUtil;
import com.almero.app.vtcommon.SdcardReceiver;

import java.io.File;

public class VTSettingMain extends Activity implements SdcardReceiver.SdcardListener
{
	/**
	 * Replaced by a fresh read on each getSetting call, and changed by the radio dialog before
	 * saving.
	 */
	private VTSettingDB.SettingValue mSetting;

	private ViewGroup mAlterLayout;
	private ViewGroup mAudioLayout;
	private ViewGroup mCallLayout;
	private ViewGroup mStorageLayout;
	private ImageView mAlterImage;
	private TextView mAudioText;
	private TextView mCallText;
	private TextView mStorageText1;
	private TextView mStorageText2;

	private AlertDialog mAlterPopupList;
	private AlertDialog mRadioPopupList;
	/**
	 * Holds the choice inside the open radio dialog. It is copied into mSetting only when confirm
	 * is pressed.
	 */
	private int mRadioPopupSelect;

	/**
	 * The camera writes its picture here, and this file then becomes the crop input.
	 */
	private File mTempFile = null;
	/**
	 * Crop output shared by the gallery and camera paths. onActivityResult reads the final image
	 * only from this file.
	 */
	private File mTempCropFile = null;

	/**
	 * Set at the end of onCreate so that the first onResume, which follows it, does not read the
	 * settings a second time. onResume then clears it.
	 */
	private boolean mCreateInit;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	CommUtil.checkStrictMode();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_main);

        // The data directory must exist before default images are copied into it and before the
        // preview loads from it.
        makeDefaultPath();
        copyDefaultImage();

    	// get setting value
    	getSetting();

    	// ui setting
    	initListView();
		setListView();

		// ActionBar setting
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mCreateInit = true;
    }

	@Override
	protected void onResume()
	{
		super.onResume();

		// setting listener
		SdcardReceiver.setListener(this, "VTSettingMain");
		
		// Later resumes reload, so a value changed in the database while this screen was away is
		// shown.
		if(mCreateInit == false) {
	    	// get setting value
	    	getSetting();
	
	    	// ui setting
			setListView();
		}
		
		mCreateInit = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// release listeners
		SdcardReceiver.releaseListener("VTSettingMain");

		// close popups
    	hideAlterPopup();
    	hideRadioPopup();

    	// delete temp file
    	deleteTempFile();
	}

	private void makeDefaultPath()
	{
    	File file;
    	
	    file = new File (CommConst.VT_DATA_PATH);
	    // mkdir creates only the last path element, so the storage root must already exist.
	    if (!file.isDirectory()) {
		    file.mkdir();
	    }
	}

    private void copyDefaultImage()
    {
		VTSettingUtil.copyFile(VTSettingMain.this, "image/vt_alter_default_image_qcif.jpg", VTSettingConst.VT_ALTER_QCIF_PATH, false);
		VTSettingUtil.copyFile(VTSettingMain.this, "image/vt_alter_default_image_vga_port.jpg", VTSettingConst.VT_ALTER_VGA_PORT_PATH, false);

		// The landscape image is needed only where CommConst enables landscape, which matches the
		// conversions in onActivityResult.
		if(CommConst.USE_LANDSCAPE == true) {
			VTSettingUtil.copyFile(VTSettingMain.this, "image/vt_alter_default_image_vga_land.jpg", VTSettingConst.VT_ALTER_VGA_LAND_PATH, false);
		}
    }

    private void getSetting()
    {
    	// read settings from db
    	mSetting = VTSettingDB.dbGetValue(this, true);
    }

    private void initListView()
    {
    	mAlterLayout = findViewById(R.id.set_item_alter_layout);
		mAlterImage = findViewById(R.id.set_item_alter_image);

    	mAudioLayout = findViewById(R.id.set_item_audio_layout);
		mAudioText = findViewById(R.id.set_item_audio_sub_text);

    	mCallLayout = findViewById(R.id.set_item_call_layout);
		mCallText = findViewById(R.id.set_item_call_sub_text);

    	mStorageLayout = findViewById(R.id.set_item_storage_layout);
		mStorageText1 = findViewById(R.id.set_item_storage_main_text);
		mStorageText2 = findViewById(R.id.set_item_storage_sub_text);

		mAlterLayout.setVisibility(View.VISIBLE);
		mAudioLayout.setVisibility(View.VISIBLE);
		mCallLayout.setVisibility(View.VISIBLE);

		// only display storage item using VT+Capture / VT+Chatting.
		mStorageLayout.setVisibility((CommConst.USE_CAPTURE || CommConst.USE_CHATTING) ? View.VISIBLE : View.GONE);
    	
		// set click listener
		mAlterLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
		    	showAlterPopup();
			}
		});

		mAudioLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
		    	showRadioPopup(R.id.set_item_audio_main_text);
			}
		});

		mCallLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
		    	showRadioPopup(R.id.set_item_call_main_text);
			}
		});

		mStorageLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showRadioPopup(R.id.set_item_storage_main_text);
			}
		});

		// set menu name
		if(CommConst.USE_CAPTURE == true && CommConst.USE_CHATTING == true) {
			mStorageText1.setText(R.string.setting_storage_all);
		}
		else if(CommConst.USE_CAPTURE == true) {
			mStorageText1.setText(R.string.setting_storage_capture);
		}
		else if(CommConst.USE_CHATTING == true) {
			mStorageText1.setText(R.string.setting_storage_chatting);
		}
    }

    private void setListView()
    {
    	mAlterImage.setImageDrawable(Drawable.createFromPath(VTSettingConst.VT_ALTER_QCIF_PATH));
    	// Each stored mode is used as an index into its string array. It must lie inside that
    	// array, or this line throws.
    	mAudioText.setText(getResources().getStringArray(R.array.audio_list)[mSetting.mAudioMode]);
		mCallText.setText(getResources().getStringArray(R.array.call_list)[mSetting.mCallMode]);
    	mStorageText2.setText(getResources().getStringArray(R.array.storage_list)[mSetting.mStorageMode]);
    }

    private void showAlterPopup()
    {
    	// A dialog already on screen is left alone. Otherwise any old dialog is dismissed and a
    	// new one is built.
    	if(mAlterPopupList == null || mAlterPopupList.isShowing() == false) {
    		hideAlterPopup();
    		mAlterPopupList = new AlertDialog.Builder(VTSettingMain.this)
    		.setTitle(R.string.setting_alter_title)
    		.setItems(R.array.alter_list, new DialogInterface.OnClickListener()
    		{
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which) {
						// The case numbers follow the order of the alter_list array.
						case 0 : // default image
							VTSettingUtil.copyFile(VTSettingMain.this, "image/vt_alter_default_image_qcif.jpg", VTSettingConst.VT_ALTER_QCIF_PATH, true);
							VTSettingUtil.copyFile(VTSettingMain.this, "image/vt_alter_default_image_vga_port.jpg", VTSettingConst.VT_ALTER_VGA_PORT_PATH, true);

							if(CommConst.USE_LANDSCAPE == true) {
								VTSettingUtil.copyFile(VTSettingMain.this, "image/vt_alter_default_image_vga_land.jpg", VTSettingConst.VT_ALTER_VGA_LAND_PATH, true);
							}
							setListView();	// update preview

							// send broad cast message to noti alter image change
							Intent intent = new Intent("com.almero.app.vt.gui.UpdateAlterImage");
							sendBroadcast(intent);
							break;

						case 1 : // gallery
							gotoGallery();
							break;

						case 2 : // camera
							gotoCamera();
							break;
					}
				}
    		})
    		.create();
    		mAlterPopupList.show();
    	}
    }
    
    private void hideAlterPopup()
    {
    	if(mAlterPopupList != null) {
    		mAlterPopupList.dismiss();
    		mAlterPopupList = null;
    	}
    }

    private void showRadioPopup(final int id)
    {
    	int itemsId;
    	
    	if(mRadioPopupList == null || mRadioPopupList.isShowing() == false) {
    		hideRadioPopup();

    		if(id == R.id.set_item_audio_main_text) {
    			mRadioPopupSelect = mSetting.mAudioMode;
    			itemsId = R.array.audio_list;
    		}
    		else if(id == R.id.set_item_call_main_text) {
    			mRadioPopupSelect = mSetting.mCallMode;
    			itemsId = R.array.call_list;
    		}
    		else if(id == R.id.set_item_storage_main_text) {
    			mRadioPopupSelect = mSetting.mStorageMode;
    			itemsId = R.array.storage_list;
    		}
    		else {
    			// An unknown id shows no dialog.
    			return;
    		}

    		mRadioPopupList = new AlertDialog.Builder(this)
    		.setTitle(((TextView)findViewById(id)).getText().toString())
    		.setSingleChoiceItems(itemsId, mRadioPopupSelect, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					mRadioPopupSelect = which;
					
			    	// prohibit to select an item when use single external memory
					if(id == R.id.set_item_storage_main_text) {
						if(!CommUtil.is2ndExMem()) {
							if(mRadioPopupSelect == 1) {
					    		mRadioPopupSelect = mSetting.mStorageMode;
					    		mRadioPopupList.getListView().setItemChecked(mRadioPopupSelect, true); 
							}
						}
					}
				}
    		})
    		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if(id == R.id.set_item_audio_main_text) {
						mSetting.mAudioMode = mRadioPopupSelect;
		    		}
		    		else if(id == R.id.set_item_call_main_text) {
		    			mSetting.mCallMode = mRadioPopupSelect;
		    		}
		    		else if(id == R.id.set_item_storage_main_text) {
		    			mSetting.mStorageMode = mRadioPopupSelect;
		    		}

					// All three values are written, not only the one edited.
					VTSettingDB.dbSetValue(VTSettingMain.this, mSetting);
					setListView();
				}
    		})
    		.setNegativeButton(R.string.cancel, null)
    		.create();
    		
    		mRadioPopupList.show();
    	}
    }

    private void hideRadioPopup()
    {
    	if(mRadioPopupList != null) {
    		mRadioPopupList.dismiss();
    		mRadioPopupList = null;
    	}
    }

    private void gotoGallery()
	{
    	// temp file remove
		if(mTempCropFile != null && mTempCropFile.exists()) {
			mTempCropFile.delete();
		}
		mTempCropFile = null;

		// make file handle
		mTempCropFile = new File(VTSettingConst.VT_CAMERA_TEMP_CROP_PATH);
		
		// goto gallery
		try {
			Intent intent = getGalleryIntent();
            startActivityForResult(intent, 0);
		} 
		catch (ActivityNotFoundException e) {
			// Falls back to any ACTION_GET_CONTENT handler when the named gallery activity is
			// missing. The toast appears only if that also fails.
			try {
				Intent intent = getGalleryIntent(true);
                startActivityForResult(intent, 0);
			} 
			catch (ActivityNotFoundException e2) {
				Toast.makeText(this, R.string.gallery_not_found, Toast.LENGTH_SHORT).show();
			}
		}
	}
    
    private Intent getGalleryIntent()
    {
    	return getGalleryIntent(false);
    }
    
    private Intent getGalleryIntent(boolean isDefault)
    {
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    	
    	// target the gallery3d app unless falling back to any content picker
    	if(isDefault == false) {
    		intent.setClassName("com.android.gallery3d", "com.android.gallery3d.app.Gallery");
   	 	}

    	/*
    	 * aspecX, poutX : (3 >= 4 X)((240 * 4) / 3 = 320)
    	 * aspecY, poutY : (4 >= 3 Y)((320 * 3) / 4 = 240)
    	 */
		intent.setType( "image/*" );
		// These extras ask the picker for a 3:4 crop scaled to 240 x 320 and written to
		// mTempCropFile. If the picker leaves no file, onActivityResult does nothing.
		intent.putExtra( "crop", "true" );
        intent.putExtra( "aspectX", 3 );
        intent.putExtra( "aspectY", 4 );
        intent.putExtra( "outputX", 240 );
        intent.putExtra( "outputY", 320 );
        intent.putExtra( "noFaceDetection", true );
        intent.putExtra( "output", Uri.fromFile(mTempCropFile) );

        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 is the gallery pick, 1 the camera shot and 2 the crop of that shot. Requests 0
        // and 2 both leave the image in mTempCropFile.
        switch(requestCode) {
         	case 0 :
         	case 2 :
    	        if(resultCode == RESULT_OK) {
    	        	// The returned intent data is ignored. The image is read only from the crop
    	        	// file, and a missing file skips the whole update.
    	        	Uri uri = (mTempCropFile != null && mTempCropFile.exists()) ? Uri.fromFile(mTempCropFile) : null;
    	        	if(uri != null) {
    	        		// get bmp file
    	        		Bitmap bmp = BitmapFactory.decodeFile(uri.getPath());

    	        		// convert QCIF(176 x 144)
    	        		Bitmap bmpQcif = VTSettingUtil.cropBitmap(bmp, 176, 144);
    	        		VTSettingUtil.bmp2jpg(bmpQcif, VTSettingConst.VT_ALTER_QCIF_PATH);
						VTSettingUtil.bmpFree(bmpQcif);

    	        		// convert VGA-Portrait(480 x 640)
    	        		Bitmap bmpVgaPort = VTSettingUtil.cropBitmap(bmp, 480, 640);
    	        		VTSettingUtil.bmp2jpg(bmpVgaPort, VTSettingConst.VT_ALTER_VGA_PORT_PATH);
						VTSettingUtil.bmpFree(bmpVgaPort);

						// convert VGA-Landscape(640 x 480)
						if(CommConst.USE_LANDSCAPE == true) {
	    	        		Bitmap bmpVgaLand = VTSettingUtil.cropBitmap(bmp, 640, 480);
	    	        		VTSettingUtil.bmp2jpg(bmpVgaLand, VTSettingConst.VT_ALTER_VGA_LAND_PATH);
							VTSettingUtil.bmpFree(bmpVgaLand);
						}
						
						VTSettingUtil.bmpFree(bmp);	// free bitmap

    					// send broad cast message to noti alter image change
    					Intent intent = new Intent("com.almero.app.vt.gui.UpdateAlterImage");
    					sendBroadcast(intent);
    				}
    	        }
    	        break;

         	case 1 :
                if(resultCode == RESULT_OK) {
                	// The camera shot goes through the crop step, and its result comes back as
                	// request 2.
                	gotoCropActivity();
                }
                break;
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public void onSdcardListener(String intentAction)
	{
		// Other actions are ignored. On a mount change the radio dialog is closed, since its
		// storage choice may no longer apply. The settings are then reloaded, which lets
		// dbGetValue reset the storage choice.
		if(intentAction.equals(Intent.ACTION_MEDIA_MOUNTED) || intentAction.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
	    	// close storage popuplist
	    	hideRadioPopup();
	    	getSetting();
			setListView();
	    }
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	boolean ret = true;
    	
		switch(item.getItemId()) {
			// The action bar's up button closes this screen.
			case android.R.id.home :				
				finish();
				break;
				
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	private void deleteTempFile()
	{
		// Both fields are cleared even if a file was already gone or could not be deleted.
		if(mTempFile != null && mTempFile.exists()) {
			mTempFile.delete();
		}
		mTempFile = null;

		if(mTempCropFile != null && mTempCropFile.exists()) {
			mTempCropFile.delete();
		}
		mTempCropFile = null;
	}

    private Intent getCameraIntent(File file)
    {
    	// The camera app is asked to write the full picture to the given file.
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
    	return intent;
    }

	private void gotoCamera()
	{
		// remove old temp file
		deleteTempFile();

		// make temp file path
		mTempFile = new File(VTSettingConst.VT_CAMERA_TEMP_PATH);
		// The crop output path is set now because the crop intent needs it after the camera
		// returns.
		mTempCropFile = new File(VTSettingConst.VT_CAMERA_TEMP_CROP_PATH);

		// goto camera
		try {
			Intent intent = getCameraIntent(mTempFile);
			startActivityForResult(intent, 1);
		}
		catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.camera_not_found, Toast.LENGTH_SHORT).show();
		}
	}

    private Intent getCropImageIntent(Uri uri)
    {
    	// Uses the same 3:4, 240 x 320 crop extras as the gallery path, with the camera file as
    	// input.
    	Intent intent = new Intent("com.android.camera.action.CROP");
    	
    	/*
    	 * aspecX, poutX : (3 >= 4 X)((240 * 4) / 3 = 320)
    	 * aspecY, poutY : (4 >= 3 Y)((320 * 3) / 4 = 240)
    	 */
		intent.setDataAndType(uri, "image/*");
		intent.putExtra( "crop", "true" );
        intent.putExtra( "aspectX", 3 );
        intent.putExtra( "aspectY", 4 );
        intent.putExtra( "outputX", 240 );
        intent.putExtra( "outputY", 320 );
        intent.putExtra( "output", Uri.fromFile(mTempCropFile) );

		return intent;
	}

	private void gotoCropActivity()
	{
		// If the camera left no file, no crop starts and nothing further happens.
		if(mTempFile != null && mTempFile.exists()) {
			Intent intent = getCropImageIntent(Uri.fromFile(mTempFile));
			startActivityForResult(intent, 2);
		}
	}
}
