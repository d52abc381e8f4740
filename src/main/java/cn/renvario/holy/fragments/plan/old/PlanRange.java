/*
 * Models a reading-plan range of chapters, built from a range expression either by matching one of
 * four fixed cross-book expressions or by parsing a single-book expression with PlanNavParser. The
 * two-argument constructor also fills a per-chapter item list, which read() marks and both
 * percentage methods count; the one-argument constructor leaves that list empty. Range checks
 * compare book and chapter folded into one integer by Plan.normalize.
 */
package cn.renvario.holy.fragments.plan.old;

import java.util.ArrayList;

public class PlanRange {

    /**
     * Holds one Plan per chapter, in reading order; only the two-argument constructor adds to it,
     * so with the one-argument constructor read() finds nothing to mark.
     */
    private ArrayList<Plan> mPlanItems = new ArrayList<PlanRange.Plan>();
    /**
     * Start and end bound the range inclusively for isInRange and the first/last checks; in a
     * filled list they are the same objects as the first and last items, so marking them through
     * read() shows through getStart and getEnd.
     */
    private Plan mStart;
    private Plan mEnd;
    private String mDispalyRangeText;
    private String mName;
    private String mMonthDay;

    /**
     * Sets only the bounds and display text, leaving the item list empty, so for ranges built this
     * way getPercentage returns 0 and getPercentageText returns "0%".
     */
    public PlanRange(String rangeExpression) {

        // handle special ranges spanning two books
        if (rangeExpression.equals("30摩7-31俄")) {
            mStart = new Plan(30, 7, "摩");
            mEnd = new Plan(31, 1, "俄");
            mDispalyRangeText = "摩7-俄";
        } else if (rangeExpression.equals("34鸿1-35哈3")) {
            mStart = new Plan(34, 1, "鸿");
            mEnd = new Plan(35, 3, "哈");
            mDispalyRangeText = "鸿1-哈3";
        } else if (rangeExpression.equals("56多-57门")) {
            mStart = new Plan(56, 1, "多");
            mEnd = new Plan(57, 1, "门");
            mDispalyRangeText = "多-门";
        } else if (rangeExpression.equals("63约二-65犹")) {
            mStart = new Plan(63, 1, "约二");
            mEnd = new Plan(65, 1, "犹");
            mDispalyRangeText = "约二-犹";
        } else {

            // parse input string
            String[] arr = PlanNavParser.getParsedExpression(rangeExpression);
            // The parsed array is read as index 0 book number, 1 book abbreviation, 2 first
            // chapter and 3 last chapter; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            int book = Integer.parseInt(arr[0]);
            int chapterStart = Integer.parseInt(arr[2]);
            int chapterEnd = Integer.parseInt(arr[3]);
            mStart = new Plan(book, chapterStart, arr[1]);
            mEnd = new Plan(book, chapterEnd, arr[1]);
            mDispalyRangeText = arr[1] + " " + arr[2] + "-" + arr[3];

        }
    }

    /**
     * Same bounds and display text as the one-argument constructor, plus one Plan per chapter from
     * start to end inclusive; the fill flag is never read, so choosing this overload is what fills
     * the list.
     */
    public PlanRange(String rangeExpression, boolean fill) {

        // handle special ranges spanning two books
        if (rangeExpression.equals("30摩7-31俄")) {
            mStart = new Plan(30, 7, "摩");
            mEnd = new Plan(31, 1, "俄");
            mDispalyRangeText = "摩7-俄";

            // Cross-book lists are spelled out chapter by chapter, here book 30 chapters 7, 8 and
            // 9 and then book 31 chapter 1, four items in all.
            mPlanItems.add(mStart);
            mPlanItems.add(new Plan(30, 8, "摩"));
            mPlanItems.add(new Plan(30, 9, "摩"));
            mPlanItems.add(mEnd);
        } else if (rangeExpression.equals("34鸿1-35哈3")) {
            mStart = new Plan(34, 1, "鸿");
            mEnd = new Plan(35, 3, "哈");
            mDispalyRangeText = "鸿1-哈3";

            mPlanItems.add(mStart);
            mPlanItems.add(new Plan(34, 2, "鸿"));
            mPlanItems.add(new Plan(34, 3, "鸿"));
            mPlanItems.add(new Plan(35, 1, "哈"));
            mPlanItems.add(new Plan(35, 2, "哈"));
            mPlanItems.add(mEnd);
        } else if (rangeExpression.equals("56多-57门")) {
            mStart = new Plan(56, 1, "多");
            mEnd = new Plan(57, 1, "门");
            mDispalyRangeText = "多-门";

            mPlanItems.add(mStart);
            mPlanItems.add(new Plan(56, 2, "多"));
            mPlanItems.add(new Plan(56, 3, "多"));
            mPlanItems.add(mEnd);
        } else if (rangeExpression.equals("63约二-65犹")) {
            mStart = new Plan(63, 1, "约二");
            mEnd = new Plan(65, 1, "犹");
            mDispalyRangeText = "约二-犹";

            mPlanItems.add(mStart);
            // the book between start and end has a single chapter
            mPlanItems.add(new Plan(64, 1, "约三"));
            mPlanItems.add(mEnd);
        } else {

            // parse input string
            String[] arr = PlanNavParser.getParsedExpression(rangeExpression);
            int book = Integer.parseInt(arr[0]);
            int chapterStart = Integer.parseInt(arr[2]);
            int chapterEnd = Integer.parseInt(arr[3]);
            mStart = new Plan(book, chapterStart, arr[1]);
            mPlanItems.add(mStart);
            // Start and end are added outside the loop, so the loop only covers chapters strictly
            // between them; for chapters 3 to 6 it adds 4 and 5, giving four items.
            for (int i = chapterStart + 1; i < chapterEnd; i++) {
                mPlanItems.add(new Plan(book, i, arr[1]));
            }
            mEnd = new Plan(book, chapterEnd, arr[1]);
            mPlanItems.add(mEnd);
            mDispalyRangeText = arr[1] + " " + arr[2] + "-" + arr[3];
        }
    }

