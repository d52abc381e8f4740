/*
 * Defines a note with two NoteField-tagged strings, content at order 0 and pictures at order 1,
 * and a nested Raw record that Gson converts to and from JSON.
 */
package cn.renvario.holy.model.read.note.specific;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import cn.renvario.holy.model.read.note.Note;

import java.lang.reflect.Type;

@Deprecated
public class DefaultNote extends Note {

	@NoteField(order = 0, value = "内容")
	public String content;
	@NoteField(order = 1, value = "插图")
	public String pictures;
	

	@Deprecated
	public static class Raw {

		public String content;
		public String pictures;
		public String verses;
		public String start;
		public String end;

		/**
		 * Returns null when the text is not valid JSON, because the JsonSyntaxException is
		 * swallowed, so callers must check for null.
		 */
		public static Raw from(String content) {
			Type type = new TypeToken<Raw>() {}.getType();
			Gson gson = new Gson();
			Raw note = null;
			try {
				note = gson.fromJson(content, type);
			} catch (JsonSyntaxException e) {
			}
			return note;
		}

		/**
		 * Serializes all five fields; by default Gson leaves out those that are null.
		 */
		public String toJSON() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}
}
