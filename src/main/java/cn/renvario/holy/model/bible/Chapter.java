/*
 * Holds one chapter of one book, with its verses loaded from the bible database, and moves between
 * chapters and books. Every move ends in change(): next, prev, changeBook, goTo, changeLanguage
 * and the constructors all call it. change() clamps the chapter number, reruns the verse query
 * into the shared verses list and then notifies the listener. Book ids run from 1 to 66, and
 * next() and prev() cross book boundaries through nextBook() and prevBook(). getPrevBookAndChapter
 * and getNextBookAndChapter compute the neighbouring position without loading anything.
 */
package cn.renvario.holy.model.bible;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;

import java.util.ArrayList;

public class Chapter extends Base {

    public interface OnChapterChangedListener{
        void onChapterChanged(Chapter chapter);
    }

    private static final long serialVersionUID = 1L;

    public int id;
    public Book book;
    public ArrayList<Verse> verses;
    public boolean verseWithoutSubTitle;//如果为true,则表示上下不要
    /**
     * Transient, so a serialized chapter keeps no listener and must have one set again after it is
     * read back.
     */
    private transient OnChapterChangedListener mOnChapterChangedListener;

    public void setOnChapterChangedListener(OnChapterChangedListener onChapterChangedListener) {
        mOnChapterChangedListener = onChapterChangedListener;
    }

    /**
     * Creates the list on first use, so verses stays null until a verse is added.
     */
    public void add(Verse v){
        if(verses == null){
            verses = new ArrayList<Verse>();
        }
        verses.add(v);
    }
    public void clearVerses(){
        if(verses != null){
            verses.clear();
        }
    }
    /**
     * Loads the chapter at once through change(), so dbHelper must be non-null, and a given
     * listener fires during construction.
     */
    public Chapter(BibleDBHelper dbHelper, int book,int chapter,String lang,OnChapterChangedListener changedListener){
        this.mDbHelper = dbHelper;
        this.book = new Book(dbHelper,book,lang);
        this.id = chapter;
        this.lang = lang;
        this.mOnChapterChangedListener = changedListener;
        change(chapter);
    }

    /**
     * Sets verseWithoutSubTitle before loading, so the very first query already applies the verse
     * filter.
     */
    public Chapter(BibleDBHelper dbHelper, int book, int chapter, String lang, OnChapterChangedListener changedListener, boolean verseWithoutSubTitle){
        this.mDbHelper = dbHelper;
        this.book = new Book(dbHelper,book,lang);
        this.id = chapter;
        this.lang = lang;
        this.mOnChapterChangedListener = changedListener;
        this.verseWithoutSubTitle = verseWithoutSubTitle;
        change(chapter);
    }

    public void next(){
        // Stops at the last chapter of book 66; otherwise, for a book of 50 chapters, chapter 50
        // rolls over to chapter 1 of the next book.
        if(this.book.id == 66 && this.id == this.book.chapterCount){
            return;
        }else{
            int cha = id + 1;
            if(cha > book.chapterCount){
                nextBook(book.id + 1);
            }else{
                change(cha);
            }
        }
    }

    public void prev(){
        // Stops at book 1 chapter 1; otherwise chapter 1 rolls back to the last chapter of the
        // previous book.
        if( this.id == 1 && this.book.id == 1){
            return;
        }else{
            int cha = id - 1;
            if(cha <= 0){
                prevBook(book.id -1);
            }else{
                change(cha);
            }
        }
    }

