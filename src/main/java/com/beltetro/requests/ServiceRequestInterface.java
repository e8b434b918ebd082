package com.beltetro.requests;

import com.beltetro.models.Albums;
import com.beltetro.models.BaseResponse;
import com.beltetro.models.Events;
import com.beltetro.models.Favourite;
import com.beltetro.models.News;
import com.beltetro.models.OTPResponse;
import com.beltetro.models.ObjAddTo;
import com.beltetro.models.ObjAddToPlaylist;
import com.beltetro.models.ObjAlbum;
import com.beltetro.models.ObjCreatePlaylist;
import com.beltetro.models.ObjId;
import com.beltetro.models.ObjLogin;
import com.beltetro.models.ObjOTPVerification;
import com.beltetro.models.ObjPayment;
import com.beltetro.models.ObjPlaylist;
import com.beltetro.models.ObjPlaylistSong;
import com.beltetro.models.ObjRating;
import com.beltetro.models.ObjRegister;
import com.beltetro.models.ObjRequestOTP;
import com.beltetro.models.Playlist;
import com.beltetro.models.Rate;
import com.beltetro.models.Songs;
import com.beltetro.models.User;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ServiceRequestInterface {

    // register the user
    @POST("userregister")
    Call<User> register(@Body ObjRegister objRegister);

    // login the user
    @POST("userslogin")
    Call<User> login(@Body ObjLogin objLogin);

    // get the all audio list
    @POST("get_audio_list")
    Call<Songs> getAllSongs(@Body ObjId objId);

    // get the news list
    @POST("get_news_list")
    Call<News> getNewsList(@Body ObjId objId);

    // get the event list
    @POST("get_event_list")
    Call<Events> getEventList(@Body ObjId objId);

    // get the favorite song list
    @POST("get_favourite_song_list")
    Call<Songs> getFavoriteSongs(@Body ObjId objId);

    // get the popular songs list
    @POST("get_popular_audio_list")
    Call<Songs> getPopularSongs(@Body ObjId objId);

    // get the album list
    @POST("get_album_list")
    Call<Albums> getAlbumList(@Body ObjId objId);

    // add to favorite list
    @POST("add_to_favourite_song_list")
    Call<Favourite> addToFavorite(@Body ObjAddTo objAddTo);

    // select album
    @POST("select_album")
    Call<Songs> selectAlbum(@Body ObjAlbum objAlbum);

    // get playlist
    @POST("get_playlist")
    Call<Playlist> getPlayList(@Body ObjId objId);

    // add to playlist
    @POST("add_playlist")
    Call<BaseResponse> addToPlaylist(@Body ObjCreatePlaylist objCreatePlaylist);

    // add to song in playlist
    @POST("add_song_in_playlist")
    Call<BaseResponse> addSongToPlaylist(@Body ObjAddToPlaylist objAddToPlaylist);

    // get playlist song
    @POST("get_playlist_song")
    Call<Songs> getPlaylistSong(@Body ObjPlaylist objPlaylist);

    // delete playlist song
    @POST("delete_playlist_song")
    Call<BaseResponse> deletePlaylistAudio(@Body ObjPlaylistSong objPlaylistSong);

    // delete playlist
    @POST("delete_playlist")
    Call<BaseResponse> deletePlaylist(@Body ObjPlaylist objPlaylist);


    // send OTP
    @POST("verification")
    Call<OTPResponse> sendOTP(@Body ObjOTPVerification objOTPVerification);

    // send OTP
    @POST("verification")
    Call<OTPResponse> sendOTP(@Body HashMap<String, String> param);

    // send OTP
    @POST("sendOTP")
    Call<BaseResponse> sendOTPForPayment(@Body ObjRequestOTP objRequestOTP);

    // do payment
    @POST("pay_payment")
    Call<BaseResponse> doPayment(@Body ObjPayment objPayment);

    // rate song
    @POST("song_rating")
    Call<Rate> rateSong(@Body ObjRating objRating);


    Call<ResponseBody> yourMethod();
}
