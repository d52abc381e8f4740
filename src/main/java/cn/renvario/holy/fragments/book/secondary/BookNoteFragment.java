/*
 * Declares a subclass of BibleNoteFragment that adds no members of its own.
 */
package cn.renvario.holy.fragments.book.secondary;

import cn.renvario.holy.fragments.bible.secondary.BibleNoteFragment;

public class BookNoteFragment extends BibleNoteFragment {

}
