/*
 * Turns a paging JSON object from the server into a read-only snapshot of page position and
 * navigation numbers. Only parseFromJsonString creates instances. It copies the four server
 * fields, derives the first/last and previous/next flags and neighbour page numbers from them, and
 * returns null on any parse problem. Callers then read the snapshot through getters, and equals
 * and hashCode compare two snapshots by value.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo {

    private static String TAG = "PageInfo";

    private int mPageNum;
    private int mPageSize;
    private int mSize;
    private int mStartRow;
    private int mEndRow;
    private String mTotal;
    private int mPages;
    private int mPrePage;
    private int mNextPage;

    private boolean mIsFirstPage;
    private boolean mIsLastPage;
    private boolean mHasPreviousPage;
    private boolean mHasNextPage;

    private int mNavigatePages;
    private JSONArray mNavigatepageNums;
    private int mNavigateFirstPage;
    private int mNavigateLastPage;

    private int mFirstPage;
    private int mLastPage;


    /**
     * Callers must check for null. The result is null whenever the text is not a JSON object, or
     * when current, size, total or pages is missing or of the wrong type; no exception reaches the
     * caller.
     */
    public static PageInfo parseFromJsonString(String resultjson) {

        PageInfo pageInfo = null;
        try {
            JSONObject resultObj = new JSONObject(resultjson);
            pageInfo = new PageInfo();
            // get page info
            pageInfo.mPageNum = resultObj.getInt("current");
            pageInfo.mSize = resultObj.getInt("size");
            pageInfo.mTotal = resultObj.getString("total");
            pageInfo.mPages = resultObj.getInt("pages");

            // get navigate
            pageInfo.mHasPreviousPage = pageInfo.mPageNum > 1;
            pageInfo.mHasNextPage = pageInfo.mPageNum < pageInfo.mPages;
            pageInfo.mPrePage = pageInfo.mHasPreviousPage ? pageInfo.mPageNum - 1 : pageInfo.mPageNum;
            pageInfo.mNextPage = pageInfo.mHasNextPage? pageInfo.mPageNum + 1 : pageInfo.mPageNum;

            // The bounds are fixed at 1 and the server's page count. With pages=0 the last page is
            // 0, and hasNextPage is false for any current of 0 or more.
            pageInfo.mFirstPage = 1;
            pageInfo.mLastPage = pageInfo.mPages;
            pageInfo.mIsFirstPage = pageInfo.mPageNum == pageInfo.mFirstPage;
            pageInfo.mIsLastPage = pageInfo.mPageNum == pageInfo.mLastPage;

        } catch (JSONException e) {
            // The partly filled object is discarded, so no caller sees half-parsed values.
            Log.w(TAG, "page info parse failed." + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }

        return pageInfo;
    }

    /**
     * Private so that every instance comes from parsing.
     */
    private PageInfo() {
    }

    public int getPageNum() {
        return mPageNum;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public int getSize() {
        return mSize;
    }

    public int getStartRow() {
        return mStartRow;
    }

    public int getEndRow() {
        return mEndRow;
    }

    public String getTotal() {
        return mTotal;
    }

    public int getPages() {
        return mPages;
    }

    public int getPrePage() {
        return mPrePage;
    }

    public int getNextPage() {
        return mNextPage;
    }

    public boolean isFirstPage() {
        return mIsFirstPage;
    }

    public boolean isLastPage() {
        return mIsLastPage;
    }

    public boolean hasPreviousPage() {
        return mHasPreviousPage;
    }

    public boolean hasNextPage() {
        return mHasNextPage;
    }

    public int getNavigatePages() {
        return mNavigatePages;
    }

    public JSONArray getNavigatepageNums() {
        return mNavigatepageNums;
    }

    public int getNavigateFirstPage() {
        return mNavigateFirstPage;
    }

    public int getNavigateLastPage() {
        return mNavigateLastPage;
    }

    public int getFirstPage() {
        return mFirstPage;
    }

    public int getLastPage() {
        return mLastPage;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageInfo pageInfo = (PageInfo) o;
        // Equality covers every int and boolean field. mTotal and mNavigatepageNums are not
        // compared, so two snapshots that differ only in total count as equal.
        return mPageNum == pageInfo.mPageNum && mPageSize == pageInfo.mPageSize && mSize == pageInfo.mSize && mStartRow == pageInfo.mStartRow && mEndRow == pageInfo.mEndRow && mPages == pageInfo.mPages && mPrePage == pageInfo.mPrePage && mNextPage == pageInfo.mNextPage && mIsFirstPage == pageInfo.mIsFirstPage && mIsLastPage == pageInfo.mIsLastPage && mHasPreviousPage == pageInfo.mHasPreviousPage && mHasNextPage == pageInfo.mHasNextPage && mNavigatePages == pageInfo.mNavigatePages && mNavigateFirstPage == pageInfo.mNavigateFirstPage && mNavigateLastPage == pageInfo.mNavigateLastPage && mFirstPage == pageInfo.mFirstPage && mLastPage == pageInfo.mLastPage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPageNum, mPageSize, mSize, mStartRow, mEndRow, mPages, mPrePage, mNextPage, mIsFirstPage, mIsLastPage, mHasPreviousPage, mHasNextPage, mNavigatePages, mNavigateFirstPage, mNavigateLastPage, mFirstPage, mLastPage);
    }
}
