package com.sollario.infinity.components.objectified.infinity;

/**
 * Represents a feed being downloaded for a view
 * */
public class FeedDownload {

	public String target;
	public String identifier;
	public ViewConfiguration viewConfiguration;
	public State state;

}
