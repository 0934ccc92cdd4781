/*
 * Caches, per user and per conversation, lists of durations recording which spans of message
 * history are covered, and persists them as JSON in a content provider table. Each duration holds
 * a newer start and an older end, and lists are kept newest first without overlaps. locateStart
 * and locateEnd binary-search on that order, so insertRange and getGapAfter are only correct on
 * lists already in that shape. A caller loads a list with loadTimeLine, edits it in place with
 * insertRange or sortAndMerge, reads gaps, then writes it back with saveTimeLine.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alibaba.mobileim.channel.cloud.itf.CloudSyncRequestTimeDuration;
import com.alibaba.wxlib.log.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeLineManager {
	/**
	 * Conversation id to its duration list; null until the first loadTimeLine or saveTimeLine.
	 * Callers get these same list objects, so their edits change the cache.
	 */
	private Map<String, List<CloudSyncRequestTimeDuration>> timeLines;
	/**
	 * One instance per user id, created on first request and never removed from this map.
	 */
	private static Map<String, TimeLineManager> instanceMap = new HashMap<String, TimeLineManager>();
	private TimeLineManager(){
		
	}
	public synchronized static TimeLineManager getInstance(String userid){
		TimeLineManager instance = instanceMap.get(userid);
		if (instance == null){
			instance = new TimeLineManager();
			instanceMap.put(userid, instance);
		}
		return instance;
	}
	/**
	 * Sorts newest first by start time, then folds overlapping or touching durations together,
	 * changing the list and its elements in place.
	 */
	synchronized void sortAndMerge(List<CloudSyncRequestTimeDuration> timeLine) {
		//1.排序
		CloudSyncRequestTimeDuration tempPeriod = new CloudSyncRequestTimeDuration();
		if (timeLine == null || timeLine.size() == 0) {
			return;
		}
		// Bubble sort that swaps start and end values between elements rather than swapping the
		// objects, so a reference held to an element sees its values change.
		for (int i = 0; i < timeLine.size() - 1; i++) {
			for (int j = 0; j < timeLine.size() - i - 1; j++) {
				if (timeLine.get(j).getStartTime() < timeLine.get(j + 1).getStartTime()) {
					tempPeriod.setStartTime(timeLine.get(j).getStartTime());
					tempPeriod.setEndTime(timeLine.get(j).getEndTime());
					timeLine.get(j).setStartTime(timeLine.get(j + 1).getStartTime());
					timeLine.get(j).setEndTime(timeLine.get(j + 1).getEndTime());
					timeLine.get(j + 1).setStartTime(tempPeriod.getStartTime());
					timeLine.get(j + 1).setEndTime(tempPeriod.getEndTime());
				}
			}
		}
		//2.合并
		for (int i = 0; i < timeLine.size() - 1; i++) {
			// Durations i and i+1 meet when i's older bound is not older than i+1's newer bound,
			// e.g. [100,50] and [60,20].
			if (timeLine.get(i).getEndTime() <= timeLine.get(i + 1).getStartTime()) {
				if (timeLine.get(i).getEndTime() <= timeLine.get(i + 1).getEndTime()) {
					// Here i+1 lies wholly inside i, as [80,60] inside [100,50], so it is dropped.
					timeLine.remove(i + 1);
					// Stepping back re-checks the same index against its new neighbour; at i = 0
					// it goes to -1 and the loop increment returns it to 0.
					i = i - 1;
				} else {
					// Partial overlap: [100,50] and [60,20] become [100,20].
					CloudSyncRequestTimeDuration temp = new CloudSyncRequestTimeDuration();
					temp.setStartTime(timeLine.get(i).getStartTime());
					temp.setEndTime(timeLine.get(i + 1).getEndTime());
					timeLine.remove(i + 1);
					timeLine.remove(i);
					timeLine.add(i, temp);
					i = i - 1;
				}
			}
		}
	}

	/**
	 * Adds [startTime, endTime] (newer first) to a sorted list, replacing every duration it
	 * touches with one spanning them all. Example: on [[100,80],[50,30]], inserting [90,40] finds
	 * 90 inside index 0 and 40 inside index 1, removes both and inserts [100,30].
	 */
	synchronized void insertRange(List<CloudSyncRequestTimeDuration> timeLine, long startTime, long endTime) {
		if (timeLine == null) {
			return;
		}
		CloudSyncRequestTimeDuration toAdd = new CloudSyncRequestTimeDuration();
		CloudSyncRequestTimeDuration range = new CloudSyncRequestTimeDuration(startTime, endTime);
		if (timeLine.size() == 0) {
			timeLine.add(range);
		} else {
			// A whole number means the time falls inside that duration; x.5 means the gap after
			// index x; -0.5 means newer than every duration, which the int cast turns into 0 with
			// a negative offset.
			double startLocatePos = locateStart(timeLine, range.getStartTime());
			double endLocatePos = locateEnd(timeLine, range.getEndTime());
			int startRemovePos = (int) startLocatePos;
			int endRemovePos = (int) endLocatePos;
			double startLocateOffset = startLocatePos - startRemovePos;
			double endLocateOffset = endLocatePos - endRemovePos;
			// In the gap after a duration, that duration is kept and removal starts at the next
			// one.
			if (startLocateOffset > 0) {
				toAdd.setStartTime(range.getStartTime());
				startRemovePos += 1;//此处保留该段
			} else if (startLocateOffset < 0) {
				toAdd.setStartTime(range.getStartTime());
				startRemovePos = 0;
			} else {
				toAdd.setStartTime(timeLine.get(startRemovePos).getStartTime());
			}
			// End in the gap after index x removes through x; end newer than every duration sets
			// -1 so nothing is removed, e.g. [200,150] is just inserted before [[100,80]].
			if (endLocateOffset > 0) {
				toAdd.setEndTime(range.getEndTime());
			} else if (endLocateOffset < 0) {
				toAdd.setEndTime(range.getEndTime());
				endRemovePos = -1;
			} else {
				toAdd.setEndTime(timeLine.get(endRemovePos).getEndTime());
			}
			// Removing from the highest index down keeps lower indices valid while the list
			// shrinks.
			for (int i = endRemovePos; i >= startRemovePos; --i) {
				timeLine.remove(i);
			}
			timeLine.add(startRemovePos, toAdd);
		}
	}
	CloudSyncRequestTimeDuration getFirstDuration(List<CloudSyncRequestTimeDuration> timeLine){
		if(timeLine != null && !timeLine.isEmpty()){
			return timeLine.get(0);
		}
		return null;
	}
	/**
	 * With one duration the gap is open-ended with -1; an empty list yields a duration as the
	 * no-argument constructor leaves it.
	 */
	synchronized CloudSyncRequestTimeDuration getFirstGap(List<CloudSyncRequestTimeDuration> timeLine){
		if(timeLine == null){
			return null;
		}
		CloudSyncRequestTimeDuration gap = new CloudSyncRequestTimeDuration();
		if(timeLine.size() != 0){
			gap.setStartTime(timeLine.get(0).getEndTime());
			if(timeLine.size() == 1){
				gap.setEndTime(-1);
			} else {
				gap.setEndTime(timeLine.get(1).getStartTime());
			}
		}
		return gap;
	}

	/**
	 * Finds the gap next to ts. Without contains, or when ts is inside a duration or newer than
	 * all, it is the gap after that duration; with contains and ts in a gap, the gap after the
	 * following duration. Example on [[100,80],[50,30]], ts = 60: locateStart gives 0.5, so
	 * contains = false yields [80,50] and true yields [30,-1].
	 */
	synchronized CloudSyncRequestTimeDuration  getGapAfter(List<CloudSyncRequestTimeDuration>  timeLine, long ts, boolean contains) {
		if(timeLine == null){
			return null;
		}
		CloudSyncRequestTimeDuration gap = new CloudSyncRequestTimeDuration();
		if(timeLine.isEmpty()){
			return gap;
		}
		double locatePos = locateStart(timeLine, ts);
		int occurPos = (int) locatePos;
		double locateOffset = locatePos - occurPos;
		if (locateOffset > 0 && contains) {
			occurPos += 1;
			// ts is older than every duration, so the gap starts at the last end and stays open
			// with -1.
			if(occurPos == timeLine.size()){
				gap.setStartTime(timeLine.get(occurPos - 1).getEndTime());
				gap.setEndTime(-1L);
			} else {
				gap.setStartTime(timeLine.get(occurPos).getEndTime());
				if(occurPos == timeLine.size() - 1){
					gap.setEndTime(-1L);
				} else {
					gap.setEndTime(timeLine.get(occurPos + 1).getStartTime());
				}
			}
		} else {
			gap.setStartTime(timeLine.get(occurPos).getEndTime());
			if(occurPos == timeLine.size() - 1){
				gap.setEndTime(-1);
			} else {
				gap.setEndTime(timeLine.get(occurPos + 1).getStartTime());
			}
		}
		return gap;
	}

	// Binary search: returns the index of the duration containing the time,
	// otherwise the last probed index plus or minus 0.5
	private double locateStart(List<CloudSyncRequestTimeDuration> timeLine, long startTime) {
		double occurPos = 0;
		boolean maybeInGap = false;
		int head = 0;
		int tail = timeLine.size() - 1;
		// A time newer than the probed duration moves the search toward index 0, an older one
		// toward the end; maybeInGap records the direction of the last move.
		while (head <= tail) {
			int current = (head + tail) / 2;
			occurPos = current;
			if (startTime <= timeLine.get(current).getStartTime() && startTime >= timeLine.get(current).getEndTime()) {
				return occurPos;
			} else if (startTime > timeLine.get(current).getStartTime()) {
				tail = current - 1;
				maybeInGap = false;
			}
			if (startTime < timeLine.get(current).getEndTime()) {
				head = current + 1;
				maybeInGap = true;
			}
		}

		// Last move went toward older entries, so the time sits just after the last probe;
		// otherwise just before it.
		if (maybeInGap) {
			occurPos = occurPos + 0.5;
		} else {
			occurPos = occurPos - 0.5;
		}
		return occurPos;
	}

	// Same search as locateStart, used for the end of a range
	private double locateEnd(List<CloudSyncRequestTimeDuration> timeLine, long endTime) {
		// insertRange uses this result for the older bound, so it picks the last duration to
		// remove.
		double occurPos = 0;
		boolean maybeInGap = false;
		int head = 0;
		int tail = timeLine.size() - 1;
		while (head <= tail) {
			int current = (head + tail) / 2;
			occurPos = current;
			if (endTime <= timeLine.get(current).getStartTime() && endTime >= timeLine.get(current).getEndTime()) {
				return occurPos;
			} else if (endTime > timeLine.get(current).getStartTime()) {
				tail = current - 1;
				maybeInGap = false;
			}
			if (endTime < timeLine.get(current).getEndTime()) {
				head = current + 1;
				maybeInGap = true;
			}
		}
		if (maybeInGap) {
			occurPos = occurPos + 0.5;
		} else {
			occurPos = occurPos - 0.5;
		}
		return occurPos;
	}

	/**
	 * Drops only the cached list; the stored row remains and a later loadTimeLine reads it back.
	 */
	public synchronized void removeConversation(String conversationId){
		if(timeLines != null){
			timeLines.remove(conversationId);
		}
	}
	
	/**
	 * On the first call, preloads the 40 rows with the highest _id in one query; a conversation
	 * not preloaded is then queried alone, and if it has no row an empty list is cached and an
	 * empty timeline row is written.
	 */
	synchronized List<CloudSyncRequestTimeDuration> loadTimeLine(String conversationId, String userId, Context context) {
		if (timeLines == null){
			timeLines = new HashMap<String, List<CloudSyncRequestTimeDuration>>();
			Cursor cursor = null;
			try {
				cursor = ContentProviderHelper.query(context, ContactTables.CloudMsgTimeLineContract.CONTENT_URI, userId, null, null, null, " _id desc limit 40");
				if(cursor != null && cursor.getCount() > 0){
		            cursor.moveToFirst();
		            while (!cursor.isAfterLast()) {
		            	String cid = cursor.getString(cursor.getColumnIndex("conversationid"));
		            	String timeLineStr = cursor.getString(cursor.getColumnIndex("messageTimeLine"));
		    			// A row whose JSON cannot be parsed is skipped and left uncached.
		    			try {
		    				JSONObject timeLineJson = new JSONObject(timeLineStr);
		    				if(timeLineJson != null){
		    					JSONArray timeline = timeLineJson.getJSONArray("timeline");
		    					List<CloudSyncRequestTimeDuration> objTimeline = new ArrayList<CloudSyncRequestTimeDuration>();
			    				if(timeline != null){
									JSONObject timelineItem = null;
			    					for(int i = 0; i < timeline.length(); i++){
			    						timelineItem = timeline.getJSONObject(i);
			    						CloudSyncRequestTimeDuration item = new CloudSyncRequestTimeDuration(timelineItem.getLong("starttime"), timelineItem.getLong("endtime"));
			    						objTimeline.add(item);
			    					}
			    				}
			    				timeLines.put(cid, objTimeline);
		    				}
		    			} catch (JSONException e) {
		    				
		    			}
		    			cursor.moveToNext();
		            }
				}
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
		}
		// If saveTimeLine created the map first, the preload never runs and every conversation
		// comes through this path.
		if(timeLines.containsKey(conversationId)){
			return timeLines.get(conversationId);
		} else {
			Cursor cursor = null;
			try {
				StringBuilder whereSb = new StringBuilder();
				whereSb.append("conversationid").append(" = ?");
				cursor = ContentProviderHelper.query(context, ContactTables.CloudMsgTimeLineContract.CONTENT_URI, userId, null, whereSb.toString(), new String[]{conversationId}, null);
				if(cursor != null && cursor.getCount() > 0){
		            cursor.moveToFirst();
		            while (!cursor.isAfterLast()) {
		            	String cid = cursor.getString(cursor.getColumnIndex("conversationid"));
		            	String timeLineStr = cursor.getString(cursor.getColumnIndex("messageTimeLine"));
		    			try {
		    				JSONObject timeLineJson = new JSONObject(timeLineStr);
		    				if(timeLineJson != null){
		    					JSONArray timeline = timeLineJson.getJSONArray("timeline");
		    					List<CloudSyncRequestTimeDuration> objTimeline = new ArrayList<CloudSyncRequestTimeDuration>();
			    				if(timeline != null){
									JSONObject timelineItem = null;
			    					for(int i = 0; i < timeline.length(); i++){
			    						timelineItem = timeline.getJSONObject(i);
			    						CloudSyncRequestTimeDuration item = new CloudSyncRequestTimeDuration(timelineItem.getLong("starttime"), timelineItem.getLong("endtime"));
			    						objTimeline.add(item);
			    					}
			    				}
			    				timeLines.put(cid, objTimeline);
		    				}
		    			} catch (JSONException e) {
		    				
		    			}
		    			cursor.moveToNext();
		            }
				} else {
					// Writing an empty timeline gives a later saveTimeLine a row to update.
					timeLines.put(conversationId, new ArrayList<CloudSyncRequestTimeDuration>());
					JSONObject objFirstTimeLineJson = new JSONObject();
	    			JSONArray objFirstTimeLine = new JSONArray();
    				objFirstTimeLineJson.put("timeline", objFirstTimeLine);
    				ContentValues values = new ContentValues();
    				values.put("conversationid", conversationId);
    				values.put("messageTimeLine", objFirstTimeLineJson.toString());
					ContentProviderHelper.replaceValue(context, ContactTables.CloudMsgTimeLineContract.CONTENT_URI, userId, values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
		}
		// Null when the conversation's row existed but failed to parse.
		return timeLines.get(conversationId);
	}
	
	/**
	 * Caches the given list itself and writes it as JSON with starttime and endtime per duration.
	 * The write updates by conversationid, so it changes only a row that already exists, such as
	 * the one loadTimeLine creates.
	 */
	synchronized List<CloudSyncRequestTimeDuration> saveTimeLine(String conversationId, List<CloudSyncRequestTimeDuration>  timeLine, String userId, Context context) {
		if (timeLines == null){
			timeLines = new HashMap<String, List<CloudSyncRequestTimeDuration>>();
		}
		timeLines.put(conversationId, timeLine);
			try {
				JSONObject fileJSONObj = new JSONObject();
				JSONArray timelineArr = new JSONArray();
				for (int i = 0; i < timeLine.size(); i++) {
					JSONObject timeLineItem = new JSONObject();
					timeLineItem.put("starttime", timeLine.get(i).getStartTime());
					timeLineItem.put("endtime", timeLine.get(i).getEndTime());
					timelineArr.put(i, timeLineItem);
				}
				fileJSONObj.put("timeline", timelineArr);
				LogHelper.d("im@roaming", "[Roaming-writeTimeLine]FilewriteTimeLineFile timeline=" + timelineArr);
				ContentValues values = new ContentValues();
				values.put("conversationid", conversationId);
				values.put("messageTimeLine", fileJSONObj.toString());
				ContentProviderHelper.updateValue(context, ContactTables.CloudMsgTimeLineContract.CONTENT_URI, userId, "conversationid=?", new String[]{conversationId}, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return timeLines.get(conversationId);
	}

	/**
	 * True when one duration covers the whole range, e.g. [100,30] covers [90,40] since 100 >= 90
	 * and 30 <= 40; a range spanning two separate durations gives false.
	 */
	synchronized boolean containsRange(List<CloudSyncRequestTimeDuration>  timeLine, long startTime, long endTime) {//[x,y]
		if(timeLine != null){
			for(CloudSyncRequestTimeDuration duration : timeLine){
				if(duration.getStartTime() >= startTime && duration.getEndTime() <= endTime){
					return true;
				}
			}
		}
		return false;
	}
}
