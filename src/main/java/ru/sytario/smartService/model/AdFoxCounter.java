/*
 * Serializable holder for a single string field, lpd_id.
 */
package ru.sytario.smartService.model;

import java.io.Serializable;

public class AdFoxCounter implements Serializable {
    public String lpd_id;
}
