/*
 * Runtime-retained field annotation giving a note field a text label and an integer order, both
 * readable by reflection.
 */
package cn.renvario.holy.model.read.note.specific;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Deprecated
public @interface NoteField {
    String value();

    int order();
}