    public boolean isInRange(int book, int chapter) {
        // Folds both values into one number, e.g. book 30 chapter 9 gives 30009, which lies
        // between 30007 and 31001 for the first special range, so the check works across a book
        // boundary; the empty abbreviation plays no part in normalize.
        int n = new Plan(book, chapter, "").normalize();
        return n >= mStart.normalize() && n <= mEnd.normalize();
    }

    public Plan getStart() {
        return mStart;
    }

    public Plan getEnd() {
        return mEnd;
    }

    /**
     * Compares the book and chapter fields with the start, not object identity with mStart.
     */
    public boolean isFirstSectionInPlan(int book, int chapter) {
        return isInRange(book, chapter) && mStart.book == book
                && mStart.chapter == chapter;
    }

    public boolean isLastSectionInPlan(int book, int chapter) {
        return isInRange(book, chapter) && mEnd.book == book
                && mEnd.chapter == chapter;
    }

    public String getDispalyRangeText() {
        return mDispalyRangeText;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Marks only the first list item matching book and chapter; calls outside the range, or on a
     * range built without filling, change nothing.
     */
    public void read(int book, int chapter) {
        if (isInRange(book, chapter)) {
            for (Plan p : mPlanItems) {
                if (p.book == book && p.chapter == chapter) {
                    p.setRead(true);
                    break;
                }
            }
        }
    }

    /**
     * get (completed chapters / total chapters) percentage as formatted String
     */
    public String getPercentageText() {
        // Counting into a float makes the division fractional: 3 of 4 read gives 0.75 × 100 = 75
        // and "75%", while 1 of 3 gives 33.33, cut to 33 by the int cast.
        int total = mPlanItems.size();
        float readed = 0;
        for (Plan p : mPlanItems) {
            if (p.isRead()) {
                readed++;
            }
        }
        return (int) (readed / total * 100) + "%";
    }

    /**
     * get (completed chapters / total chapters) percentage
     */
    public int getPercentage() {
        // Same count as getPercentageText without the suffix; with an empty list 0f/0 is NaN,
        // which the int cast turns into 0.
        int total = mPlanItems.size();
        float readed = 0;
        for (Plan p : mPlanItems) {
            if (p.isRead()) {
                readed++;
            }
        }
        return (int) (readed / total * 100);
    }

    public void setMonthDay(String monthDay) {
        mMonthDay = monthDay;
    }

    public String getMonthDay() {
        return mMonthDay;
    }

    /**
     * One chapter of the plan with its read flag; book and chapter are public fields that
     * PlanRange reads directly.
     */
    public static class Plan {
        public int book;
        public int chapter;
        private String bookAbbr;
        private boolean isReaded;

        public Plan(int book, int chapter, String bookAbbr) {
            this.book = book;
            this.chapter = chapter;
            this.bookAbbr = bookAbbr;
        }

        /**
         * Multiplying by 1000 orders first by book and then by chapter, which holds while chapter
         * numbers stay below 1000.
         */
        private int normalize() {
            return book * 1000 + chapter;
        }

        /**
         * Gives abbreviation, colon, chapter and the 章 suffix, e.g. abbreviation 摩 with chapter 7
         * gives "摩:7章".
         */
        public String getDisplayText() {
            return bookAbbr + ":" + chapter + "章";
        }

        public void setRead(boolean isRead) {
            isReaded = isRead;
        }

        public boolean isRead() {
            return isReaded;
        }
    }
}
