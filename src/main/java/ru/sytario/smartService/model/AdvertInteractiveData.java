/*
 * Pairs a newly created AdvertData with an integer bn.
 */
package ru.sytario.smartService.model;

public class AdvertInteractiveData {
	public AdvertData advertData = new AdvertData();
	public int bn;
}
