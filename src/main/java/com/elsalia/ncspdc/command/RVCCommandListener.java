package com.elsalia.ncspdc.command;

/**
 * Used by whom who want to listen to all the message that the
 * DC has received (thus all the data that changed happen)
 */
public interface RVCCommandListener {
   /**
    * Called once for each received message.
    */
   public void StatusUpdate(RVCDataFormat data);
}
