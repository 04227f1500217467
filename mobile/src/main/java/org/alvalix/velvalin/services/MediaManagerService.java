/*
 * Lets an activity pick an image with the system chooser or from a given Uri, reads that content
 * into a byte array and hands it to a listener. It also turns base64 text or a bitmap into a JPEG
 * file in an album folder under external storage, and loads bitmaps back from a file path or a Uri
 * string. selectImage stores the listener and starts the chooser, so the hosting activity must
 * pass its own onActivityResult call on to this class for the listener to hear anything.
 * selectImageWithUri skips the chooser by building the result intent itself and calling
 * onActivityResult directly. selectImage needs the context to be an Activity.
 */
package org.alvalix.velvalin.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;
import org.alvalix.velvalin.utils.delegates.OnMediaManagerImageSelectedListener;
import org.alvalix.nettalkcommon.utils.Logger;
import org.velvalin.nettalktext.R;

public class MediaManagerService 
{
    /**
     * Appended both to the file written and to the path returned, so the two stay in step.
     */
    private static final String IMAGE_EXTENSION = ".jpg";
    
    public static final String FORWARD_SLASH = "/";
    
    /**
     * Request code for the chooser; onActivityResult ignores results that carry any other code.
     */
    public static final int PICK_IMAGE = 300;
    
    private Context mContext;
    
    /**
     * Replaced by every select call, so only the most recent caller gets the result.
     */
    private OnMediaManagerImageSelectedListener mListener;
    
    public MediaManagerService(Context ctx)
    {
        this.mContext = ctx;
    }
    
    public void selectImage(OnMediaManagerImageSelectedListener listener)
    {
        // set the listener
        this.mListener = listener;
        
        Intent intent = new Intent();

        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);
        
        // create the intent
        Intent intentChooser = Intent.createChooser(intent, this.mContext.getResources().getString(R.string.string_pick_image));
        
