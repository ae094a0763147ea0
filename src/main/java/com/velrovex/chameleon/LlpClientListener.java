/*
 * Callbacks reporting connect, close, received messages, ignored data and errors with codes.
 */
package com.velrovex.chameleon;

public interface LlpClientListener
{
   void connected();
   void closed();
   void messageReceived(String message);
   void dataIgnored(String data);
   void errorReceived(String context,int errorCode);
}
