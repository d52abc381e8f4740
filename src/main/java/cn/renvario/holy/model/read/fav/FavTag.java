package cn.renvario.holy.model.read.fav;

/**
 * Holds a tag name and, in number, how many fav rows carry it, as counted by FavTagConvertor.
 */
public class FavTag {
    public String name;
    public Integer number;
    public FavTag prev;
    public FavTag next;
    public int i;//used for utils to check which
    public String py;//拼音

    public FavTag(String name, Integer number) {
        this.name = name;
        this.number = number;
    }

    public FavTag() {
    }
}
