package com.inet.setup.panels.util;

import java.util.HashMap;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * Creates simple json representation and encodes it by default with Base64
 * 
 */
public class JsonCreator
{
	/**
	 * With setup.jsonDebug=true keys and values are written and read as plain text; otherwise they
	 * are Base64 encoded.
	 */
	private static boolean jsonDebug = Boolean.toString(true)
	.equalsIgnoreCase(System.getProperty("setup.jsonDebug", "false"));
	
	/**
	 * Create a Json object from key / value pairs in the passed {@link HashMap}.
	 * 
	 * @param map
	 *            the map containing the key / value pairs
	 * @return the created json object from map (encoded with Base64)
	 */
	public static String createJsonFromMap(HashMap<String, String> map)
	{
		Set<String> jsonKeys = map.keySet();
		StringBuilder jsonString = new StringBuilder();
		jsonString.append("{");
		boolean first = true;
		for (String jsonKey : jsonKeys)
		{
			if (!first)
			{
				jsonString.append(",");
			}

			if (jsonDebug)
			{
				// In debug mode nothing is escaped, so quotes, commas or colons in keys or values
				// break createMapFromJson.
				jsonString.append("\"" + new String(jsonKey) + "\"");
			}
			else
			{
				jsonString.append("\"" + new String(Base64.encodeBase64(jsonKey.getBytes())) + "\"");
			}

			jsonString.append(":");
			
			if (jsonDebug)
			{
				// A null value throws a NullPointerException in both branches.
				jsonString.append("\"" + new String(map.get(jsonKey)) + "\"");				
			}
			else
			{
				// Base64 output never holds a comma, colon or quote, so the simple split parser
				// can read it back.
				jsonString.append("\"" + new String(Base64.encodeBase64(map.get(jsonKey).getBytes())) + "\"");
			}
			
			first = false;
		}
		jsonString.append("}");

		return jsonString.toString();
	}

	/**
	 * Create a HashMap with key / value pairs from a json object.
	 * 
	 * @param jsonString
	 *            the json object with key / value pairs
	 * @return the hashmap with key / value pairs (decoded from Base64)
	 * @throws IllegalArgumentException
	 *             if jsonString is not in correct json format
	 */
	public static HashMap<String, String> createMapFromJson(String jsonString)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		jsonString = jsonString.trim();
		if (0 == jsonString.length())
		{
			// Blank input gives an empty map instead of an exception.
			return new HashMap<String, String>();
		}
		else if (!(jsonString.startsWith("{") && jsonString.endsWith("}")))
		{
			throw new IllegalArgumentException(jsonString + " is not expected JSON object");
		}

		String jsonStringWithoutBraces = jsonString.substring(1, jsonString.length() - 1);
		if (0 == jsonStringWithoutBraces.trim().length())
		{
			return new HashMap<String, String>();
		}
		// Splitting on commas and colons assumes neither occurs inside keys or values.
		String[] splittedKeyValuePair = jsonStringWithoutBraces.split(",");

		for (String keyValuePair : splittedKeyValuePair)
		{
			String[] splittedKV = keyValuePair.split(":");
			if (splittedKV.length != 2)
			{
				throw new IllegalArgumentException(jsonStringWithoutBraces + " is not expected JSON object");
			}
			
			String jsonKey = splittedKV[0].trim();
			// Removes the surrounding quotes; at least two characters are assumed.
			jsonKey = jsonKey.substring(1, jsonKey.length() - 1);
			
			String jsonValue = splittedKV[1].trim();
			jsonValue = jsonValue.substring(1, jsonValue.length() - 1);
			
			if (jsonDebug)
			{
				map.put(jsonKey, jsonValue);
			}
			else
			{
				// getBytes and new String use the platform charset in both directions, so both
				// sides must share it.
				map.put(new String(Base64.decodeBase64(jsonKey.getBytes())), new String(Base64.decodeBase64(jsonValue
						.getBytes())));
			}
		}
		
		return map;
	}
}
