/*
 * Callbacks for a check that finds updates, for a finished download with a success flag, and for
 * per-file download progress.
 */
package com.elsalia.dc;

import java.util.ArrayList;

public interface OTAListener {	
	void canUpdate(ArrayList<String> lstUpdate, ArrayList<String> lstCurrent);
	void DownloadCompeleted(String strName, String strVersion, String strPath, boolean bSuccess);	
	void DownloadFileProgress(String strFileName, float fFileLength);	
}
