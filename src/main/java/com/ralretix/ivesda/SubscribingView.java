/*
 * Contract for views given startup keys and a source, exposing a subscriber.
 */
package com.ralretix.ivesda;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;

public interface SubscribingView
{
	XDataSubscriber getSubscriber();
	void setStartupData(final String[] data, XDataSource ds);
}
