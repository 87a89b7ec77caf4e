/*
 * Wraps a certificate file for listing and turns a .p12 file name into a display name whose first
 * dot-separated part may be Base64 encoded.
 */
package com.garsadex.ssl.service.auth;

import com.garsadex.bugreport.logger.Log;
import android.util.Base64;

import java.io.File;

/**
 * 证书文件
 */
public class CertFileListItem
{
	private static final String TAG = CertFileListItem.class.getSimpleName();

	private File mFile;

	/**
	 * Constuctor
	 */
	public CertFileListItem(File file)
	{
		mFile = file;
	}

	/**
	 * Get file
	 */
	public File getFile()
	{
		return mFile;
	}

	@Override
	public String toString()
	{
		return mFile.getName();
	}

	/**
	 * Decode certification file name
	 */
	public static String decodeCertName(File file)
	{
		String fileName = file.getName();
		// Returns null for files that do not end in .p12. The flags value 10 is Base64.URL_SAFE |
		// Base64.NO_WRAP. "name.tag.p12" becomes "decoded name (tag)" and any parts after the tag
		// are dropped; a name that is not valid Base64 is shown undecoded in the same layout.
		if (!fileName.endsWith(".p12"))
		{
			return null;
		}
		fileName = fileName.substring(0, fileName.length() - 4);//.p12
		String[] parts;
		parts = fileName.split("\\.");
		String ret = null;

		if (parts.length > 1) //name.tag.p12
		{
			try
			{
				ret = String.format("%s (%s)", new String(Base64.decode(parts[0], 10)), parts[1]);
			} catch (IllegalArgumentException e)
			{
				Log.warn(TAG, String.format("Illegal base64 encoded name, uses plain file name: %s", fileName));
				return String.format("%s (%s)", parts[0], parts[1]);
			}
		} else //name.p12
		{
			try
			{
				ret = new String(Base64.decode(fileName, 10));
			} catch (IllegalArgumentException e)
			{
				Log.warn(TAG, String.format("Illegal base64 encoded name, uses plain file name: %s", fileName));
				return fileName;
			}
		}

		return ret;
	}
}
