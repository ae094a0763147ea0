/*
 * Callback interface whose four methods each receive the Hl7ClientSocket that the event concerns.
 */
package com.velrovex.chameleon;

public interface ClientSocketListener
{
   void onConnect(Hl7ClientSocket clientSocket);
   void onCloseClient(Hl7ClientSocket clientSocket);
   void onClientConnect(Hl7ClientSocket clientSocket);
   void onClientDisconnect(Hl7ClientSocket clientSocket);
}
