/*
 * Holds one equalizer band's level as a short, which Gson maps from "band_level". The no-argument
 * constructor lets Gson create the object before it fills the field.
 */
package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

public class Band
{

	@SerializedName("band_level")
	private short bandLevel;
	
	public Band(short bandLevel)
	{
		this.bandLevel = bandLevel;
	}
	
	public Band(){}

	public short getBandLevel(){
		return bandLevel;
	}

	public void setBandLevel(short bandLevel){
		this.bandLevel = bandLevel;
	}
}
