/*
 * Holds a note of three NoteField-tagged strings in orders 0 to 2, plus an untagged boolean pray
 * flag.
 */
package cn.renvario.holy.model.read.note.specific;

import cn.renvario.holy.model.read.note.Note;

@Deprecated
public class SpiritualNote extends Note {

	@NoteField(order = 0, value = "默想")
	public String ruminate;
	@NoteField(order = 1, value = "应用")
	public String apply;
	@NoteField(order = 2, value = "背诵")
	public String recite;
	public boolean pray;

}
