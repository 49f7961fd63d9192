/*
 * Contract that AdRiver implements: a URL builder that takes a position, plus getters for
 * placement, category, partner and video details.
 */
package ru.sytario.smartService.model;

public interface AdvertSystem {

	public String advUrl(Integer pz);
	public String getCustom(int index);
	public String getAdfoxUrl();
	public String getAdfoxPlace();
    public String getDL();
	public int getAdType();
	public String getAdvCatID();
	public String getPartnerId();
    public String getAdvAgeRestrictions();
    public String getName();
    public int getDuration();
}
