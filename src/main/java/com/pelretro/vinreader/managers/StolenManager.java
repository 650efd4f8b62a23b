package com.pelretro.vinreader.managers;

import com.pelretro.common.managers.HttpTask;
import com.pelretro.common.util.MLog;
import com.pelretro.vinreader.models.StolenInfo;
import com.pelretro.vinreader.util.DispatchGroup;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Singleton that asks the two stolen-vehicle services about a VIN and merges their replies into
 * one StolenInfo.
 */
public class StolenManager
{
	private static final String TAG = "StolenManager";

	private static final String BASE_URL_EUROPE = "https://www.stolencars24.eu/checkvin.php?format=xml";
	private static final String BASE_URL_AFRICA = "https://stolenvehicles.co.za/api/vehicles/";

	private static final String API_KEY = "YOUR_API_KEY";

	public interface StolenInfoCallback
	{
		void finished(StolenInfo result);
		void error(IOException exception);
	}

	private static StolenManager mStolenManager;

	public static StolenManager sharedManager()
	{
		// Created on the first call; every later call returns the same instance. Its checkVin runs
		// each check on an instance of its own.
		return mStolenManager != null ? mStolenManager : (mStolenManager = new StolenManager());
	}

	private StolenManager()
	{
	}

	/**
	 * Call VIN OnlineService from stolencars24 and  stolenvehicles and combine the results in a StolenInfo object; if we have result from both online services, the most important in the response; show the stolen
	 * @param vin the vin to be check
	 * @param callback Interface with stolen results
	 */
	public void checkVin(String vin, StolenInfoCallback callback)
	{
		checkVin(vin, true, true, callback);
		isScanned = false;
	}

	private StolenInfo stolenInfo;

	private boolean isScanned = true;

	/**
	 * Call VIN OnlineService from stolencars24 and  stolenvehicles and combine the results in a StolenInfo object
	 * @param vin the vin to be check
	 * @param europe check the vin if is stolen in Europe
	 * @param africa check the vin if is stolen in Africa
	 * @param callback interface callback with StolenInfo object populated with stolen information
	 */
	public void checkVin(String vin, boolean europe, boolean africa, StolenInfoCallback callback)
	{
		// Each check merges its replies in an instance of its own, so checks that overlap on the
		// shared manager do not mix their answers.
		if (this == mStolenManager)
		{
			new StolenManager().checkVin(vin, europe, africa, callback);
			return;
		}
		isScanned = true;
		// Cleared before any request starts, so no result from an earlier check carries over;
		// saveStolen takes the first reply it sees while this is null.
		stolenInfo = null;
		DispatchGroup g = new DispatchGroup();
		// The lambda reads the field when it runs, not now, so it gets whatever saveStolen kept by
		// then, or null if no reply was parsed.
		g.notify(() -> callback.finished(stolenInfo));
		if (europe)
		{
			g.enter();

			String url = BASE_URL_EUROPE + "&id=" + API_KEY +
					"&vin=" + vin;

			new HttpTask(new HttpTask.HttpTaskListener()
			{
				@Override
				public void onError(Error error)
				{
					MLog.e(TAG, error.toString());
					// A request that failed is done too, so the callback still gets an answer.
					g.leave();
				}

				@Override
				public void onTaskFinished(byte[] bytes)
				{
					// Decoded with the platform default charset.
					String xmlString = new String(bytes);

					try
					{
						HashMap<String, String> m = parse(xmlString);
						StolenInfo stolenInfo = new StolenInfo(m);
						stolenInfo.save();

						saveStolen(stolenInfo);
					}
					catch (XmlPullParserException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						// The group still leaves below, so finished may also run after this error.
						callback.error(e);
					}

					// Placed after both catch blocks, so a reply that fails to parse still counts
					// as done.
					g.leave();
				}
			}).execute(url);
		}
		if (africa)
		{
			g.enter();

			String url = BASE_URL_AFRICA + vin;

			new HttpTask(new HttpTask.HttpTaskListener()
			{
				@Override
				public void onError(Error error)
				{
					MLog.e(TAG, error.toString());
					// A request that failed is done too, so the callback still gets an answer.
					g.leave();
				}

				@Override
				public void onTaskFinished(byte[] bytes)
				{
					String json = new String(bytes);

					try
					{
						JSONObject jsonObject = new JSONObject(json);
						StolenInfo stolenInfo = new StolenInfo(jsonObject);
						stolenInfo.save();

						saveStolen(stolenInfo);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					g.leave();
				}
			}).execute(url);
		}
	}

	/**
	 * Merge rule: keep the first reply. Replace it with a later one if the kept rslt is "No data
	 * found". Also replace it when the later reply has another non-null rslt and the kept code is
	 * eNotFound or eInvalidVin. Only JSON replies set rslt. Example: Europe code 1, then Africa
	 * "Stolen": the Africa reply is kept.
	 */
	private void saveStolen(StolenInfo stolenInfo)
	{
		if (this.stolenInfo == null)
		{
			this.stolenInfo = stolenInfo;
		}
		if (this.stolenInfo.rslt != null && this.stolenInfo.rslt.equals("No data found"))
		{
			this.stolenInfo = stolenInfo;
		}
		if (stolenInfo.rslt != null && (!stolenInfo.rslt.equals("No data found")) &&
		    (this.stolenInfo.codeInt == StolenInfo.StolenInfoCode.eNotFound.getRawValue() ||
		     this.stolenInfo.codeInt == StolenInfo.StolenInfoCode.eInvalidVin.getRawValue()))
		{
			this.stolenInfo = stolenInfo;
		}
	}

	/**
	 * Parse the reply from stolencars24 online check
	 * @param xmlString the xml string results from the request
	 * @return a map from tag name to the tag's text
	 * @throws XmlPullParserException the exception if something unexpected happens
	 * @throws IOException the exception if something unexpected happens
	 */
	private HashMap<String, String> parse(String xmlString) throws XmlPullParserException, IOException
	{
		HashMap<String, String> hashMap = new HashMap<>();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(xmlString));
		int eventType = xpp.getEventType();
		// Holds the innermost open tag; any END_TAG clears it, so whitespace between sibling tags
		// is not stored.
		String startName = null;
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				startName = xpp.getName();
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				startName = null;
			}
			else if (eventType == XmlPullParser.TEXT && startName != null)
			{
				// Repeated tag names overwrite each other: the last text wins.
				hashMap.put(startName, xpp.getText());
			}
			eventType = xpp.next();
		}
		return hashMap;
	}
}
