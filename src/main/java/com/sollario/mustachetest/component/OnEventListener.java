/*
 * Callback pair that AccuWeatherHelper calls once per finished download for each listener.
 */
package com.sollario.mustachetest.component;

/**
 * Result callback of a background job: onSuccess with the result, or onFailure with the reason.
 */
public interface OnEventListener<T>
{
	public void onSuccess(T result);

	public void onFailure(Exception exception);
}
