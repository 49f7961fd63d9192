/*
 * Answers Android search-suggestion queries for videos through the API. A static UriMatcher maps
 * paths under the "ru.sytario.main" authority to codes. query serves only the suggestion code: it
 * passes the search text to ApiVideo.SearchDirect and returns the Cursor that ApiVideo.convert
 * builds. getType reports a MIME type for each code, and insert, update, delete and bulkInsert
 * store nothing.
 */
package ru.sytario.main;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import androidx.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;

import ru.sytario.common.models.ApiVideo;

/**
 * Serves search suggestions for videos found through the API.
 */
public class VideoSearchProvider extends ContentProvider {

    // UriMatcher stuff
    protected static final int VIDEO = 1;
    /**
     * sUriMatcher.match returns these codes, and query and getType switch on them; any other
     * result, including UriMatcher.NO_MATCH, ends in UnsupportedOperationException.
     */
    protected static final int VIDEO_WITH_CATEGORY = 2;
    protected static final int SEARCH_SUGGEST = 3;
    protected static final int REFRESH_SHORTCUT = 4;
    /**
     * Set in onCreate, and used by query to register the returned cursor for change notifications.
     */
    private ContentResolver mContentResolver;

    /**
     * Built once when the class loads, so every instance shares the same matcher.
     */
    protected static UriMatcher sUriMatcher = buildUriMatcher();
    /**
     * Static, so all instances share it, and it holds the context from the latest onCreate.
     */
    protected static Context context;

    @Override
    public boolean onCreate() {
        boolean result;
        context = getContext();
        // With no context, onCreate reports failure by returning false and leaves mContentResolver
        // unset.
        if(context != null){
            mContentResolver = context.getContentResolver();
            result = true;
        }
        else {
            result = false;
        }
        return  result;
    }

    static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI("ru.sytario.main", "video", VIDEO);
        Log.i("SEARCH uri", "ru.sytario.main" + ">video");
        // to get details of subsets of Videos, category in the uri
        matcher.addURI("ru.sytario.main", "video/*", VIDEO_WITH_CATEGORY);
        Log.i("SEARCH uri", "ru.sytario.main" + ">video/*");
        // to get suggestions...
        matcher.addURI("ru.sytario.main", "search/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        Log.i("SEARCH uri", "ru.sytario.main" + ">" + SearchManager.SUGGEST_URI_PATH_QUERY);
        matcher.addURI("ru.sytario.main", "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        Log.i("SEARCH uri", "ru.sytario.main" + ">" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*");

        return matcher;
    }

    private static HashMap<String, String> buildColumnMap(){
        HashMap<String, String> map = new HashMap<>();

        map.put(BaseColumns._ID, BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_TEXT_2);
        map.put("category", "category");
        map.put("video_url", "video_url");
        map.put("bg_image_url", "bg_image_url");
        map.put(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE);
        map.put("studio", "studio");
        map.put(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, SearchManager.SUGGEST_COLUMN_CONTENT_TYPE);
        map.put(SearchManager.SUGGEST_COLUMN_IS_LIVE, SearchManager.SUGGEST_COLUMN_IS_LIVE);
        map.put(SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH, SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH);
        map.put(SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT, SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT);
        map.put(SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG, SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG);
        map.put(SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE, SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE);
        map.put(SearchManager.SUGGEST_COLUMN_RENTAL_PRICE, SearchManager.SUGGEST_COLUMN_RENTAL_PRICE);
        map.put(SearchManager.SUGGEST_COLUMN_RATING_STYLE, SearchManager.SUGGEST_COLUMN_RATING_STYLE);
        map.put(SearchManager.SUGGEST_COLUMN_RATING_SCORE, SearchManager.SUGGEST_COLUMN_RATING_SCORE);
        map.put(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR);
        map.put(SearchManager.SUGGEST_COLUMN_DURATION, SearchManager.SUGGEST_COLUMN_DURATION);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_INTENT_ACTION);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, BaseColumns._ID + " AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, BaseColumns._ID + " AS " +
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("SEARCH", uri.toString());
        // Only SEARCH_SUGGEST is served here; VIDEO and VIDEO_WITH_CATEGORY paths match but fall
        // to the default branch and throw.
        switch (sUriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                String rowString = "";
                // The first selection argument is taken as the search text; with no arguments, an
                // empty string is searched instead of failing.
                if (selectionArgs != null && selectionArgs.length > 0) {
                    rowString = selectionArgs[0];
                    Log.i("SEARCH", "row:" + rowString + " args" + selectionArgs.length);
                }
                // The search result goes straight to ApiVideo.convert, and the caller gets that
                // cursor.
                Cursor retCursor  = ApiVideo.convert(ApiVideo.SearchDirect(rowString));
                // Because the cursor watches the request uri, a notifyChange on that uri tells
                // clients holding it to requery.
                retCursor.setNotificationUri(mContentResolver, uri);
                return retCursor;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String ret;
        // Both video codes share one directory MIME type. Suggestion queries get the platform's
        // search-suggest directory type, and REFRESH_SHORTCUT gets the single-item type.
        switch (sUriMatcher.match(uri)) {
            // Search Suggests MIME
            case SEARCH_SUGGEST:
                ret = "vnd.android.cursor.dir/vnd.android.search.suggest";
                break;
            // shortcut MIME type
            case REFRESH_SHORTCUT:
                ret = "vnd.android.cursor.item/vnd.android.search.suggest";
                break;
            // Mime for all Videos
            case VIDEO:
                ret = "vnd.android.cursor.dir/ru.sytario.atv.video";
                break;
            // Mime for subset Videos
            case VIDEO_WITH_CATEGORY:
                ret = "vnd.android.cursor.dir/ru.sytario.atv.video";
                break;
            // unknown
            default:
                // An unmatched uri throws here rather than returning null.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return ret;
    }

    /**
     * Returns the given uri unchanged and keeps none of the values; the other write methods
     * likewise report zero rows changed.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Not used here
        return uri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Not used here
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Not used here
        return 0;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // Not used here
        return 0;
    }

}
