/*
 * Gson model carrying one flag, "is_referral", read through isIsReferral. toString prints the flag
 * under its JSON key, for example CountryDetail{is_referral = 'true'}.
 */
package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

public class CountryDetail{

	@SerializedName("is_referral")
	private boolean isReferral;

	public void setIsReferral(boolean isReferral){
		this.isReferral = isReferral;
	}

	public boolean isIsReferral(){
		return isReferral;
	}

	@Override
 	public String toString(){
		return 
			"CountryDetail{" + 
			"is_referral = '" + isReferral + '\'' + 
			"}";
		}
}
