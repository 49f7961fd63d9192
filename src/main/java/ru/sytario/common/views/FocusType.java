package ru.sytario.common.views;

/**
 * How an item of a list was reached.
 */
public enum FocusType {
    click, focus, select
}
