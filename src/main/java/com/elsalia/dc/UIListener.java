/*
 * Callback that receives ReceiveData and answers with a Boolean.
 */
package com.elsalia.dc;

import com.elsalia.common.ReceiveData;

public interface UIListener
{
	public Boolean recive(ReceiveData r);
}
