/*
 * Persists single objects with Java serialization in files under the app's private files
 * directory, keyed by file name. saveToFile, loadFile and deleteFile must be given the same name
 * for one object. Every failure is only logged, so callers learn of a failed save only when a
 * later loadFile returns null.
 */
package com.sollario.subscriptionservice.subscription.component.io;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps Java-serialized objects in files of the app's internal files directory, one object per file name
 */
public class SavedObjectsIO
{
	/**
	 * Write the object (which must be Serializable) to the named file, replacing what the file held
	 */
	public static void saveToFile(Context context, Object object, String fileName)
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			// Opening the stream truncates any earlier content of the file before the new object
			// is written.
			fos = new FileOutputStream(context.getFileStreamPath(fileName));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				// Closing the object stream also closes the file stream under it. The file stream
				// is closed directly only when the object stream was never created.
				if (oos != null) oos.close();
				else if (fos != null) fos.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Read the object held by the named file
	 *
	 * @return the object, or null if the file does not exist or cannot be read
	 */
	public static Object loadFile(Context context, String fileName)
	{
		ObjectInputStream ois = null;
		try
		{
			File file = context.getFileStreamPath(fileName);
			if (file.exists())
			{
				ois = new ObjectInputStream(new FileInputStream(file));
				// The caller casts the result. The class must be the one written, with the same
				// serialVersionUID, or reading throws and null is returned.
				return ois.readObject();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (ois != null) ois.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Remove the named file, if any
	 */
	public static void deleteFile(Context context, String fileName)
	{
		try
		{
			context.deleteFile(fileName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
