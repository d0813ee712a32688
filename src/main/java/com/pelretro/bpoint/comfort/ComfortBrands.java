package com.pelretro.bpoint.comfort;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Air-conditioner brands and, per brand, the IR model codes tried in order while pairing. A brand
 * key k is shown through the string comfort_air_brand_k. A model code becomes Appliance.status,
 * the first part of AirConditioner.format, so it stays 3 characters: with the 6 that follow it
 * fills the 9 state bytes of a schedule command.
 */
public class ComfortBrands {
	private static final String[] brands = { "daikin", "lg", "mitsubishi", "panasonic", "samsung" };

	private static final String[][] models = {
		{ "101", "102", "103" },
		{ "201", "202", "203" },
		{ "301", "302", "303" },
		{ "401", "402", "403" },
		{ "501", "502", "503" },
	};

	public static ArrayList<String> getBrands() {
		return new ArrayList<String>(Arrays.asList(brands));
	}

	public static ArrayList<String> getModels(int brandIndex) {
		return new ArrayList<String>(Arrays.asList(models[brandIndex]));
	}
}
