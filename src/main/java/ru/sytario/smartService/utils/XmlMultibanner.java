/*
 * Data holder that wraps one item carrying an integer id and four strings.
 */
package ru.sytario.smartService.utils;

public class XmlMultibanner {
	public XmlMultibannerItem item;

	public class XmlMultibannerItem{
		public int ar_adid;
		public String ar_name;
		public String ar_comppath;
		public String ar_zero_comppath;
		public String ar_cgihref;
	}
}
