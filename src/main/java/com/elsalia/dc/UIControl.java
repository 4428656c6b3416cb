/*
 * Keeps one lazily created UIControl that passes UI command data on to DCCenter and holds a single
 * UIListener that callers can set and read back.
 */
package com.elsalia.dc;

import com.elsalia.common.SendData;

public class UIControl
{
	private static UIControl sThis;
	private SendData mSend;
	private UIListener mListener;

	public static UIControl getInstance()
	{
		if (sThis == null)
		{
			sThis = new UIControl();
			sThis.init();
		}
		return sThis;
	}

	private void init()
	{
		mThread.start();
	}

	private boolean mbStop = false;

	private Thread mThread = new Thread(new Runnable()
	{
		@Override
		public void run()
		{
		}
	});

	/**
	 * UI command
	 */
	public synchronized boolean send(SendData s)
	{
		// The result of the write is never read, so send returns true whatever DCCenter does with
		// the data.
		DCCenter.getInstance().write(s, 0);
		return true;
	}

	public void setListener(UIListener listener)
	{
		mListener = listener;
	}

	public UIListener getListener()
	{
		return mListener;
	}

}
