package com.renrilin.messaging;

/**
 * An item that is contained or related to an {@link IMessage}. This interface is used to estimate the size of
 * {@link IMessageItem} instance.
 * 
 */
public interface IMessageItem {
	/**
	 * @return an estimation of the item's memory usage.
	 */
	int getMessageItemSizeEstimate();
}
