/*
 * Bundles the inputs for one conversion: a title with either a handler name and data, or a
 * template entry with optional data and named sheet entries. Stream arguments are wrapped by
 * PackEntry.wrap and passed on to the PackEntry constructors. Title and data are fixed at
 * construction, while handler and the fast flag can be changed later through setters.
 */
package com.yh.scofd.agent.wrapper.model;

import com.yh.scofd.agent.wrapper.PackEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Template {
	private final String title;
	private String handler;
	/**
	 * Defaults to true and changes only through setFast.
	 */
	private boolean isFast = true;
	private PackEntry template;
	/**
	 * 数据data
	 */
	private final PackEntry data;
	private Map<String, PackEntry> sheet;
	private String clipFontNames;
	private boolean isClip;
	private boolean clipFont;

	public String getTitle() {
		return this.title;
	}

	public String getHandler() {
		return this.handler;
	}

	public void setHandler(String handler) {
		this.handler = handler;
	}

	public boolean isFast() {
		return isFast;
	}

	public void setFast(boolean fast) {
		isFast = fast;
	}

	public Template(String title, String handler, InputStream data) {
		this(title, handler, PackEntry.wrap(data));
	}

	/**
	 * This path never sets template, so getTemplate returns null for objects built here.
	 */
	public Template(String title, String handler, PackEntry data) {
		this.title = title;
		this.handler = handler;
		this.data = data;
	}

	public Template(String title, InputStream template, InputStream data) throws IOException {
		this(title, PackEntry.wrap(template), PackEntry.wrap(data), null);
	}

	/**
	 * Names are joined with commas, so ["A","B"] becomes "A,B"; a null list with clipFont true
	 * gives an empty string, and otherwise the field stays null.
	 */
	public Template(String title, InputStream template, InputStream data, List<String> clipFontNames, boolean isClip, boolean clipFont) throws IOException {
		this(title, PackEntry.wrap(template), PackEntry.wrap(data), null);
		this.isClip = isClip;
		this.clipFont = clipFont;
		if (null != clipFontNames)
			this.clipFontNames = String.join(",", clipFontNames);
		else if (clipFont) this.clipFontNames = "";
	}

	public Template(String title, InputStream template, InputStream data, Map<String, InputStream> sheet) throws IOException {
		this(title, PackEntry.wrap(template), PackEntry.wrap(data), toEntries(sheet));
	}

	/**
	 * A null template throws an IOException, but null data is only printed and then stored.
	 */
	public Template(String title, PackEntry template, PackEntry data, Map<String, PackEntry> sheet) throws IOException {
		this.title = title;
		if (template == null) {
			throw new IOException("template 参数不能为空");
		}
		this.template = template;
		if (data == null) {
			System.out.println("Template: PackEntry data 参数为空");
		}
		this.data = data;
		this.sheet = sheet;
	}

	/**
	 * A null or empty map gives null rather than an empty map, so getSheet can return null.
	 */
	private static Map<String, PackEntry> toEntries(Map<String, InputStream> map) {
		if (map == null || map.isEmpty())
			return null;

		Map<String, PackEntry> entries = new HashMap<>(map.size());
		for (String key : map.keySet()) {
			entries.put(key, PackEntry.wrap(map.get(key)));
		}

		return entries;
	}

	public PackEntry getTemplate() {
		return this.template;
	}

	public PackEntry getData() {
		return this.data;
	}

	public Map<String, PackEntry> getSheet() {
		return this.sheet;
	}

	public String getClipFontNames() {
		return clipFontNames;
	}

	public boolean isClip() {
		return isClip;
	}

	public boolean isClipFont() {
		return clipFont;
	}

}
