/*
 * Single-method sink for text reports; implementers choose where each line goes.
 */
package com.velrovex.chameleon;

public interface Log
{
   void println(String report);
}
