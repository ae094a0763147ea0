/*
 * Callbacks for server errors and per-client events; every callback except errorReceived passes
 * the LlpConnection involved, letting one listener tell clients apart.
 */
package com.velrovex.chameleon;

public interface LlpServerListener
{
   void errorReceived(String context,int errorCode);
   void clientConnected(LlpConnection connection);
   void clientDisconnected(LlpConnection connection);
   void clientErrorReceived(LlpConnection connection,String context,int ecode);
   void messageReceived(LlpConnection connection,String message);
   void dataIgnored(LlpConnection connection,String data);
}
