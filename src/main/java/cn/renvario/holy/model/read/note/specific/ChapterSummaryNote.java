/*
 * Holds one chapter-summary note as ten public string fields, each tagged with a NoteField label
 * and an order from 0 to 9, plus one boolean flag.
 */
package cn.renvario.holy.model.read.note.specific;

import cn.renvario.holy.model.read.note.Note;

@Deprecated
public class ChapterSummaryNote extends Note {

	@NoteField(order = 0, value = "标题")
	public String title;
	@NoteField(order = 1, value = "内容")
	public String content;
	@NoteField(order = 2, value = "主要人物")
	public String character;
	@NoteField(order = 3, value = "精选经文")
	public String chosenVerses;
	@NoteField(order = 4, value = "重要文词")
	public String word;
	@NoteField(order = 5, value = "挑战（我需要查考的一些困难）")
	public String challenge;
	@NoteField(order = 6, value = "串珠经节")
	public String beadedVerse;
	@NoteField(order = 7, value = "您见到的基督")
	public String jesus;
	@NoteField(order = 8, value = "核心教训")
	public String lesson;
	@NoteField(order = 9, value = "结论（个人应用）")
	public String conclusion;
	/**
	 * This is the only field here without a NoteField tag.
	 */
	public boolean readFiveTimes;

}
