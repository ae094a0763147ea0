package com.velrovex.chameleon;

/**
 * Receives connect and disconnect events for client sockets.
 */
public interface ClientSocketListener
{
   void onConnect(Hl7ClientSocket lv);
   void onCloseClient(Hl7ClientSocket lv);
   void onClientConnect(Hl7ClientSocket lv);
   void onClientDisconnect(Hl7ClientSocket lv);
}
