/*
 * Declares a subclass of BooksFragment that adds no members of its own.
 */
package cn.renvario.holy.fragments.book;

public class NotesFragment extends BooksFragment {

}
