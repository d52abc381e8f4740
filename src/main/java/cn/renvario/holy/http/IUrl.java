/*
 * Holds a fixed base URL for the daily devotion content.
 */
package cn.renvario.holy.http;

public interface IUrl {
	String URL_DAILY_DEVOTION = "http://devotion.example/";
}
