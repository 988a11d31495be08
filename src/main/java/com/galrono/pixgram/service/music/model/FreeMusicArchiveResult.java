/*
 * LoganSquare model of one result page, whose dataset array becomes the list of track models.
 */
package com.galrono.pixgram.service.music.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

/**
 * One page of Free Music Archive tracks.json.
 */
@JsonObject
public class FreeMusicArchiveResult {

    @JsonField(name = "dataset")
    public List<FreeMusicArchiveMusicTrack> dataset;

    public FreeMusicArchiveResult() {
    }
}
