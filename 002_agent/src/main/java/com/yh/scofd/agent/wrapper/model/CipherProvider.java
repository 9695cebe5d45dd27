/*
 * Names a cipher provider with an optional oecClassName and parameter groups; the shorter
 * constructors leave the omitted fields null.
 */
package com.yh.scofd.agent.wrapper.model;

import lombok.Getter;

public class CipherProvider {

	@Getter
	private String name;

	@Getter
	private String oecClassName;

	@Getter
	private Group<String, String, String>[] parameters;

	public CipherProvider(String name) {
		super();
		this.name = name;
	}

	public CipherProvider(String name, String oecClassName) {
		super();
		this.name = name;
		this.oecClassName = oecClassName;
	}

	/**
	 * Calling it with no groups stores an empty array, unlike the shorter constructors.
	 */
	public CipherProvider(String name, String oecClassName, Group... parameters) {
		super();
		this.name = name;
		this.oecClassName = oecClassName;
		this.parameters = parameters;
	}
}
