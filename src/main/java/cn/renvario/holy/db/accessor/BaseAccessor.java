/*
 * Static helpers shared by the accessors: reading a named column of the current cursor row, making
 * a hyphen-free random UUID, and closing a cursor that may be null or already closed.
 */
package cn.renvario.holy.db.accessor;

import android.database.Cursor;

import cn.renvario.holy.model.ISystemCode;

import java.util.UUID;

/**
 * DB数据库查询帮助Base基类
 */
public class BaseAccessor implements ISystemCode {

  public static void debugToast(String toastStr) {
  }

  /**
   * 生成更短的UUID
   */
  public static String genShorterUUID() {
    // Dropping the four hyphens leaves the 32 hex digits of a random UUID.
    return UUID.randomUUID().toString().replaceAll("\\-", "");
  }


  /**
   * 获取Cursor里的字段值(id类型)
   *
   * @return int
   */
  public static int getCursorId(Cursor c) {
    // Cursor.getColumnIndex returns -1 for a column the query did not select, and reading index -1
    // fails; the same holds for every getter here.
    return c.getInt(c.getColumnIndex("id"));
  }

  /**
   * 获取Cursor里的字段值(long类型)
   *
   * @return long
   */
  public static long getCursorLong(Cursor c, String column) {
    return c.getLong(c.getColumnIndex(column));
  }

  /**
   * 获取Cursor里的字段值(String类型)
   *
   * @return String
   */
  public static String getCursorString(Cursor c, String column) {
    return c.getString(c.getColumnIndex(column));
  }

  /**
   * 获取Cursor里的字段值(String类型,defalut value)
   *
   * @return String
   */
  public static String getCursorString(Cursor c, String column, String defaultValue) {
    String str = c.getString(c.getColumnIndex(column));

    // Only a null column value is replaced by defaultValue.
    if (null == str) {
      return defaultValue;
    } else {
      return str;
    }
  }

  /**
   * 获取Cursor里的字段值(Integer类型)
   *
   * @return int
   */
  public static int getCursorInt(Cursor c, String column) {
    return c.getInt(c.getColumnIndex(column));
  }

  /**
   * 获取Cursor里的字段值(Byte类型)
   *
   * @return byte
   */
  public static byte getCursorByte(Cursor c, String column) {
    // The value is read as a short and narrowed, so anything outside -128..127 wraps, e.g. 200
    // becomes -56.
    return (byte) c.getShort(c.getColumnIndex(column));
  }

  /**
   * 自动处理CurSor关闭
   */
  public static void closeCursor(Cursor cursor) {
    // Accepts null and already-closed cursors, so finally blocks can call it even when the query
    // threw before a cursor was assigned.
    if (null != cursor) {
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
  }

}
