/*
 * Interface for fragments that take an Intent handed over by their Activity. The constants are the
 * labels defined for those handovers.
 */
package cn.renvario.holy.fragments;

import android.content.Intent;

/**
 * 从Activity接收Intent.
 */
public interface IBridgeIntent {
    /**
     * Each constant's string equals its own name, and the names read as source_TO_destination,
     * such as PLAN_DETAIL_MONTH_TO_DAY.
     */
    public final String VERSE_WIDGET_TO_BIBLE = "VERSE_WIDGET_TO_BIBLE",
            SEARCH_TO_BIBLE = "SEARCH_TO_BIBLE",
            FAV_TAG_TO_LIST = "FAV_TAG_TO_LIST",
            BIBLE_CHAPTER_SELECT_TO_BIBLE = "BIBLE_CHAPTER_SELECT_TO_BIBLE",
            BIBLE_BOOK_SELECT_TO_BIBLE = "BIBLE_BOOK_SELECT_TO_BIBLE",
            PLAN_DETAIL_SETTING_TO_DAY = "PLAN_DETAIL_SETTING_TO_DAY",
            PLAN_DETAIL_SETTING_TO_MONTH = "PLAN_DETAIL_SETTING_TO_MONTH",
            PLAN_DETAIL_MONTH_TO_DAY = "PLAN_DETAIL_MONTH_TO_DAY",
            BIBLE_TO_BIBLESECONDNARY = "BIBLE_TO_BIBLESECONDNARY",
            BIBLE_TO_BIBLESECONDNARY_SEARCH = "BIBLE_TO_BIBLESECONDNARY_SEARCH",
            BIBLE_TO_BIBLESECONDNARY_SPIRITUAL = "BIBLE_TO_BIBLESECONDNARY_SPIRITUAL"
            ;
    
    public void handleBridgeIntent(Intent intent);
}
