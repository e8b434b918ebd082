/*
 * Gson model describing an equalizer: the lowest and highest band level, the number of bands, each
 * band's level, the preset names and their count, and the selected preset. Every numeric field is
 * a short. The two lists start empty, so they are empty rather than null when their keys are
 * missing. Nothing here ties noOfBand to the size of listBand, or noOfPresets to the size of
 * listPresets.
 */
package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EqualizerData
{

	@SerializedName("max_band_range")
	private short maxBandRange;

	@SerializedName("min_band_range")
	private short minBandRange;

	@SerializedName("no_of_presets")
	private short noOfPresets;

	@SerializedName("no_of_band")
	private short noOfBand;

	@SerializedName("list_of_band")
	private ArrayList<Band> listBand=new ArrayList<Band>();

	@SerializedName("list_of_presets")
	private ArrayList<String> listPresets=new ArrayList<String>();

	/**
	 * Kept as a short like the counts; nothing here checks it against the size of listPresets.
	 */
	@SerializedName("current_preset")
	private short currentPreset;

	public short getMinBandRange(){
		return minBandRange;
	}

	public void setMinBandRange(short minBandRange){
		this.minBandRange = minBandRange;
	}

	public short getMaxBandRange(){
		return maxBandRange;
	}

	public void setMaxBandRange(short maxBandRange){
		this.maxBandRange = maxBandRange;
	}

	public short getNoOfBand(){
		return noOfBand;
	}

	public void setNoOfBand(short noOfBand){
		this.noOfBand = noOfBand;
	}

	public ArrayList<Band> getListBand(){
		return listBand;
	}

	public void setListBand(ArrayList<Band> listBand){
		this.listBand = listBand;
	}

	public ArrayList<String> getListPresets(){
		return listPresets;
	}

	public void setListPresets(ArrayList<String> listPresets){
		this.listPresets = listPresets;
	}

	public short getNoOfPresets(){
		return noOfPresets;
	}

	public void setNoOfPresets(short noOfPresets){
		this.noOfPresets = noOfPresets;
	}

	public short getCurrentPreset(){
		return currentPreset;
	}

	public void setCurrentPreset(short currentPreset){
		this.currentPreset = currentPreset;
	}
}
