/*
 * Gson model for a server response that carries a list of albums under "albums_list" on top of
 * BaseResponse's fields. The list starts empty, so it is empty rather than null when the key is
 * absent.
 */
package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Albums extends BaseResponse
{

	@SerializedName("albums_list")
	private List<Album> albumsList=new ArrayList<Album>();

	public void setAlbumsList(List<Album> albumsList){
		this.albumsList = albumsList;
	}

	public List<Album> getAlbumsList(){
		return albumsList;
	}
}
