package com.cynorix.msdk.analytics.base;

/**
 * Listener that the game hands to an analytics adapter through setListener.
 */
public interface IAnalyticsListener {
}
