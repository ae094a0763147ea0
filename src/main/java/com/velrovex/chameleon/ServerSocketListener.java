/*
 * Callbacks for server accept, listen, close, and Hl7ClientSocket connect and disconnect events.
 */
package com.velrovex.chameleon;

public interface ServerSocketListener
{
   void onAccept();
   void onListen(int port);
   void onCloseServer(int listenerId);
   void onClientConnect(Hl7ClientSocket clientSocket);
   void onClientDisconnect(Hl7ClientSocket clientSocket);
}
