package com.welnemex.amxtherma.events;

/**
 * Super interface for all eventbus messages. All {@code Events} must implement this.
 */
public interface BusEvent {
}
