package com.renrilin.messaging.message;

/**
 * Marks messages of this type as discardable.
 */
public interface IDiscardableMessage {}
