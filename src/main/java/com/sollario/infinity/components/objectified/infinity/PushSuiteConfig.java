/*
 * Holds three configuration strings, and toString joins them as labelled lines.
 */
package com.sollario.infinity.components.objectified.infinity;

public class PushSuiteConfig {

	public String mAppId;
	public String mKey;
	public String mSecret;

	public String toString()
	{
		return "mAppId: " +  mAppId
				+"\n\rmKey: " + mKey
				+ "\n\rmSecret: " + mSecret;
	}
}
