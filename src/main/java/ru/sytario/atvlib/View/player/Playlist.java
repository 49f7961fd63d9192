/*
 * Keeps a catalog's video array and a selected id, and finds current, next and previous by
 * scanning for that id. The array must be set and non-empty.
 */
package ru.sytario.atvlib.View.player;

import ru.sytario.common.models.ApiVideo;

/**
 * Плейлист
 */
public class Playlist {

    protected ApiVideo[] playList;
    protected int video_id;

    public void setPlayList(ApiVideo[] list){
        playList = list;
    }

    public ApiVideo[] getPlayList(){
        return playList;
    }


    public void setVideo(int id){
        video_id = id;
    }

    public ApiVideo current(){
        for(int i=0;i<playList.length;i++){
            if(playList[i].getId()==video_id) return playList[i];
        }
        return playList[0];
    }

    public ApiVideo  get(int index){
        return playList[index];
    }

    /**
     * Wraps to the first video: with ids 5, 8, 9 and 9 selected, it returns 5; an unknown id also
     * gives 5.
     */
    public ApiVideo next(){
        for(int i=0;i<playList.length-1;i++){
            if(playList[i].getId()==video_id) return playList[i+1];
        }
        return playList[0];
    }

    /**
     * Wraps to the last video: with 5 selected, or with an unknown id, it returns 9.
     */
    public ApiVideo previous(){
        for(int i=1;i<playList.length;i++){
            if(playList[i].getId()==video_id) return playList[i-1];
        }
        return playList[playList.length-1];
    }

}
