package com.pelretro.brewdog.bcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Turns a Bitmap into PNG bytes for a BLOB column and back. null gives null both ways.
 */
public class BitmapEncoder {

	public static byte[] encode(Bitmap bitmap){
		if(bitmap == null) return null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	public static Bitmap decode(byte[] bytes){
		if(bytes == null) return null;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
