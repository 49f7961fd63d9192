/*
 * Entry holding an id, a title, an image string kept in icon, and the class to run for it.
 */
package ru.sytario.common.models;

import ru.sytario.common.data.DataObject;

public class IconModel extends DataObject {
    public Class runClass;
    public String title;
    public String icon;
    public int id;

    public IconModel(int id, String title, String img, Class runClass) {

        this.id = id;

        this.title = title;

        this.runClass = runClass;

        this.icon = img;

    }
}