        ((Activity) this.mContext)
            .startActivityForResult(intentChooser, MediaManagerService.PICK_IMAGE);
    }
    
    public void selectImageWithUri(Uri uriToHandle, OnMediaManagerImageSelectedListener listener)
    {
        // With a null Uri the method returns before the listener is stored, so no callback
        // happens.
        if (uriToHandle == null) return;
        
        // set the listener
        this.mListener = listener;
        
        // create the intent to hold the data
        Intent intent = new Intent();
        intent.setData(uriToHandle);
        
        // will now process the request as it is
        this.onActivityResult(MediaManagerService.PICK_IMAGE, Activity.RESULT_OK, intent);
    }
    
    /**
     * Does nothing on cancel or on a foreign request code. On success it reports true with the
     * bytes and the Uri. Any exception while opening or reading reports false with nulls.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MediaManagerService.PICK_IMAGE && resultCode == Activity.RESULT_OK)
        {
            if (data == null)
                return;
            
            Logger.d("", "################################ getting just selected the image: " + data.getData());
            
            try
            {
                InputStream stream = mContext.getContentResolver().openInputStream(data.getData());
                byte[] image = getBytes(stream);
                stream.close();
                
                if (this.mListener != null)
                    this.mListener.onMediaManagerImageSelected(true, image, data.getData());
            }
            catch(Exception e)
            {
                Logger.d("", "##################### oops...... unable to process.....: " + e.getMessage());
                
                if (this.mListener != null)
                    this.mListener.onMediaManagerImageSelected(false, null, null);
            }
        }
    }
    
    // SAVE IMAGE TO STORAGE
    public String saveToInternalStorage(String avatar)
    {
        if (Validator.isNullOrEmpty(avatar))
            return null;
        
        // convert from base64
        byte[] imageAsBytes = Base64.decode(avatar.getBytes(),Base64.DEFAULT);
            
        // get as bitmap
        Bitmap img = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        
        // will save the image
        return this.saveToInternalStorage(img);
    }
    
    /**
     * Writes to external storage root + "/" + album name + "/" + epoch millis + ".jpg". For
     * example, a time of 1234 ms gives 1234.jpg.
     */
    public String saveToInternalStorage(Bitmap bitmapImage)
    {   
        if (bitmapImage == null)
            return null;
        
        // will keep the file as the save_path/album_name/iamge_name
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                       FORWARD_SLASH +
                       ConfigurationPreferences.UTILS_CUSTOM_ALBUM_NAME;
            
        // The file name is the current time in milliseconds, so saves made at different moments
        // get different names.
        String imageName = Long.toString(new Date().getTime());
        
        // get the save path
        File mypath = new File(file_path);

        // mkdirs also creates any missing parent folders.
        if (!mypath.exists())
            mypath.mkdirs();
    
        mypath = new File(mypath, imageName + MediaManagerService.IMAGE_EXTENSION);
    
        FileOutputStream fos = null;
        
        try 
        {       
            // The bitmap is compressed as JPEG at quality 85 of 100 straight into this stream.
            fos = new FileOutputStream(mypath);
         
         // Use the compress method on the BitMap object to write image to
         // the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 85, fos);      
            fos.flush();
            fos.close();
            
            // scan the file so it becomes visible to other apps
            this.MakeSureFileWasCreatedThenMakeAvabile(mypath);
        } 
        catch (FileNotFoundException e)
        {
            Logger.d("", "#### unable to save image: " + e.getMessage());
        } 
        catch (IOException e) 
        {
            Logger.d("", "### unable to save image: " + e.getMessage());
        }
        
        // return the save storage path
        return file_path + MediaManagerService.FORWARD_SLASH + imageName + MediaManagerService.IMAGE_EXTENSION;
    }
    
    // GET IMAGE FROM STORAGE
    public Bitmap getFromInternalStorage(String imageToLoad)
    {
        if (Validator.isNullOrEmpty(imageToLoad))
            return null;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 decodes at four bytes per pixel and keeps alpha.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
        return BitmapFactory.decodeFile(imageToLoad, options);
    }
    
    /**
     * Unlike getFromInternalStorage, which takes a plain file path, this parses the string as a
     * Uri and opens it through the content resolver. Any failure is logged and gives null.
     */
    public Bitmap getFromStorage(String imageToLoad)
    {
        Logger.d("", "############################### Will try to get the following image: " + imageToLoad);
        
        if (!Validator.isNullOrEmpty(imageToLoad))
        {
            try
            {	
            	Uri imageUri = Uri.parse(imageToLoad);
                
                if (imageUri != null)
                {
                	Logger.d("", "########################## successfully converted to uri: " + imageUri);
                	
                	InputStream stream = mContext.getContentResolver().openInputStream(imageUri);
                	
                	Logger.d("", "########################## successfully converted to inputStream: " + stream);
                	
                	BufferedInputStream image = new BufferedInputStream(stream);
                	
                	Logger.d("", "########################## successfully created the buffer: " + image);
                	
                	Bitmap bitmap = BitmapFactory.decodeStream(image);
                	image.close();
                	return bitmap;
                }
            }
            catch(Exception e)
            {
            	Logger.d("", "#### Unable to get image from storage: " + e.getMessage());
            }
        }
        
        return null;
    }
    
	// * done on save to allow the file to be picked up and accessible to new intents
	private void MakeSureFileWasCreatedThenMakeAvabile(File file)
	{
		// Scanning adds the new file to the media store so galleries and other apps can find it.
		// The callback only logs.
		MediaScannerConnection.scanFile(mContext, 
				new String[] { file.toString() } , 
				null,
				new MediaScannerConnection.OnScanCompletedListener()
		{
			public void onScanCompleted(String path, Uri uri) 
			{
				Logger.d("ExternalStorage", "Scanned " + path + ":");
				Logger.d("ExternalStorage", "-> uri=" + uri);
			}
		});
	}
	
	/**
	 * Reads 1024-byte chunks until read returns -1. For 2500 bytes that is 1024, 1024 and 452,
	 * then -1. The caller closes the stream.
	 */
	private byte[] getBytes(InputStream inputStream) throws IOException 
	{
	    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	    int bufferSize = 1024;
	    byte[] buffer = new byte[bufferSize];

	    int len = 0;
	    
	    while ((len = inputStream.read(buffer)) != -1) 
	    {
	        byteBuffer.write(buffer, 0, len);
	    }
	    
	    return byteBuffer.toByteArray();
	}
}
