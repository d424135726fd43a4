package de.galvelio.shoppinglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

	/**
	 * True from API 23 on, where permissions are asked for at run time.
	 */
	public static boolean isMarshMallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * Null when the app's files hold no such image.
	 */
	public static Bitmap loadBitmap(Context context, String name) {
		try (FileInputStream in = context.openFileInput(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static void saveBitmap(Context context, Bitmap bitmap, String name) {
		try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
