/*
 * Entry holding an id, a title and a class reference to run.
 */
package ru.sytario.common.models;

import ru.sytario.common.data.DataObject;

public class TextModel extends DataObject {

    public int id;
    public String title;
    public Class runClass;

    public TextModel(int id, String title, Class runClass) {

        this.id = id;

        this.title =title;

        this.runClass = runClass;
    }
}
