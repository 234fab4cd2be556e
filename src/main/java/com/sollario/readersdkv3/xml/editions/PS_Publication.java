/*
 * Plain holder that pairs a publication GUID with its edition list. The list stays null until a
 * caller assigns one.
 */
package com.sollario.readersdkv3.xml.editions;

import java.util.ArrayList;

/**
 * A publication and its editions, newest first.
 */
public class PS_Publication
{
	public String guid;
	public ArrayList<PS_Edition> editions;

	public PS_Publication()
	{
	}
}
