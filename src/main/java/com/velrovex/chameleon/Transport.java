/*
 * Defines a single-method outbound channel that takes one message string per call.
 */
package com.velrovex.chameleon;

/**
 * Wrapper.checkForMessage passes this object on to Engine.parseMessage with each detected message.
 */
public interface Transport 
{
    void sendMessage(String message);
}
