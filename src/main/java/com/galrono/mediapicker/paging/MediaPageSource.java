/*
 * Loads one album's images and videos from the media store on the IO scheduler and delivers them
 * on the main thread as MediaListItem lists, inserting a header item whenever the formatted day of
 * date taken changes. fetchGroups scans the whole album, builds items for at most pageSize photos,
 * and records header positions and segment ends over every row; fetchPage reads one limit/offset
 * window instead. Items and their Media come from two static pools shared by every instance: they
 * are created by the constructor, refilled through recycle and emptied through clear.
 */
package com.galrono.mediapicker.paging;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.galrono.mediapicker.MediaPickerConstants;
import com.galrono.mediapicker.PGAppAccessor;
import com.galrono.mediapicker.model.Album;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.MediaListItem;
import com.galrono.mediapicker.pool.ObjectPool;
import com.galrono.pixgram.font.LocaleUtils;
import com.galrono.paging.source.GroupedResult;
import com.galrono.paging.source.LoadError;
import com.galrono.paging.source.PagedResult;
import com.galrono.paging.source.PagedSource;
import com.galrono.paging.source.QueryCondition;
import com.galrono.paging.util.SectionHeaders;
import com.galrono.pixgram.service.task.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MediaPageSource implements PagedSource<Album, MediaListItem> {
  /**
   * Static, so shared by all instances; both stay null until the first constructor runs, and
   * recycle, obtainMedia and obtainWrapper need them created first.
   */
  private static ObjectPool<MediaListItem> wrapperPool;
  private static ObjectPool<Media> mediaPool;

  /**
   * Creates each pool only if absent, so later instances reuse the existing pools and whatever
   * they already hold.
   */
  private void initPools() {
    if (wrapperPool == null) {
      wrapperPool = new ObjectPool<>(new WrapperFactory());
    }

    if (mediaPool == null) {
      mediaPool = new ObjectPool<>(new MediaFactory());
    }
  }

  /**
   * Skips a pool that was never created; because the pools are static, clearing through one
   * instance empties them for all.
   */
  public static void clearPools() {
    if (wrapperPool != null) {
      wrapperPool.clear();
    }

    if (mediaPool != null) {
      mediaPool.clear();
    }
  }

  /**
   * Supplies new MediaListItem objects to wrapperPool.
   */
  private static class WrapperFactory implements ObjectPool.Factory {

    @Override
    public Object create() {
      return createWrapper();
    }

    public MediaListItem createWrapper() {
      return new MediaListItem();
    }
  }

  /**
   * Supplies new Media objects to mediaPool.
   */
  private static class MediaFactory implements ObjectPool.Factory {

    @Override
    public Object create() {
      return createMedia();
    }

    public Media createMedia() {
      return new Media();
    }
  }

  /**
   * The order here must match the col* indices below, e.g. colDuration = 5 reads DURATION; adding
   * or moving a column means updating those indices.
   */
  private static String[] projection = {
    MediaStore.MediaColumns.DATA,
    MediaStore.Files.FileColumns.MEDIA_TYPE,
    MediaStore.MediaColumns.WIDTH,
    MediaStore.MediaColumns.HEIGHT,
    MediaStore.Images.Media.DATE_TAKEN,
    MediaStore.Video.Media.DURATION
  };

  private static int colData = 0;
  private static int colMediaType = 1;
  private static int colWidth = 2;
  private static int colHeight = 3;
  private static int colDateTaken = 4;
  private static int colDuration = 5;
  private static int firstColumn = colData;

  private static String[] dateTakenColumns = { MediaStore.Images.Media.DATE_TAKEN };
  private static String dateTakenOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

  private static String[] dateTakenProjection = { MediaStore.Images.Media.DATE_TAKEN };
  private static String dateTakenSortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

  private static String[] dateAddedColumns = { MediaStore.Images.Media.DATE_ADDED };
  /**
   * Newest date taken first; both queries sort by it, which lets the loops detect a new day by
   * comparing each row only with the previous one.
   */
  private static String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

  private QueryCondition condition;

  public MediaPageSource() {
    initPools();
  }

  /**
   * Reuses the caller's Calendar and format rather than allocating per row; both are mutable, so
   * each query creates its own pair.
   */
  private static String formatGroupName(SimpleDateFormat fmt, Calendar calendar, long milliseconds) {
    calendar.setTimeInMillis(milliseconds);
    return fmt.format(calendar.getTime());
  }

  /**
   * Files table of the external volume, which holds images and videos together.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static Uri filesUri() {
      return MediaStore.Files.getContentUri("external");
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static Uri limitedFilesUri(int limit, int offset) {
    return MediaStore.Files
      .getContentUri("external")
      .buildUpon()
      .encodedQuery("limit=" + offset + "," + limit)
      .build();
  }

  @Override
  public void setQuery(String word, Object subject, int scope) {
    condition = new SearchQuery(word);
  }

  @Override
  public void recycle(List<MediaListItem> results) {
    if (results == null || results.size() == 0 || !(results.get(0) instanceof MediaListItem)) {
      return;
    }

    wrapperPool.releaseAll(results);

    for (MediaListItem wrapper : results) {
      Media media = wrapper.getMedia();

      if (media == null || media.isSelected()) {
        continue;
      }

      mediaPool.release(wrapper.getMedia());
    }
  }

  @Override
  public void clear() {
    clearPools();
  }

  @Override
  public void fetchPage(Album model, int start, int range, final ResultCallback<PagedResult<MediaListItem>> callback) {
    Observer<PagedResult<MediaListItem>> observer = new Observer<PagedResult<MediaListItem>>() {
      public void onNext(PagedResult<MediaListItem> data) {
        if (callback != null) {
          callback.onResult(data, "");
        }
      }

      public void onCompleted() { }

      public void onError(Throwable e) {
        if (callback != null) {
          // On failure the callback gets an empty RangeResult with start and end -1, plus the
          // exception message.
          callback.onResult(new RangeResult(), e.getMessage());
        }
      }
    };

    Observable.just(model)
      .map(new RangeLoader(condition, start, range))
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(observer);

    if (callback != null) {
      callback.onStart();
    }
  }

  /**
   * Holder for one window: items, and start and end as inclusive row indices in the sorted album.
   */
  private static class RangeData {
    List<MediaListItem> items;
    int start;
    int end;

    public RangeData(List<MediaListItem> items, int start, int end) {
      this.items = items;
      this.start = start;
      this.end = end;
    }
  }

  private static class RangeLoader implements Func1 {
      QueryCondition condition;
      private int start;
      private int range;

      public RangeLoader(QueryCondition condition, int start, int range) {
          this.start = start;
          this.range = range;
          this.condition = condition;
      }

      @Override
      public Object call(Object o) {
          Album album = (Album) o;
          return fetchRange(album);
      }

      public PagedResult<MediaListItem> fetchRange(Album album) {
          RangeResult result = new RangeResult();
          RangeData data = queryRange(album.getBucketId(), start, range);

          result.items = data.items;
          result.start = data.start;
          result.end = data.end;

          return result;
      }
  }

  /**
   * The -1 bounds and empty list mark a result with no rows loaded.
   */
  private static class RangeResult implements PagedResult<MediaListItem> {
      private int start = -1;
      private int end = -1;
      private List<MediaListItem> items = new ArrayList<>();

      public RangeResult() {}

      @Override
      public int getStart() {
          return start;
      }

      @Override
      public int getEnd() {
          return end;
      }

      @Override
      public List<MediaListItem> getItems() {
          return items;
      }
  }

  private static RangeData queryRange(String bucketId, int offset, int limit) {
    ContentResolver contentResolver = PGAppAccessor.getAppContext().getContentResolver();

    // The bucket id is joined into the SQL text unquoted, and rows are limited to image or video
    // media types.
    String selection = "(" + MediaStore.Images.Media.BUCKET_ID + "=" + bucketId + ")";
    selection += " AND (" +
      "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")" +
      " OR " +
      "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")" + ")";

    Cursor cursor = contentResolver.query(limitedFilesUri(limit, offset), projection, selection, null, sortOrder);

    // Starts as an empty window with start = end = offset, which is what the caller gets when the
    // cursor is null or has no rows.
    RangeData data = new RangeData(new ArrayList<MediaListItem>(), offset, offset);

    if (cursor != null){
      if (!cursor.moveToFirst()) {
        cursor.close();
        return data;
      }

      SimpleDateFormat fmt = new SimpleDateFormat("MMM d, yyyy", LocaleUtils.getCurrentLocale());
      Calendar calendar = Calendar.getInstance();

      String groupName = null;
      List<MediaListItem> wrappers = new ArrayList<>();

      String path, group, fileType;
      int mediaType, width, height;
      long dateTaken, duration;
      boolean isVideo = false;

      int i = 0;

      try {
        do {
          fileType = cursor.getString(colMediaType);
          dateTaken = cursor.getLong(colDateTaken);
          path = cursor.getString(colData);
          width = cursor.getInt(colWidth);
          height = cursor.getInt(colHeight);
          // DURATION is read with getInt and widened to long.
          duration = cursor.getInt(colDuration);

          group = formatGroupName(fmt, calendar, dateTaken);

          // The first row always adds a header, since groupName starts null. groupName resets on
          // each call, so a day that spans two windows gets a header again at the top of the
          // second window.
          if (!group.equals(groupName) || !group.equalsIgnoreCase(groupName)) {
            groupName = group;
            wrappers.add(obtainWrapper(null, true, path, groupName));
          }

          // Maps the MEDIA_TYPE string to 1 for video and 0 otherwise.
          mediaType = isVideoType(fileType);
          isVideo =  mediaType == 1;

          // bucketId is passed as the album argument, and the file path serves as both local and
          // fullscreen URL.
          Media media = obtainMedia(mediaType, bucketId, path, path, dateTaken);
          media.setSize(width, height);

          if (isVideo) {
            media.setDuration(duration);
          }

          wrappers.add(obtainWrapper(media, false, path, groupName));
          i++;
        }
        while (cursor.moveToNext());

        data.items = wrappers;
        data.start = offset;
        // end is the last row index read; e.g. offset 60 with 25 rows gives 84. Header items are
        // not counted, so items.size() can exceed end - start + 1.
        data.end = offset + i - 1;
      }
      catch (RuntimeException re) {
        Log.e("Exception","exception : " + re.getMessage());
      }

      cursor.close();
    }

    return data;
  }

  private static Media obtainMedia(int mediaType, String albumUri, String localUrl, String fullscreenUrl, long dateTaken) {
    // init resets the pooled object with this row's values, so a recycled Media holds no stale
    // fields.
    Media media = mediaPool.obtain();
    media.init(mediaType, albumUri, localUrl, fullscreenUrl, dateTaken);

    return media;
  }

  private static MediaListItem obtainWrapper(Media media, boolean isHeader, String uri, String groupName) {
    MediaListItem wrapper = wrapperPool.obtain();
    // Header items are obtained with null media and isHeader true.
    wrapper.setAll(media, isHeader, uri, groupName);
    return wrapper;
  }

  @Override
  public void fetchGroups(Album model, int pageSize, final ResultCallback<GroupedResult<MediaListItem>> callback) {
    Observer<GroupedResult<MediaListItem>> observer = new Observer<GroupedResult<MediaListItem>>() {
      public void onNext(GroupedResult<MediaListItem> data) {
        if (callback != null) {
          callback.onResult(data, "");
        }
      }

      public void onCompleted() { }

      public void onError(Throwable e) {
        if (callback != null) {
          callback.onResult(new GroupedPageResult(0), e.getMessage());
        }
      }
    };

    Observable.just(model)
      .map(new PageLoader(condition, pageSize))
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(observer);

    if (callback != null) {
      callback.onStart();
    }
  }

  private static int isVideoType(String type) {
    // parseInt throws NumberFormatException, a RuntimeException, on null or non-numeric text,
    // which the query loops catch and log.
    int mediaType = Integer.parseInt(type);
    switch (mediaType) {
      case 3:
        return 1;  // video
      case 1:
      default:
        return 0;  // photo
    }
  }

  /**
   * totalCount counts every position, headers included; segments and headers stay null unless a
   * scan sets them.
   */
  private static class GroupedPageResult implements GroupedResult<MediaListItem> {
    private int totalCount;
    private int startIndex;
    private int endIndex;
    private List<MediaListItem> items;
    private List<Integer> segments;
    private SectionHeaders headers;

    public GroupedPageResult(int totalCount) {
      this.totalCount = totalCount;
      this.startIndex = this.endIndex = -1;
      this.items = new ArrayList<>();
    }

    @Override
    public int getTotalSize() {
      return totalCount;
    }

    @Override
    public int getStart() {
      return startIndex;
    }

    @Override
    public int getEnd() {
      return endIndex;
    }

    @Override
    public List<MediaListItem> getItems() {
      return items;
    }

    @Override
    public List<Integer> getSegments() {
      return this.segments;
    }

    @Override
    public SectionHeaders getHeaders() {
      return headers;
    }
  }

  private static class PageLoader implements Func1 {
      QueryCondition condition;
      int pageSize;

      public PageLoader(QueryCondition condition, int pageSize) {
          this.pageSize = pageSize;
          this.condition = condition;
      }

      @Override
      public Object call(Object o) {
          Album album = (Album) o;
          return fetchPage(album);
      }

      private String searchTerm() {
        // A null condition becomes an empty term.
        return condition == null ? "" : condition.getTerm();
      }

      public GroupedResult<MediaListItem> fetchPage(Album album) {
          GroupedPageResult result = new GroupedPageResult(0);
          String bucketId = album.getBucketId();
          PagedGroupResult pagedResult = queryGrouped(bucketId, searchTerm(), pageSize);
          result.totalCount = pagedResult.itemCount;
          result.items = pagedResult.wrappers;
          result.startIndex = 0;
          // The range covers only the loaded photos; e.g. pageSize 50 on an album of 120 photos
          // gives 0 to 49, though items also holds the headers among them.
          result.endIndex = pagedResult.photoCount - 1;
          result.segments = pagedResult.segments;
          result.headers = pagedResult.headers;

          return result;
      }
  }

  private static class PagedGroupResult {
      int itemCount;
      int photoCount;
      List<Integer> segments;
      SectionHeaders headers;
      List<MediaListItem> wrappers;

      public PagedGroupResult(List<MediaListItem> wrappers, int itemCount) {
          this.wrappers = wrappers;
          this.itemCount = itemCount;
          // photoCount starts equal to itemCount; queryGrouped overwrites both after a full scan.
          this.photoCount = itemCount;
      }
  }

  /**
   * Reads every row of the album. i counts positions, headers included; j counts photos; page
   * counts photos since the last segment end. Only the first pageSize photos, with their headers,
   * become items.
   */
  private static PagedGroupResult queryGrouped(String bucketId, String searchTerm, int pageSize) {
    ContentResolver contentResolver = PGAppAccessor.getAppContext().getContentResolver();

    String selection = "(" + MediaStore.Images.Media.BUCKET_ID + "=" + bucketId + ")";
    selection += " AND (" +
        "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")" +
        " OR " +
        "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")" + ")";

    Cursor cursor = contentResolver.query(filesUri(), projection, selection, null, sortOrder);

    PagedGroupResult result = new PagedGroupResult(new ArrayList<MediaListItem>(), 0);

    if (cursor != null){
      if (!cursor.moveToFirst()) {
        cursor.close();
        return result;
      }

      SimpleDateFormat fmt = new SimpleDateFormat("MMM d, yyyy", LocaleUtils.getCurrentLocale());
      Calendar calendar = Calendar.getInstance();

      String groupName = null, group, fileType;
      int mediaType, width, height;
      long dateTaken, duration;
      boolean isVideo = false;

      int i = 0, j = 0, page = 0;
      String data;
      List<MediaListItem> wrappers = new ArrayList<>();
      List<Integer> segments = new ArrayList<>();
      SectionHeaders headers = new SectionHeaders();

      try {
        do {
          fileType = cursor.getString(colMediaType);
          dateTaken = cursor.getLong(colDateTaken);
          data = cursor.getString(colData);
          width = cursor.getInt(colWidth);
          height = cursor.getInt(colHeight);
          duration = cursor.getInt(colDuration);

          group = formatGroupName(fmt, calendar, dateTaken);

          if (!group.equals(groupName) || !group.equalsIgnoreCase(groupName)) {
            // Records the header at position i before advancing; e.g. on the first row the header
            // is at 0 and its photo at 1.
            headers.add(i);
            ++i;

            groupName = group;

            if (j <= pageSize) {
              wrappers.add(obtainWrapper(null, true, data, groupName));
            }
          }

          ++i;
          ++page;
          ++j;

          // j has already been advanced, so photos 1 through pageSize are built; later photos are
          // only counted.
          if (j <= pageSize) {
            mediaType = isVideoType(fileType);
            isVideo = mediaType == 1;

            Media media = obtainMedia(mediaType, bucketId, data, data, dateTaken);
            media.setSize(width, height);

            if (isVideo) {
              media.setDuration(duration);
            }

            wrappers.add(obtainWrapper(media, false, data, groupName));
          }

          // a segment ends after every itemSize photos
          if (page % MediaPickerConstants.itemSize == 0) {
            // After every itemSize-th photo, records i - 1, that photo's position including all
            // headers before it, and restarts the count.
            segments.add(i - 1);
            page = 0;
          }
        }
        while (cursor.moveToNext());

        // Closes a trailing partial segment; when the photo total is a multiple of itemSize, page
        // is 0 and nothing is added.
        if (page % MediaPickerConstants.itemSize != 0) {
            segments.add(i - 1);
        }

        result.itemCount = i;
        // Capped at pageSize; e.g. 30 photos with pageSize 50 gives 30, and 120 gives 50.
        result.photoCount = j < pageSize ? j : pageSize;
        result.segments = segments;
        result.wrappers = wrappers;
        result.headers = headers;
      }
      catch (RuntimeException re) {
        Log.e("Exception","exception : " + re.getMessage());
      }

      cursor.close();
    }

    return result;
  }

  /**
   * Error value carrying a size; the only caller, the adapter in MediaPageSource$1, passes 0.
   */
  static class SimpleLoadError implements LoadError {
    private int size = 0;

    public SimpleLoadError(int size) {
      this.size = size;
    }
  }
}
