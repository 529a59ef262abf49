package com.evvazo.android.betdaqplus;

import android.util.Log;

import org.json.JSONObject;

/**
 * Checks the download server for a newer app version.
 */
public class VersionUpdateHelper 
{		
	private static final String VERSION_UPDATE_URL = "EvvazoPlusLatestVersionInformation.txt";
	
	/**
	 * Returns the update URL only when the server's versionNumber is greater than currentVersion
	 * and versionUrl exists; otherwise, or on any error, returns null. Makes a blocking network
	 * call.
	 */
	public static String getVersion(int currentVersion)
	{
		String versionUrl = null;
		
		try 
		{
			HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
			String jsonString = httpRequestHelper.sendGet(EvvazoApp.baseUrlDownload,VERSION_UPDATE_URL);
			if(jsonString != null)
			{				
				// parse the new download versions json
				JSONObject jsonObj = new JSONObject(jsonString);
				if(jsonObj.has("versionNumber"))
				{
					int updateVersion = jsonObj.getInt("versionNumber");
					if(updateVersion > currentVersion)
					{
						// extract the url of the new version from the downloaded json and return it to the caller
						if(jsonObj.has("versionUrl"))
						{
					 		versionUrl = jsonObj.getString("versionUrl");
						}
					}
				}
			}
		} catch (Exception e) 
		{
			Log.e(EvvazoApp.applicationName, e.getMessage(), e);
		}

		return versionUrl;
	 }
}
