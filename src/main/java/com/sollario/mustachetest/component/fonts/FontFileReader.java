/*
 * Extracts the PostScript name from raw TrueType/OpenType bytes. readTTF loads the whole stream
 * into memory and finds the "name" table record. readName then scans that table's records. The
 * readUShort and readULong helpers decode big-endian numbers at byte offsets. Every offset taken
 * from the file is checked against the array length before it is used, so short or damaged data
 * gives null instead of reading past the end.
 */
package com.sollario.mustachetest.component.fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the "name" table of a TrueType/OpenType font file. Layout (all numbers big-endian):
 * offset table (sfnt version, numTables, ...) then 16-byte table records (tag, checksum, offset,
 * length); the name table holds a header (format, count, stringOffset) then 12-byte name records
 * (platformID, encodingID, languageID, nameID, length, offset).
 */
public class FontFileReader
{
	protected static final int NAME_ID_POSTSCRIPT = 6;
	protected static final int PLATFORM_MAC = 1;
	protected static final int PLATFORM_WINDOWS = 3;
	protected static final int PLATFORM_UNICODE = 0;

	/**
	 * Reads the whole stream and closes it.
	 *
	 * @return the parsed font, or null when the data is not a font with a name table
	 */
	public static TTFFile readTTF(InputStream stream) throws IOException
	{
		byte[] data;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = stream.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			data = out.toByteArray();
		}
		finally
		{
			stream.close();
		}

		// Twelve bytes is the size of the offset table. numTables sits at offset 4 within it.
		if (data.length < 12)
			return null;

		int numTables = readUShort(data, 4);
		int nameTableOffset = -1;
		for (int i = 0; i < numTables; i++)
		{
			// Records start right after the 12-byte offset table. For example, table i=2 has its
			// record at 12 + 32 = 44, its tag at bytes 44–47 and its table offset at 52.
			int record = 12 + (i * 16);
			if (record + 16 > data.length)
				break;

			String tag = new String(data, record, 4, "US-ASCII");
			if ("name".equals(tag))
			{
				nameTableOffset = (int) readULong(data, record + 8);
				break;
			}
		}

		// The name table header needs 6 bytes (format, count, stringOffset) before readName may
		// read count and stringOffset.
		if (nameTableOffset < 0 || nameTableOffset + 6 > data.length)
			return null;

		// A font whose name table has no usable id-6 entry still yields a TTFFile, with a null
		// name.
		return new TTFFile(readName(data, nameTableOffset, NAME_ID_POSTSCRIPT));
	}

	/**
	 * Finds the name with the given id; a Windows or Unicode (UTF-16) entry is preferred over a Mac
	 * (Roman, read as ASCII) one.
	 */
	protected static String readName(byte[] data, int tableOffset, int nameId) throws IOException
	{
		int count = readUShort(data, tableOffset + 2);
		// Record offsets are relative to the string storage, whose start is itself relative to the
		// table start.
		int stringStorage = tableOffset + readUShort(data, tableOffset + 4);

		String macName = null;
		for (int i = 0; i < count; i++)
		{
			int record = tableOffset + 6 + (i * 12);
			if (record + 12 > data.length)
				break;

			int platformId = readUShort(data, record);
			int recordNameId = readUShort(data, record + 6);
			int length = readUShort(data, record + 8);
			int offset = stringStorage + readUShort(data, record + 10);

			if (recordNameId != nameId || offset + length > data.length)
				continue;

			if (platformId == PLATFORM_WINDOWS || platformId == PLATFORM_UNICODE)
			{
				// The first Windows or Unicode match returns at once, even when a Mac entry was
				// seen earlier.
				return new String(data, offset, length, "UTF-16BE").trim();
			}
			else if (platformId == PLATFORM_MAC && macName == null)
			{
				// Mac entries are decoded as ISO-8859-1, one byte per character. Only the first
				// Mac match is kept, as the fallback.
				macName = new String(data, offset, length, "ISO-8859-1").trim();
			}
		}
		return macName;
	}

	protected static int readUShort(byte[] data, int offset)
	{
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
	}

	protected static long readULong(byte[] data, int offset)
	{
		// Combines two unsigned shorts into a 32-bit unsigned value held in a long. The caller
		// casts it to int.
		return ((long) readUShort(data, offset) << 16) | readUShort(data, offset + 2);
	}
}