    /**
     * Out-of-range chapters are clamped into 1..chapterCount rather than rejected, so a request
     * for 0 loads chapter 1.
     */
    public void change(int chapter){
        if(mDbHelper == null){
            throw new IllegalStateException("NO DB,NO DATA");
        }
        if(chapter < 1){
            chapter = 1;
        }
        if(chapter > book.chapterCount){
            final int oldChapter = chapter;
            chapter = book.chapterCount;
            // Posted through a Handler on the main looper so the toast can be shown even when
            // change() runs on a background thread.
            new Handler(App.get().getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Toast.makeText(App.get(), "【" + book.name + "】最大的章节号为"+book.chapterCount + "，而输入为" + oldChapter, Toast.LENGTH_LONG).show();
                }
            }.sendEmptyMessage(0);
        }
        // A null language becomes empty, so Verse.from builds column names with no suffix.
        if(lang == null){
            lang = "";// 表示没有中文/英文的后缀
        }
        // The list is cleared and id updated before the query, so a failing query leaves an empty
        // chapter already set to the new number.
        clearVerses();
        id = chapter;
        Cursor c = null;
        try{
            if(!verseWithoutSubTitle){
                c = mDbHelper.getDb().rawQuery("SELECT verse, con,conEn FROM verse WHERE book = " + book.id + " AND chapter = " + chapter + " ORDER BY id",null);
            }else{
                // The extra verse > 0 condition drops rows whose verse number is 0 or below.
                c = mDbHelper.getDb().rawQuery("SELECT verse, con,conEn FROM verse WHERE book = " + book.id + " AND verse > 0 AND chapter = " + chapter + " ORDER BY id",null);
            }

            while (c != null && c.moveToNext()){
                Verse v = Verse.from(c,lang);
                add(v);
            }
        }finally {
            // The cursor is closed even when the query or a row read throws.
            close(c);
        }
        // The listener runs only after all verses are loaded, so it sees the complete chapter.
        if(mOnChapterChangedListener!= null){
            mOnChapterChangedListener.onChapterChanged(this);
        }

    }

    private void nextBook(int book){
        // Ids above 66 are ignored, leaving the current book and chapter unchanged.
        if(book <= 66){
            this.book = new Book(mDbHelper,book,lang);
            change(1);
        }
    }
    private void prevBook(int book){
        if(book >= 1){
            this.book = new Book(mDbHelper,book,lang);
            // Opens the previous book at its own last chapter.
            change(this.book.chapterCount);
        }
    }

    /**
     * Unlike goTo, an id outside 1..66 throws instead of falling back.
     */
    public void changeBook(int book){
        if(book < 1){
            throw new IllegalArgumentException("book should not less than 1");
        }
        if(book > 66){
            throw new IllegalArgumentException("book should not biger than 66");
        }
        this.book = new Book(mDbHelper,book,lang);
        change(1);
    }

    public void changeLanguage(String lang){
        this.lang = lang;
        change(this.id);
    }

    /**
     * Invalid input falls back to 1 instead of throwing. For example, goTo(70, 5) becomes book 1,
     * and then chapter 5 is checked against BIBLE_BOOK_CHAPTER_COUNT[1].
     */
    public void goTo(int book, int chapter){
        if(book < 1 || book > 66){
            book = 1;
        }

        if(chapter < 1 || chapter > VerseIndexConverter.BIBLE_BOOK_CHAPTER_COUNT[book]){
            chapter = 1;
        }

        this.book = new Book(mDbHelper,book,lang);
        change(chapter);
    }

    public String getBookAndChapter(){
        StringBuilder sb = new StringBuilder();
        sb.append(this.book.name).append(" ").append(this.id).append("章");
        return sb.toString();
    }


    /**
     * From book 2 chapter 1 this returns (1, BIBLE_BOOK_CHAPTER_COUNT[1]); at book 1 chapter 1 it
     * returns the current position.
     */
    public Pair<Integer, Integer> getPrevBookAndChapter(){
        if(this.book.id == 1 && this.id == 1){
            return new Pair<>(1, 1);
        }else{
            Pair<Integer, Integer> r ;
            int cha = id - 1;
            if(cha < 1){
                r = new Pair<>(this.book.id - 1, VerseIndexConverter.BIBLE_BOOK_CHAPTER_COUNT[this.book.id - 1]);
            }else{
                r = new Pair<>(this.book.id, cha);
            }
            return r;
        }
    }

    public Pair<Integer, Integer> getNextBookAndChapter(){
        // At the last chapter of book 66 it returns the current position instead of a position
        // past the end.
        if(this.book.id == 66 && this.id == this.book.chapterCount){
            return new Pair<>(66, this.book.chapterCount);
        }else{
            Pair<Integer, Integer> r;
            int cha = id + 1;
            if(cha > book.chapterCount){
                r = new Pair<>(this.book.id + 1, 1);
            }else{
                r = new Pair<>(this.book.id, cha);
            }
            return r;
        }
    }

    public static Chapter firstChapter() {
        // Builds book 1 chapter 1 with no language suffix and no listener, loading its verses
        // immediately.
        return new Chapter(BibleDBHelper.get(),1,1,"", null);
    }
}
