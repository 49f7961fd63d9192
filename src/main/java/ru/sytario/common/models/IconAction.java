/*
 * Action entry that has an id and a title, plus either a numeric icon or an image string; the one
 * not given keeps its default (0 or null).
 */
package ru.sytario.common.models;

import ru.sytario.common.data.DataObject;

public class IconAction extends DataObject {
    public String img;
    public String title;
    public long icon;
    public int id;

    public IconAction(int id, String title, long icon) {

        this.id = id;

        this.title = title;

        this.icon = icon;
    }

    public IconAction(int id, String title, String img) {

        this.id = id;

        this.title = title;

        this.img = img;

    }
}
