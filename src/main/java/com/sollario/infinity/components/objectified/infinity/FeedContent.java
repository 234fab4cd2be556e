/*
 * Stores a tree of feed data, moves it through Android Parcels and reads values by dotted path.
 * writeToParcel and the Parcel constructor use one layout: for strings, then objs, then arrays, a
 * count (or -1 for a null or empty map) followed by the entries, with nested nodes handled
 * recursively through CREATOR. get, stepDown, toString and both parcel methods catch exceptions,
 * print them and fall back instead of throwing.
 */
package com.sollario.infinity.components.objectified.infinity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a single node in the feed, holding string values, nested objects and arrays of nodes.
 * 
 * */
public class FeedContent implements  Parcelable {

	/**
	 * Any of the three maps may be null, and each method checks before use.
	 */
	public HashMap<String, String> strings;
	public HashMap<String, FeedContent> objs;
	/**
	 * A path segment of the form name[N] picks one element. A plain segment naming an array makes
	 * stepDown search every element.
	 */
	public HashMap<String, ArrayList<FeedContent>> arrays;
	
	
	/**
	 * Android rebuilds nodes through this, and readParcelable and readArrayList below rely on it
	 * for nested nodes.
	 */
	public static final Parcelable.Creator<FeedContent> CREATOR
    = new Parcelable.Creator<FeedContent>() {
		public FeedContent createFromParcel(Parcel in) {
		    return new FeedContent(in);
		}
	
		public FeedContent[] newArray(int size) {
		    return new FeedContent[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads what writeToParcel wrote, in the same order, and -1 leaves that map null. The four
	 * branches differ only in which maps get filled, and each one still reads the later counts so
	 * the read position stays in step. Example: a node with two strings and nothing else is read
	 * as 2, key, value, key, value, -1, -1.
	 */
	public FeedContent(Parcel in)
	{
		try
		{
			
			int stringCount = in.readInt();
			if(stringCount != -1)
			{ 
				this.strings = new HashMap<String, String>();
				for(int x = 0; x < stringCount; x++)
				{
					String key = in.readString();
					String value = in.readString();
					strings.put(key, value);
				}
				
				int objCount = in.readInt();
				if(objCount != -1)
				{ 
					this.objs = new HashMap<String, FeedContent>();
					for(int x = 0; x < objCount; x++)
					{
						String key = in.readString();
						FeedContent objValue = in.readParcelable(FeedContent.class.getClassLoader());
						objs.put(key, objValue);
					}
					
					int arrayCount = in.readInt();
					if(arrayCount != -1)
					{ 
						this.arrays = new HashMap<String, ArrayList<FeedContent>>();
						for(int x = 0; x < arrayCount; x++)
						{
							String key = in.readString();
							// This pairs with writeList, and each element is rebuilt through
							// CREATOR.
							ArrayList<FeedContent> arrayValues = in.readArrayList(FeedContent.class.getClassLoader());
							arrays.put(key, arrayValues);
						}
					}

					
				}
				else
				{
					int arrayCount = in.readInt();
					if(arrayCount != -1)
					{ 
						this.arrays = new HashMap<String, ArrayList<FeedContent>>();
						for(int x = 0; x < arrayCount; x++)
						{
							String key = in.readString();
							ArrayList<FeedContent> arrayValues = in.readArrayList(FeedContent.class.getClassLoader());
							arrays.put(key, arrayValues);
						}
					}
				}


			}
			else
			{
				int objCount = in.readInt();
				if(objCount != -1)
				{ 
					this.objs = new HashMap<String, FeedContent>();
					for(int x = 0; x < objCount; x++)
					{
						String key = in.readString();
						FeedContent objValue = in.readParcelable(FeedContent.class.getClassLoader());
						objs.put(key, objValue);
					}
					
					int arrayCount = in.readInt();
					if(arrayCount != -1)
					{ 
						this.arrays = new HashMap<String, ArrayList<FeedContent>>();
						for(int x = 0; x < arrayCount; x++)
						{
							String key = in.readString();
							ArrayList<FeedContent> arrayValues = in.readArrayList(FeedContent.class.getClassLoader());
							arrays.put(key, arrayValues);
						}
					}
				}
				else
				{
					int arrayCount = in.readInt();
					if(arrayCount != -1)
					{ 
						this.arrays = new HashMap<String, ArrayList<FeedContent>>();
						for(int x = 0; x < arrayCount; x++)
						{
							String key = in.readString();
							ArrayList<FeedContent> arrayValues = in.readArrayList(FeedContent.class.getClassLoader());
							arrays.put(key, arrayValues);
						}
					}
				}				
				
			}
				

		}
		catch(Exception e)
		{
			// A malformed parcel stops reading here, and the node keeps whichever maps were
			// already filled.
			e.printStackTrace();
		}
	}
	

	
	public FeedContent()
	{
		
	}
	
	/**
	 * Looks up a value in the node, including dot notation: "key1" returns
	 * strings.get("key1"), "parent.child" descends into nested nodes, and
	 * "items[0].child" descends into the given element of an array.
	 * 
	 * @param path - Node key to look for string or object value
	 * 
	 * @return {@link String} of value mapped for the specified path in node, or an empty string
	 * */
	public String get(String path)
	{
		try
		{
		
			// An exact key is tried first, so a value stored under a key that contains dots is
			// returned without descending.
			if(strings != null)
			{
				if(strings.containsKey(path))
				{
					return strings.get(path);
				}
			}
				
			// A dotless path that misses strings returns "", so "items[0]" on its own is not
			// resolved.
			if(path.contains("."))
			{
				String[] arrayHierarchy = path.split("\\.");
				int hierarchyLength = arrayHierarchy.length;
				if(!arrayHierarchy[0].contains("["))
				{
					return stepDown(this, arrayHierarchy, 0,  hierarchyLength);
				}
				else
				{
					if(this.arrays != null && this.arrays.size() > 0)
					{
						// For a first segment like "items[2]", the key is the text before "[" and
						// the index is the text between "[" and the last character.
						String arrayKey = arrayHierarchy[0].substring(0, arrayHierarchy[0].indexOf("["));
						ArrayList<FeedContent> updatedChildren = arrays.get(arrayKey);
						
						if(updatedChildren != null)
						{
							String valueNumber = arrayHierarchy[0].substring(arrayHierarchy[0].indexOf("[") + 1, arrayHierarchy[0].length() - 1);
							// A non-numeric or out-of-range index throws, is caught below, and
							// yields "".
							Integer x = Integer.parseInt(valueNumber);
							
							FeedContent child = updatedChildren.get(x);
							
							if(child != null)
							{
								// Tries stepDown on the chosen element from each start segment and
								// returns the first non-empty result. For "items[2].title", start
								// 0 looks for an entry named "items[2]" inside the element and
								// normally finds nothing. Start 1 is the last segment, so it
								// returns element.get("title").
								for(int i = 0; i < arrayHierarchy.length; i++)
								{
									String output = stepDown(child, arrayHierarchy, i,  hierarchyLength);
									if(!output.equals(""))
									{
										return output;
									}
								}
							}
						}
					}
				}
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// This is returned both for no match and for a stored empty value.
		return "";

	}
	
	/**
	 * Looks up the remaining keys of a dot notation path, starting at the given node.
	 * 
	 * @param baseObject - node to look in
	 * @param arrayHierarchy - array of string keys to look for
	 * @param curIndex - current index to be looking for
	 * @param hierarchyLength - max node depth
	 * 
	 * @return {@link String} of  value or nested values in nodes  matching the specified keys
	 * */
	protected String stepDown(FeedContent baseObject, String[] arrayHierarchy, int curIndex, int hierarchyLength)
	{
		try
		{


			if(baseObject != null)
			{
				String key = arrayHierarchy[curIndex];
				int newIndex = curIndex + 1;
				// On the last segment the leaf is read with get. Since split segments contain no
				// dot, it is found only in strings.
				if(newIndex == hierarchyLength)
				{
					String output = baseObject.get(key);
					return output;
				}
				else
				{
					// An objs child is searched first, and the arrays are tried only if that gives
					// "".
					if(baseObject.objs != null && baseObject.objs.size() > 0)
					{
						FeedContent updatedBaseObject = baseObject.objs.get(key);
						String output = stepDown(updatedBaseObject, arrayHierarchy, newIndex,  hierarchyLength);
						if(!output.equals(""))
						{
							return output;
						}
					}
					if(baseObject.arrays != null && baseObject.arrays.size() > 0)
					{
						// Each element is tried in order and the first non-empty result wins.
						// Example: for "items.title" where only the second of three nodes has
						// title, the first gives "" and the second's value is returned.
						ArrayList<FeedContent> updatedChildren = baseObject.arrays.get(key);
						if(updatedChildren != null)
						{
							Iterator<FeedContent> updatedChildrenIterator = updatedChildren.iterator();
							while(updatedChildrenIterator.hasNext())
							{
								FeedContent child = updatedChildrenIterator.next();
								if(child != null)
								{
									String output = stepDown(child, arrayHierarchy, newIndex,  hierarchyLength);
									if(!output.equals(""))
									{
										return output;
									}
								}

							}
						}
					}
				}
				
				
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return "";
	}

	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		try
		{
			// An empty map is written like a null one, as -1, so after a round trip empty maps
			// come back null.
			if(strings != null && strings.size() > 0)
			{
				int stringCount = strings.size();
				out.writeInt(stringCount);
				for(Map.Entry<String, String> stringContainer : strings.entrySet())
				{
					String key = stringContainer.getKey();
					String value = stringContainer.getValue();
					
					out.writeString(key);
					out.writeString(value);
				}
			}
			else
			{
				out.writeInt(-1);
			}
			
			if(objs != null && objs.size() > 0)
			{
				int objCount = objs.size();
				out.writeInt(objCount);
				for(Map.Entry<String, FeedContent> objContainer : objs.entrySet())
				{
					String key = objContainer.getKey();
					FeedContent value = objContainer.getValue();
					
					out.writeString(key);
					// Nested nodes are written through their own writeToParcel, recursively down
					// the tree.
					out.writeParcelable(value, 0);
				}
			}
			else
			{
				out.writeInt(-1);
			}
			

			if(arrays != null && arrays.size() > 0)
			{
				int arrayCount = arrays.size();
				out.writeInt(arrayCount);
				for(Map.Entry<String, ArrayList<FeedContent>> arrayContainer : arrays.entrySet())
				{
					String key = arrayContainer.getKey();
					ArrayList<FeedContent> values = arrayContainer.getValue();
					
					out.writeString(key);
					out.writeList(values);
				}
			}
			else
			{
				out.writeInt(-1);
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		
	}
	
	@Override
	public String toString() {
		
		String toString = "";
		try
		{
			if(strings != null)
			{
				for(Map.Entry<String, String> stringContainer : strings.entrySet())
				{
					String key = stringContainer.getKey();
					toString += " Key: " + key + "\n";
					String value = stringContainer.getValue();
					// Values longer than 17 characters are cut to their first 17. Nested nodes and
					// array elements below are rendered in full by recursion.
					if(value.length() > 17)
					{
						toString += " Value: " + value.substring(0,17) + "\n";
					}
					else
					{
						toString += " Value: " + value + "\n";
					}
					
				}
			}
			
			if(objs != null)
			{

				for(Map.Entry<String, FeedContent> objContainer : objs.entrySet())
				{
					String key = objContainer.getKey();
					toString += "\tKey: " + key + "\n";
					FeedContent value = objContainer.getValue();
					toString += " Value: " + value.toString() + "\n";
				}
			}

			if(arrays != null)
			{

				for(Map.Entry<String, ArrayList<FeedContent>> arrayContainer : arrays.entrySet())
				{
					String key = arrayContainer.getKey();
					toString += "\tKey: " + key + "\n";
					ArrayList<FeedContent> values = arrayContainer.getValue();
					if(values != null && values.size() > 0)
					{
						for(FeedContent child : values)
						{
							toString += "\tValue: " + child.toString() + "\n";
						}
					}

				}
			}
			
		}
		catch(Exception ex)
		{
			// A null string value, nested node or array element throws above, and the whole output
			// becomes "[none]".
			ex.printStackTrace();
			toString = "[none]";
		}
			
			
		return toString;
	}

	
	
}
