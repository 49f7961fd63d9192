/*
 * Four status flags; a new result starts empty, with the other three false.
 */
package ru.sytario.smartService.model;

public class AdvertResult {
	public boolean empty = true;
	public boolean bynoad = false;	
	public boolean error = false;
	public boolean stop = false;
}
