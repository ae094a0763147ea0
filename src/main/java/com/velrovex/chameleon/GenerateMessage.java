/*
 * Describes itself and builds a message string from an Engine, possibly throwing
 * ChameleonException.
 */
package com.velrovex.chameleon;

public interface GenerateMessage
{
    String description();
    String generateMessage(Engine engine)
        throws ChameleonException;
}
