/*
 * Deletes files and opens output streams through the MediaStore content provider, matching rows by
 * absolute path in the DATA column. The constructor sets the content URIs only on KitKat and
 * later, and both methods check the same version first, so below it they do nothing: deletion
 * reports success and no stream is returned.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

@SuppressLint("NewApi")
public class MediaStoreHelper {
	private ContentResolver cr;
	private Uri filesUri, imagesUri;
	public MediaStoreHelper(ContentResolver cr){
		this.cr = cr;
		try{
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){			
				filesUri = MediaStore.Files.getContentUri("external");
				imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}			
		}catch(Exception e){}
	}
	
	public boolean deleteFromMediaStore(File f){
		boolean ret = true;
		try{
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
				if(f.exists()){
					if(f.isDirectory()){
						String[] children = f.list();
						// A directory with entries is never removed and reports failure.
						if(children!=null && children.length>0) return false;
					}
					
					String where = MediaStore.MediaColumns.DATA + "=?";
					String[] selectionArgs = new String[] {f.getAbsolutePath()};
				    cr.delete(filesUri, where, selectionArgs);
				    
				    if(f.exists()){
				    	//insert in media store so that 'delete' can work
				    	ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
						cr.insert(imagesUri, values);
						//then try delete with 'files'
						cr.delete(filesUri, where, selectionArgs);
				    }
				    
				    // Success is judged by the file being gone, not by the delete counts.
				    if(f.exists()) ret = false;
				}
				
			}
		}catch(Exception e){
			try{
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				// Only a SecurityException, recognised by the start of its stack trace text, turns
				// the result to false; other errors keep true.
				if(sw.toString().startsWith("java.lang.SecurityException"))ret = false;	
			}catch(Exception e2){}
		}		
		return ret;
	}
	
	public OutputStream openMediaOutputStream(File f){
		OutputStream os = null;
		try{
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT || (f.exists() && f.isDirectory())) return os;
			
			String where = MediaStore.MediaColumns.DATA + "=?";
			String[] selectionArgs = new String[] {f.getAbsolutePath()};
			//delete existing entries from 'files'
		    cr.delete(filesUri, where, selectionArgs);
			
			// Old rows for the path were removed first so this insert creates a fresh entry; a
			// null URI or any exception yields a null stream.
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
			Uri mediaFileUri = cr.insert(filesUri, values);
			if(mediaFileUri != null){
				os = cr.openOutputStream(mediaFileUri);
			}
		}catch(Exception e){
			try{
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				sw.toString().startsWith("java.lang.SecurityException");
			}catch(Exception e2){}
		}		
		return os;
	}
}
