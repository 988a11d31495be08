/*
 * Holds one album's metadata (name, bucket id, cover path, item count, dates) plus a label and
 * sort order, and passes it between Android components as a Parcelable. The constructor and the
 * Parcel path fill the same fields except the two dates, which are never written to the parcel.
 */
package com.galrono.mediapicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class Album implements Parcelable{
    
    static ArrayList<Album> albums = new ArrayList<Album>();
    
    protected String name;
    protected String bucketId;
    protected String coverUrl;
    protected int mediaCount;
    protected Date createdTime;
    protected Date updatedTime;
    
    protected String label;
    protected int sortOrder;
    
    
    public Album(String name, String bucket_id, String cover_url, int media_count, Date created_time, Date updated_time) {
        this.name = name;
        this.bucketId = bucket_id;
        this.coverUrl = cover_url;
        this.mediaCount = media_count;
        this.createdTime = created_time;
        this.updatedTime = updated_time;
        
        // A new album starts with an empty label and sort order 0.
        this.label = "";
        this.sortOrder = 0;
    }
    
    public String getName() {
        return name;
    }
    
    public String getBucketId() {
        return bucketId;
    }
    
    public String getCoverUrl() {
        return coverUrl;
    }
    
    public int getMediaCount() {
        return mediaCount;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in Album(Parcel) exactly, and createdTime and
        // updatedTime are left out.
        dest.writeString(bucketId);
        dest.writeString(name);
        dest.writeString(coverUrl);
        dest.writeInt(mediaCount);
        dest.writeString(label);
        dest.writeInt(sortOrder);
    }
    
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel p_in) {
            return new Album(p_in);
        }
        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
    
    /**
     * Reads fields in the order writeToParcel wrote them. The two dates are not in the parcel, so
     * they stay null on an album rebuilt this way.
     */
    public Album(Parcel p_in) {
        bucketId = p_in.readString();
        name = p_in.readString();
        coverUrl = p_in.readString();
        mediaCount = p_in.readInt();
        label = p_in.readString();
        sortOrder = p_in.readInt();
    }
}
