/*
 * Chooses the payload strategy: transferType 2 selects TransferEncode, and any other value selects
 * TransferNative.
 */
package com.elsalia.iot.payload;

public class TransferContext {
	
	private Transferable transferable;
	
	// currently define 1 for native, 2 for encode
	int transferType = 1;
	
	public void setTransferable(Transferable transfer) {
		this.transferable = transfer;
	}
	
	public Transferable getTransferable() {
		// A fresh instance is built on each call, replacing whatever setTransferable stored.
		this.transferable = new TransferNative();
		if(transferType == 2) {
			this.transferable = new TransferEncode();
		}		
		return this.transferable;
	}
	
	public int getTransferType() {
		return transferType;
	}
	

}
