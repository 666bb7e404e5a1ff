/*
 * Tests the settings screen as the launcher starts it, driving it through taps on its rows and
 * list dialogs and through fake activity results. Each test calls start() once or more, and
 * mController keeps the latest activity so a test can pause, resume or destroy it. Results are
 * checked in three places: the image files under the data folder, the rows read back through
 * VTSettingDB, and the broadcasts the application sent. Dialog clicks and broadcasts only take
 * effect after idle() drains the main looper.
 */
package com.almero.app.vtsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.vtcommon.CommConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as the launcher starts it; the gallery, camera and crop apps are played through
 * Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class VTSettingMainTest
{
    private static final String UPDATE_ACTION = "com.almero.app.vt.gui.UpdateAlterImage";

    private Application mApp;
    private ActivityController<VTSettingMain> mController;

    @Before
    public void setUp()
    {
    	mApp = RuntimeEnvironment.getApplication();
    	// The storage root outlives Robolectric's per-test folder, so each test empties it.
    	new File(CommConst.EX_MEM_PATH).mkdirs();
    	// listFiles returns null when the folder does not exist yet, as on the first run; only
    	// plain files directly inside are removed.
    	File[] old = new File(CommConst.VT_DATA_PATH).listFiles();
    	if(old != null) {
    		for(File f : old) {
    			f.delete();
    		}
    	}
    }

    private VTSettingMain start()
    {
    	// Resolving the launch intent also checks that the launcher entry points at VTSettingMain
    	// and not at some other activity.
    	Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
    	assertEquals(VTSettingMain.class.getName(), launch.getComponent().getClassName());
    	// setup() drives create, start, postCreate, resume and visible, so the screen is fully
    	// drawn before the test looks at it.
    	mController = Robolectric.buildActivity(VTSettingMain.class, launch).setup();
    	return mController.get();
    }

    private static void idle()
    {
    	// Runs queued main-looper work, such as dialog button handlers and broadcast deliveries;
    	// without it their effects would not be visible yet.
    	shadowOf(Looper.getMainLooper()).idle();
    }

    private static void writeJpeg(String path, int width, int height, int color) throws IOException
    {
    	Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	bmp.eraseColor(color);
    	try(FileOutputStream out = new FileOutputStream(path)) {
    		// Quality 100 is still lossy JPEG, which is why assertImage allows a tolerance.
    		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
    	}
    }

    private static void assertImage(String path, int width, int height, int red)
    {
    	Bitmap bmp = BitmapFactory.decodeFile(path);
    	assertEquals(width, bmp.getWidth());
    	assertEquals(height, bmp.getHeight());
    	// Only the red channel of the centre pixel is compared, within ±8; for Color.RED the
    	// expected 0xFF accepts 247 to 255.
    	assertEquals(red, Color.red(bmp.getPixel(width / 2, height / 2)), 8);
    }

    private int updates()
    {
    	int count = 0;
    	// The application shadow records every broadcast sent, so only the update action is
    	// counted; a test expecting 1 fails if the image is saved twice.
    	for(Intent intent : shadowOf(mApp).getBroadcastIntents()) {
    		if(UPDATE_ACTION.equals(intent.getAction())) {
    			count++;
    		}
    	}
    	return count;
    }

    private static int previewWidth(VTSettingMain activity)
    {
    	ImageView preview = activity.findViewById(R.id.set_item_alter_image);
    	// Assumes the preview holds a BitmapDrawable; any other drawable makes the cast throw.
    	return ((BitmapDrawable)preview.getDrawable()).getBitmap().getWidth();
    }

    private static String text(Activity activity, int id)
    {
    	return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static void chooseAlter(VTSettingMain activity, int which)
    {
    	// Items as used below: 0 restores the default image, 1 opens the gallery, 2 opens the
    	// camera.
    	shadowOf(openChoice(activity, R.id.set_item_alter_layout)).clickOnItem(which);
    	idle();
    }

    @Test
    public void opensWithDefaultImagesAndStoredSettings()
    {
    	VTSettingMain activity = start();

    	assertTrue(new File(CommConst.VT_DATA_PATH).isDirectory());
    	assertImage(VTSettingConst.VT_ALTER_QCIF_PATH, 176, 144, 0x4A);
    	assertImage(VTSettingConst.VT_ALTER_VGA_PORT_PATH, 480, 640, 0x4A);
    	// Only the small image and the portrait image are written; the landscape file must stay
    	// absent.
    	assertFalse(new File(VTSettingConst.VT_ALTER_VGA_LAND_PATH).exists());	// no landscape here
    	assertEquals(176, previewWidth(activity));
    	assertEquals("Speakerphone", text(activity, R.id.set_item_audio_sub_text));
    	assertEquals("Retry as a voice call", text(activity, R.id.set_item_call_sub_text));
    	assertEquals("Storage for captures", text(activity, R.id.set_item_storage_main_text));
    	assertEquals("Phone memory", text(activity, R.id.set_item_storage_sub_text));
    }

    @Test
    public void openingKeepsAnImageButRefillsAnEmptyOne() throws IOException
    {
    	new File(CommConst.VT_DATA_PATH).mkdir();
    	writeJpeg(VTSettingConst.VT_ALTER_QCIF_PATH, 20, 10, Color.RED);
    	// A zero-length file counts as empty and is replaced, while the valid 20×10 image above is
    	// left as it is.
    	new File(VTSettingConst.VT_ALTER_VGA_PORT_PATH).createNewFile();

    	VTSettingMain activity = start();

    	assertImage(VTSettingConst.VT_ALTER_QCIF_PATH, 20, 10, 0xFF);
    	assertEquals(20, previewWidth(activity));
    	assertImage(VTSettingConst.VT_ALTER_VGA_PORT_PATH, 480, 640, 0x4A);
    }

    @Test
    public void defaultImageOverwritesAndBroadcasts() throws IOException
    {
    	new File(CommConst.VT_DATA_PATH).mkdir();
    	writeJpeg(VTSettingConst.VT_ALTER_QCIF_PATH, 20, 10, Color.RED);
    	VTSettingMain activity = start();

    	chooseAlter(activity, 0);

    	assertImage(VTSettingConst.VT_ALTER_QCIF_PATH, 176, 144, 0x4A);
    	assertEquals(176, previewWidth(activity));
    	assertEquals(1, updates());
    }

    @Test
    public void galleryPickIsCutToEachSizeAndBroadcast() throws IOException
    {
    	VTSettingMain activity = start();
    	chooseAlter(activity, 1);

    	ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    	// Request code 0 marks the gallery pick; the crop after a camera shot uses 2.
    	assertEquals(0, pick.requestCode);
    	assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    	assertEquals("com.android.gallery3d.app.Gallery", pick.intent.getComponent().getClassName());
    	assertEquals("true", pick.intent.getStringExtra("crop"));
    	Uri output = pick.intent.getParcelableExtra("output");
    	assertEquals(VTSettingConst.VT_CAMERA_TEMP_CROP_PATH, output.getPath());

    	// The picker answers with its own content URI; the crop is read from the output file.
    	writeJpeg(output.getPath(), 480, 700, Color.RED);
    	Uri picked = Uri.parse("content://media/external/images/media/7");
    	// The picker returns a content URI that is never read; the 480×700 file is cut to both
    	// 176×144 and 480×640, and a single broadcast follows.
    	shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

    	assertImage(VTSettingConst.VT_ALTER_QCIF_PATH, 176, 144, 0xFF);
    	assertImage(VTSettingConst.VT_ALTER_VGA_PORT_PATH, 480, 640, 0xFF);
    	assertEquals(1, updates());

    	String missing = CommConst.VT_DATA_PATH + "/missing/image.jpg";
    	// Writing into a folder that does not exist neither throws nor leaves a file.
    	VTSettingUtil.bmp2jpg(BitmapFactory.decodeFile(output.getPath()), missing);
    	assertFalse(new File(missing).exists());
    }

    @Test
    public void cameraShotIsCroppedThenSavedAndBroadcast() throws IOException
    {
    	VTSettingMain activity = start();
    	chooseAlter(activity, 2);

    	ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
    	assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
    	Uri shotUri = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    	assertEquals(VTSettingConst.VT_CAMERA_TEMP_PATH, shotUri.getPath());
    	writeJpeg(shotUri.getPath(), 480, 640, Color.BLUE);
    	// The camera returns no data; its shot is expected in the EXTRA_OUTPUT file written just
    	// before.
    	shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);

    	ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
    	assertEquals(2, crop.requestCode);
    	assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
    	// The crop is fed the very file the camera wrote.
    	assertEquals(shotUri, crop.intent.getData());
    	Uri output = crop.intent.getParcelableExtra("output");
    	writeJpeg(output.getPath(), 289, 320, Color.RED);	// 289 * (176f / 289) falls just short of 176
    	shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);

    	assertImage(VTSettingConst.VT_ALTER_QCIF_PATH, 176, 144, 0xFF);
    	assertImage(VTSettingConst.VT_ALTER_VGA_PORT_PATH, 480, 640, 0xFF);
    	assertEquals(1, updates());
    }

    @Test
    public void missingAppsFallBackToAnyPickerOrShowNotice()
    {
    	VTSettingMain activity = start();
    	// With activity checks on, intents that nothing resolves are not recorded as started; the
    	// screen must then start nothing and show a toast.
    	shadowOf(mApp).checkActivities(true);

    	chooseAlter(activity, 1);
    	assertNull(shadowOf(activity).getNextStartedActivityForResult());
    	assertEquals("No gallery app found", ShadowToast.getTextOfLatestToast());
    	chooseAlter(activity, 2);
    	assertNull(shadowOf(activity).getNextStartedActivityForResult());
    	assertEquals("No camera app found", ShadowToast.getTextOfLatestToast());

    	Intent any = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    	shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(any, new ResolveInfo());
    	chooseAlter(activity, 1);
    	Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    	assertNull(pick.getComponent());
    	assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    }

    @Test
    public void cancelledOrEmptyResultsChangeNothing() throws IOException
    {
    	VTSettingMain activity = start();

    	chooseAlter(activity, 1);
    	Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    	Uri output = pick.getParcelableExtra("output");
    	writeJpeg(output.getPath(), 240, 320, Color.RED);
    	// Even with a valid output file and data URI, a cancelled result keeps the default image
    	// and sends no broadcast.
    	shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().setData(output));
    	assertImage(VTSettingConst.VT_ALTER_QCIF_PATH, 176, 144, 0x4A);
    	assertEquals(0, updates());

    	chooseAlter(activity, 2);
    	Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
    	shadowOf(activity).receiveResult(shot, Activity.RESULT_CANCELED, null);
    	// A cancelled camera result must not lead on to the crop step.
    	assertNull(shadowOf(activity).getNextStartedActivityForResult());
    	shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);	// the camera wrote no shot
    	assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void homeClosesAndClosingDeletesTempFiles() throws IOException
    {
    	VTSettingMain activity = start();
    	chooseAlter(activity, 2);
    	writeJpeg(VTSettingConst.VT_CAMERA_TEMP_PATH, 8, 8, Color.RED);
    	writeJpeg(VTSettingConst.VT_CAMERA_TEMP_CROP_PATH, 8, 8, Color.RED);

    	// clickMenuItem returns true only when the activity handled the Up item.
    	assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    	assertTrue(activity.isFinishing());
    	// Destroying the activity is the step that removes both temp files checked below.
    	mController.pause().stop().destroy();

    	assertFalse(new File(VTSettingConst.VT_CAMERA_TEMP_PATH).exists());
    	assertFalse(new File(VTSettingConst.VT_CAMERA_TEMP_CROP_PATH).exists());
    }

    private static AlertDialog openChoice(VTSettingMain activity, int layoutId)
    {
    	activity.findViewById(layoutId).performClick();
    	// Reads the dialog the click just opened, so calls must stay in open-then-read order.
    	return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(AlertDialog dialog, int which, int button)
    {
    	shadowOf(dialog).clickOnItem(which);
    	// The item click alone only moves the selection; the button decides whether it is stored.
    	dialog.getButton(button).performClick();
    	idle();
    }

    private VTSettingDB.SettingValue stored()
    {
    	return VTSettingDB.dbGetValue(mApp, false);
    }

    private void storeSdCard()
    {
    	VTSettingDB.SettingValue setting = stored();
    	// 1 is the SD card choice, as the "SD card" label in the mount test shows.
    	setting.mStorageMode = 1;
    	VTSettingDB.dbSetValue(mApp, setting);
    }

    private static void setSecondMemory(String state)
    {
    	// CommUtil.is2ndExMem reads this per-path state, so the test decides whether the second
    	// memory counts as mounted.
    	ShadowEnvironment.setExternalStorageState(new File(CommConst.EX_MEM_2ND_PATH), state);
    }

    @Test
    public void audioChoiceIsStoredAndShownAfterReopening()
    {
    	VTSettingMain activity = start();
    	AlertDialog dialog = openChoice(activity, R.id.set_item_audio_layout);
    	assertEquals("Audio mode", shadowOf(dialog).getTitle());
    	// A fresh database has audio mode 0, so the first item starts checked.
    	assertEquals(0, dialog.getListView().getCheckedItemPosition());
    	choose(dialog, 1, AlertDialog.BUTTON_POSITIVE);
    	assertEquals("Earpiece", text(activity, R.id.set_item_audio_sub_text));

    	mController.pause().stop().destroy();
    	// A new activity must read the choice back from the database, not from the old instance.
    	activity = start();
    	assertEquals("Earpiece", text(activity, R.id.set_item_audio_sub_text));
    	assertEquals(1, openChoice(activity, R.id.set_item_audio_layout).getListView().getCheckedItemPosition());
    }

    @Test
    public void callFailChoiceIsStoredAndCancelKeepsIt()
    {
    	VTSettingMain activity = start();
    	AlertDialog dialog = openChoice(activity, R.id.set_item_call_layout);
    	assertEquals("When a video call fails", shadowOf(dialog).getTitle());
    	choose(dialog, 1, AlertDialog.BUTTON_POSITIVE);
    	assertEquals(1, stored().mCallMode);
    	// Storing the call mode must not touch the other settings.
    	assertEquals(0, stored().mAudioMode);
    	assertEquals("Do not retry", text(activity, R.id.set_item_call_sub_text));

    	dialog = openChoice(activity, R.id.set_item_call_layout);
    	// The negative button drops the pick of item 0, so stored value 1 and its label stay.
    	choose(dialog, 0, AlertDialog.BUTTON_NEGATIVE);
    	assertEquals(1, stored().mCallMode);
    	assertEquals("Do not retry", text(activity, R.id.set_item_call_sub_text));
    }

    @Test
    public void storageSnapsBackAndIsResetWithoutSecondMemory()
    {
    	VTSettingMain activity = start();
    	AlertDialog dialog = openChoice(activity, R.id.set_item_storage_layout);
    	shadowOf(dialog).clickOnItem(1);
    	// Without a mounted second memory, the SD card pick snaps back to item 0 and storing
    	// writes 0.
    	assertEquals(0, dialog.getListView().getCheckedItemPosition());
    	dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    	idle();
    	assertEquals(0, stored().mStorageMode);

    	storeSdCard();
    	// On resume the stored 1 is reset to 0 because the second memory is still absent.
    	mController.pause().resume();
    	assertEquals(0, stored().mStorageMode);
    	assertEquals("Phone memory", text(activity, R.id.set_item_storage_sub_text));
    }

    @Test
    public void cardBroadcastClosesChoiceAndRereadsUntilDestroyed()
    {
    	// Mounted before start so that the SD card choice is accepted.
    	setSecondMemory(Environment.MEDIA_MOUNTED);
    	VTSettingMain activity = start();
    	AlertDialog dialog = openChoice(activity, R.id.set_item_storage_layout);
    	choose(dialog, 1, AlertDialog.BUTTON_POSITIVE);
    	assertEquals(1, stored().mStorageMode);
    	assertEquals("SD card", text(activity, R.id.set_item_storage_sub_text));	// kept while mounted
    	dialog = openChoice(activity, R.id.set_item_audio_layout);
    	setSecondMemory(Environment.MEDIA_UNMOUNTED);

    	// Calling the listener directly with EJECT closes nothing and resets nothing; only the
    	// broadcast below does.
    	activity.onSdcardListener(Intent.ACTION_MEDIA_EJECT);
    	assertTrue(dialog.isShowing());
    	assertEquals(1, stored().mStorageMode);

    	// Sent through the application so that the receiver the screen registered gets it once
    	// idle() runs.
    	mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
    	idle();
    	assertFalse(dialog.isShowing());
    	assertEquals(0, stored().mStorageMode);
    	assertEquals("Phone memory", text(activity, R.id.set_item_storage_sub_text));

    	mController.pause().stop().destroy();
    	// After destroy the receiver is gone: the second memory is still unmounted, yet the stored
    	// 1 is no longer reset to 0.
    	storeSdCard();
    	mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
    	idle();
    	assertEquals(1, stored().mStorageMode);
    }
}
