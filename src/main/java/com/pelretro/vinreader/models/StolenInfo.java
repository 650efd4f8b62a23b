/*
 * Holds the result of one stolen-vehicle lookup as a record that Sugar ORM can save. There are
 * three ways to build it: from a map of XML tag names to their text, from a JSON reply, or from
 * explicit values. codeInt holds a raw StolenInfoCode value, and every status check decodes it
 * through fromInt. getInfoTuples turns the non-null fields into label and value pairs for display.
 */
package com.pelretro.vinreader.models;

import com.pelretro.common.util.IntegerEnum;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StolenInfo extends SugarRecord
{
	/**
	 * Each constant carries a distinct raw value from -1 to 9, and fromInt maps any other int to
	 * eUnknown.
	 */
	public enum StolenInfoCode implements IntegerEnum
	{
		noDatabase(-1),eNoParameter(0), eNotFound(1), eFoundInternally(2), eInvalidVin(3), eIpNotAllowed(4), eVinUnconfirmed(5), eFoundInItalianDatabase(6), eLimitExceeded(7),eUnknownId(8),
		eUnknown(9);

		private final int rawValue;

		StolenInfoCode(int i)
		{
			rawValue = i;
		}

		/**
		 * A linear scan over values(), so 9 and 42 both give eUnknown and cannot be told apart
		 * once decoded.
		 */
		public static StolenInfoCode fromInt(int value)
		{
			for (StolenInfoCode code : StolenInfoCode.values())
			{
				if (code.getRawValue() == value) return code;
			}
			return StolenInfoCode.eUnknown;
		}

		@Override
		public int getRawValue()
		{
			return rawValue;
		}
	}
	/**
	 * When no code is supplied, this stays at Java's default of 0, which fromInt reads as
	 * eNoParameter.
	 */
	public int codeInt;
	private String message;
	private String source;
	public String vin;
	private String licensePlate;
	private String make;
	private String model;
	private String dateStolen;
	private String regDate;
	private String displacement;
	private String diesel;
	private String colorHex;
	private String cityStolen;
	private String countryStolen;
	private String email;

	private String type;
	/**
	 * Only the JSON constructor sets this; StolenManager.saveStolen compares it with "No data
	 * found" to decide which reply to keep.
	 */
	public String rslt;
	private String engineNumber;
	private String yearr;
	private String province;
	private String descr;
	private String caseNumber;
	private String policeStation;


	public StolenInfo(){}

	/**
	 * A key missing from the map leaves its field null; rslt is never set here.
	 */
	public StolenInfo(HashMap<String, String> hashMap)
	{
		String code = hashMap.get("code");
		// Integer.parseInt throws NumberFormatException on non-numeric text such as "abc", and
		// this constructor does not catch it.
		if (code != null) this.codeInt = Integer.parseInt(code);
		this.message = hashMap.get("message");
		this.source = hashMap.get("source");
		this.vin = hashMap.get("vin");
		this.licensePlate = hashMap.get("plate");
		this.make = hashMap.get("make");
		this.model = hashMap.get("model");
		this.dateStolen = hashMap.get("dstolen");
		this.regDate = hashMap.get("regdate");
		this.displacement = hashMap.get("displacement");
		this.diesel = hashMap.get("diesel");
		this.colorHex = hashMap.get("color");
		this.cityStolen = hashMap.get("city_stolen");
		this.countryStolen = hashMap.get("country_stolen");
		this.email = hashMap.get("email");
	}

	/**
	 * Each field goes through getStr, so a key absent from the reply gives null rather than an
	 * exception.
	 */
	public StolenInfo(JSONObject jsonObject)
	{
		this.rslt = getStr(jsonObject, "result");
		this.type = getStr(jsonObject, "type");
		this.dateStolen = getStr(jsonObject, "stolen_date");
		this.vin = getStr(jsonObject, "vin_number");
		this.licensePlate = getStr(jsonObject, "reg_number");
		this.engineNumber = getStr(jsonObject, "engine_number");
		this.make = getStr(jsonObject, "make");
		this.model = getStr(jsonObject, "model");
		this.yearr = getStr(jsonObject, "year");
		this.colorHex = getStr(jsonObject, "color");
		this.province = getStr(jsonObject, "province");
		this.countryStolen = getStr(jsonObject, "last_known_location");
		this.descr = getStr(jsonObject,"description");
		this.caseNumber = getStr(jsonObject,"case_number");
		this.policeStation = getStr(jsonObject,"police_station");
		this.source = getStr(jsonObject,"source_system");
		// A result of "Stolen" gives eFoundInternally (2); any other result, including null or "No
		// data found", gives eNotFound (1).
		this.codeInt = (rslt != null && rslt.equals("Stolen"))?StolenInfoCode.eFoundInternally.getRawValue():
				StolenInfoCode.eNotFound.getRawValue();
		}

	public StolenInfo(int code, String message, String source, String vin, String licensePlate, String make, String model,
	                  String dateStolen, String regDate, String displacement, String diesel, String color,
	                  String cityStolen, String countryStolen, String email)
	{
		this.codeInt = code;
		this.message = message;
		this.source = source;
		this.vin = vin;
		this.licensePlate = licensePlate;
		this.make = make;
		this.model = model;
		this.dateStolen = dateStolen;
		this.regDate = regDate;
		this.displacement = displacement;
		this.diesel = diesel;
		this.colorHex = color;
		this.cityStolen = cityStolen;
		this.countryStolen = countryStolen;
		this.email = email;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Any exception from getString, such as a missing key, is swallowed and becomes null.
	 */
	private String getStr(JSONObject jsonObject, String param)
	{
		try
		{
			return jsonObject.getString(param);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The labels come out in a fixed order, and a null field is skipped; if every field is null,
	 * the list is empty. vin, codeInt and message never appear in the list.
	 */
	public ArrayList<Tuple> getInfoTuples()
	{
		ArrayList<Tuple> tuples = new ArrayList<>();
		if (this.source != null)
		{
			tuples.add(new Tuple("Source", this.source));
		}
		if (this.licensePlate != null)
		{
			tuples.add(new Tuple("License plate", this.licensePlate));
		}
		if (this.make != null)
		{
			tuples.add(new Tuple("Make", this.make));
		}
		if (this.model != null)
		{
			tuples.add(new Tuple("Model", this.model));
		}
		if (this.dateStolen != null)
		{
			tuples.add(new Tuple("Date stolen", this.dateStolen));
		}
		if (this.regDate != null)
		{
			tuples.add(new Tuple("Date registered", this.regDate));
		}

		if (this.displacement != null)
		{
			tuples.add(new Tuple("Displacement", this.displacement));
		}
		if (this.diesel != null)
		{
			tuples.add(new Tuple("Diesel", this.diesel));
		}
		if (this.colorHex != null)
		{
			tuples.add(new Tuple("Color", this.colorHex));
		}
		if (this.cityStolen != null)
		{
			tuples.add(new Tuple("City stolen", this.cityStolen));
		}
		if (this.countryStolen != null)
		{
			tuples.add(new Tuple("Country stolen", this.countryStolen));
		}
		if (this.email != null)
		{
			tuples.add(new Tuple("Email", this.email));
		}
		if (this.rslt != null)
		{
			tuples.add(new Tuple("Result", this.rslt));
		}
		if (this.type != null)
		{
			tuples.add(new Tuple("Type", this.type));
		}
		if (this.engineNumber != null)
		{
			tuples.add(new Tuple("Engine Number", this.engineNumber));
		}
		if (this.yearr != null)
		{
			tuples.add(new Tuple("Year", this.yearr));
		}
		if (this.province != null)
		{
			tuples.add(new Tuple("From Province", this.province));
		}
		if (this.descr != null)
		{
			tuples.add(new Tuple("Description", this.descr));
		}
		if (this.caseNumber != null)
		{
			tuples.add(new Tuple("Police Case Number", this.caseNumber));
		}
		if (this.policeStation != null)
		{
			tuples.add(new Tuple("Police Station", this.policeStation));
		}
		return tuples;
	}

	/**
	 * True for raw codes 2, 5 and 6.
	 */
	public boolean carIsStolen()
	{
		StolenInfoCode code = StolenInfoCode.fromInt(this.codeInt);
		return (code == StolenInfoCode.eFoundInternally || code == StolenInfoCode.eFoundInItalianDatabase || code == StolenInfoCode.eVinUnconfirmed);
	}

	/**
	 * True only for raw code 1, so a code such as 3 (eInvalidVin) makes both this check and
	 * carIsStolen false.
	 */
	public boolean carIsNotStolen()
	{
		return (StolenInfoCode.fromInt(this.codeInt) == StolenInfoCode.eNotFound);
	}

	/**
	 * The constructor is package-private, so only code in this package creates tuples, while any
	 * caller can read both fields.
	 */
	public static class Tuple
	{
		public final String name, value;

		Tuple(String key, String value)
		{
			this.name = key;
			this.value = value;
		}
	}
}
