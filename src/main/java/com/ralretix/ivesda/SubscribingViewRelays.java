/*
 * A subscribing view whose label can be shown or hidden.
 */
package com.ralretix.ivesda;

public interface SubscribingViewRelays extends SubscribingView 
{
	public void setLabelVisible(boolean b);
}
